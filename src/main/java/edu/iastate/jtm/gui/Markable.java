/*
 * Contract for a collection whose items can be marked: it reports an overall status, marks all or
 * none, and notifies registered listeners.
 */
package edu.iastate.jtm.gui;

public interface Markable {
	/**
	 * markStatus returns one of these four codes.
	 */
	final static int ALL_MARKED = 0;
	final static int SOME_MARKED = 1;
	final static int NONE_MARKED = 2;
	final static int EMPTY = 3;
	
	public int markStatus();
	/* number of marked items */
	public int getMarkCount();
	public void markAll();
	public void markNone();
	public void addMarkListener(MarkListener l);
	public void removeMarkListener(MarkListener l);
	public void fireMarkChanged();
}
