/*
 * Callback that is told when a Markable's marked items change.
 */
package edu.iastate.jtm.gui;

public interface MarkListener {
	public void markChanged(Markable m);
}
