package edu.iastate.jtm.util;

/**
 * Serve to provide status information about the queue size
 * and the load of the queue.
 */
public interface Queue {
    public static final int FULL = 2;
	public static final int SOME = 1;
    public static final int EMPTY = 0;

    public int status();
}
