/*
 * Turns a character into the matching KeyEvent virtual key code, using a table indexed by the
 * character's value that covers only the space, the digits and the capital letters.
 */
package edu.iastate.jtm.gui;

import java.awt.event.KeyEvent;

public class KeyCoder
{
	/**
	 * The 91 slots reach index 90, which is 'Z', the highest character filled in. Slots that are
	 * never set hold 0.
	 */
	private static int[] map = new int[91];
	static {
		map[' '] = KeyEvent.VK_SPACE;

		map['A'] = KeyEvent.VK_A;
		map['B'] = KeyEvent.VK_B;
		map['C'] = KeyEvent.VK_C;
		map['D'] = KeyEvent.VK_D;
		map['E'] = KeyEvent.VK_E;
		map['F'] = KeyEvent.VK_F;
		map['G'] = KeyEvent.VK_G;
		map['H'] = KeyEvent.VK_H;
		map['I'] = KeyEvent.VK_I;
		map['J'] = KeyEvent.VK_J;
		map['K'] = KeyEvent.VK_K;
		map['L'] = KeyEvent.VK_L;
		map['M'] = KeyEvent.VK_M;
		map['N'] = KeyEvent.VK_N;
		map['O'] = KeyEvent.VK_O;
		map['P'] = KeyEvent.VK_P;
		map['Q'] = KeyEvent.VK_Q;
		map['R'] = KeyEvent.VK_R;
		map['S'] = KeyEvent.VK_S;
		map['T'] = KeyEvent.VK_T;
		map['U'] = KeyEvent.VK_U;
		map['V'] = KeyEvent.VK_V;
		map['W'] = KeyEvent.VK_W;
		map['X'] = KeyEvent.VK_X;
		map['Y'] = KeyEvent.VK_Y;
		map['Z'] = KeyEvent.VK_Z;

		map['0'] = KeyEvent.VK_0;
		map['1'] = KeyEvent.VK_1;
		map['2'] = KeyEvent.VK_2;
		map['3'] = KeyEvent.VK_3;
		map['4'] = KeyEvent.VK_4;
		map['5'] = KeyEvent.VK_5;
		map['6'] = KeyEvent.VK_6;
		map['7'] = KeyEvent.VK_7;
		map['8'] = KeyEvent.VK_8;
		map['9'] = KeyEvent.VK_9;
	}

	/**
	 * getCode('Q') returns KeyEvent.VK_Q. A character below 91 with no entry, such as '!', returns
	 * 0. A character at 91 or above, such as 'q' (113), throws ArrayIndexOutOfBoundsException.
	 */
	public static int getCode(char c) {
		return map[c];
	}
}
