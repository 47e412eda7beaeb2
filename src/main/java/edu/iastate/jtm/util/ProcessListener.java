package edu.iastate.jtm.util;

/**
 * A listener of processes taking up several mini-processes.
 */

public interface ProcessListener {

	/**
	 * This receives a progress message and a completion percentage while work runs. processEnded
	 * reports a final status.
	 */
	public void processReport(String msg, float percent);
	
	public void processEnded(int status);
	
}
