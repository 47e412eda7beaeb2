package edu.iastate.jtm.gui;

import javax.swing.SwingUtilities;

/**
 * Runs construct on a new thread that start starts, then finished on the event dispatch thread,
 * also when construct threw. Nothing starts in the constructor, so the subclass's field
 * initialisers have run before construct.
 */
public abstract class SwingWorker {
	public abstract Object construct();

	/** Runs on the event dispatch thread after construct; does nothing by default. */
	public void finished() {
	}

	public void start() {
		new Thread() {
			public void run() {
				try {
					construct();
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		}.start();
	}
}
