package edu.iastate.jtm.util;

/**
 * Interface of ProgressMonitor, used for reporting
 * progression.
 */
public interface ProgressMonitor {
    public void showMessage(String message);
}
