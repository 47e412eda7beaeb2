package edu.iastate.jtm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.BindException;

import stub.eutils.EUtilsServer;

/** Starts the stand-ins the tests reach, once per test JVM, and captures standard output. */
public final class StandIns {
	private static boolean eutilsUp;

	private StandIns() {
	}

	/** The E-utilities stand-in on port 80, unless one already answers there. */
	public static synchronized void eutils() throws Exception {
		if (!eutilsUp) {
			try {
				new EUtilsServer(new File("stubs/eutils")).start(80);
			} catch (BindException e) {
				// a stand-in started by hand already listens on port 80
			}
			eutilsUp = true;
		}
	}

	/** A new file of the folder holding the text. */
	public static File write(org.junit.rules.TemporaryFolder folder, String name, String text) throws Exception {
		File f = folder.newFile(name);
		java.nio.file.Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/** Runs the code and returns what it printed to System.out. */
	public static String stdout(ThrowingRunnable code) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			code.run();
		} finally {
			System.setOut(old);
		}
		return buf.toString();
	}

	/** stdout for code that throws no checked exception. */
	public static String stdoutUnchecked(Runnable code) {
		try {
			return stdout(code::run);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public interface ThrowingRunnable {
		void run() throws Exception;
	}
}
