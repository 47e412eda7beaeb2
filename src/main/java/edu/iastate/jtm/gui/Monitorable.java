/*
 * The queries a long-running task answers so that a status display can poll its message, progress
 * and state.
 */
package edu.iastate.jtm.gui;

public interface Monitorable {
	public String getMessage();
	
	public double getProgress();
	
	public boolean isFinished();
	
	public boolean isRunning();

	public boolean isDeterministic();
	
	public boolean isMonitorable();
	
	public void setMonitorable(boolean monitorable);
}
