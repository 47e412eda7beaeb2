package edu.iastate.jtm.gui;

/**
 * A class that represent a default implementation of Monitorable. The 
 * progress bar of this implementation can go from 0 to 1, or be 
 * nondeterministic (indicated by -1). The meaning of the progress value is 
 * similar to that of JComponent’s in that not only the extremes -- 0 and
 * 1 -- but all values in between have special meaning. A value greater than 0
 * but less than 1 indicates that the client is running and is
 * reporting its progress. A value equal to or greater than 1 indicates that 
 * the client is finished. A negative value indicates the absence of progress, 
 * such as when the client is not deterministic.
 * 
 */

public class DefaultMonitorable implements Monitorable
{
	protected String message;
	protected double progress;
	protected boolean monitorable;
	
	/** Gets a short message summary of the client's current state */
	public String getMessage() { return message; }
	
	/** Gets the client's estimated progress towards finishing */
	public double getProgress() { return progress; }
	
	/** Sets the client's current state message */
	protected void setMessage(String m) { message = m; }
	
	/** Sets the current value of the client's progress */
	protected void setProgress(double p) { progress = p; }
	
	/** Called to explicitly set whether this client should be monitored. */
	public void setMonitorable(boolean m) { monitorable = m; }

	/** Returns true if the client should be monitored. */
	public boolean isMonitorable() { return monitorable; }
	
	/**
	 * Returns true if the client is taking time to achieve its results. A 
	 * client may not be deterministic if it is state has not been set after a
	 * reasonable amount of time, or if it is not in a state that reliably 
	 * predicts its completion time.
	 **/
	public boolean isDeterministic() { 
		// Only a negative progress means nondeterministic. Zero counts as deterministic, so a
		// fresh instance, whose progress defaults to 0, reports deterministic.
		if (progress>=0) return true;
		return false;
	}
		
	/** Returns true if the client has finished it task. */
	public boolean isFinished() { 
		// Any value above 1 also counts as finished, so callers need not clamp progress to 1.
		if (progress>=1) return true;
		return false;
	}
	
	/** Returns true if the client is started and currently running. */
	public boolean isRunning() {
		// Exactly 0 means not started and 1 or more finished. Negative (nondeterministic) values
		// report running.
		if (progress!=0 && progress<1) return true;
		return false;
	}
	
}
