/*
 * Sizes and centers AWT components, and finds their midpoint, relative to the default screen,
 * whose size is read once when the class loads.
 */
package edu.iastate.jtm.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

public class ScreenUtil
{
	private static Dimension screenDim;
	
	static {
		screenDim=Toolkit.getDefaultToolkit().getScreenSize();
	}

	public static void sizeComponent(Component comp, double width, double height) {
		// The arguments are fractions of the screen: 0.5 by 0.75 on a 1920 by 1080 screen gives
		// 960 by 810, truncated.
		int mainWidth=(int)(screenDim.width*width);
		int mainHeight=(int)(screenDim.height*height);
		comp.setSize(mainWidth,mainHeight);
	}

	public static void centerComponent(Component comp) {
		Dimension compSize=comp.getSize();
		// Shifting right by one halves the spare space. A component wider than the screen gets a
		// negative x.
		int centerX=(screenDim.width-compSize.width)>>1;
		int centerY=(screenDim.height-compSize.height)>>1;
		comp.setLocation(centerX,centerY);
	}

	public static Point componentCenter(Component comp) {
		// getLocationOnScreen requires the component to be showing on screen.
		Point origin=comp.getLocationOnScreen();
		int w=comp.getWidth();
		int h=comp.getHeight();
		return new Point(origin.x+(w>>1), origin.y+(h>>1));
	}
	

	
}
