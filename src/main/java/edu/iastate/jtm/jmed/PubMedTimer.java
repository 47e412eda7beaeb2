package edu.iastate.jtm.jmed;

/**
 * The one timer shared by every PubMed client, spacing their requests at least INTERVAL apart.
 */
public class PubMedTimer {
	/** Minimum interval in milliseconds between two requests. */
	public static final long INTERVAL = 3000;

	private static final PubMedTimer instance = new PubMedTimer();

	private long lastQueryTime;
	private boolean verbose;

	private PubMedTimer() {
	}

	public static PubMedTimer getInstance() {
		return instance;
	}

	public void setVerbose(boolean v) {
		verbose = v;
	}

	public synchronized void setLastQueryTime(long time) {
		lastQueryTime = time;
	}

	/**
	 * Blocks until INTERVAL after the last query time; returns at once before the first query. It
	 * sleeps holding the lock, so callers waiting on the same instance go one at a time.
	 */
	public synchronized void waitForMyTurn() {
		long wait = lastQueryTime + INTERVAL - System.currentTimeMillis();
		if (lastQueryTime > 0 && wait > 0) {
			if (verbose)
				System.out.println("Wait " + wait + " ms for the next PubMed query.");
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
			}
		}
	}
}
