/*
 * Stand-in for the Liquid look and feel, which no package registry serves: a plain look and feel
 * that is Swing's Metal look and feel under another name.
 */
package com.birosoft.liquid;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class LiquidLookAndFeel extends MetalLookAndFeel {
	public String getName() { return "Liquid"; }

	public String getID() { return "Liquid"; }

	public String getDescription() { return "Stand-in for the Liquid look and feel (Metal underneath)"; }
}
