package edu.iastate.jtm.gui;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Window;

/**
 * A borderless window showing an image in the middle of the screen while the program starts.
 */
public class SplashWindow extends Window {
	/** How long splash waits for the image to load, in milliseconds. */
	private static final long LOAD_WAIT = 3000;

	private final Image image;

	private SplashWindow(Frame owner, Image image) {
		super(owner);
		this.image = image;
	}

	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, this);
	}

	/**
	 * Shows the image and returns the invisible frame that owns its window; hide and dispose on
	 * that frame remove the splash.
	 */
	public static Frame splash(Image image) {
		Frame owner = new Frame();
		SplashWindow window = new SplashWindow(owner, image);
		MediaTracker tracker = new MediaTracker(window);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0, LOAD_WAIT);
		} catch (InterruptedException e) {
		}
		int w = Math.max(image.getWidth(window), 1);
		int h = Math.max(image.getHeight(window), 1);
		window.setSize(w, h);
		window.setLocationRelativeTo(null);
		window.setVisible(true);
		return owner;
	}
}
