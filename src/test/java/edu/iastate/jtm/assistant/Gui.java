package edu.iastate.jtm.assistant;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.Ostermiller.util.Browser;

import edu.iastate.jtm.StandIns;

/** Builds PubMed Assistant as its main does, once per test JVM, and works its window. */
public final class Gui {
	private static PubMedAssistant frame;
	/** What the status bar read when the window was built. */
	static String startStatus;

	private Gui() {
	}

	static synchronized PubMedAssistant assistant() throws Exception {
		StandIns.eutils();
		if (frame == null) {
			edt(() -> {
				UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
				JFrame.setDefaultLookAndFeelDecorated(true);
				Browser.init();
				frame = new PubMedAssistant();
				// A window of common size, whatever the screen: the author bar's length follows it.
				frame.setSize(1280, 1000);
				frame.setVisible(true);
				startStatus = status();
			});
		}
		return frame;
	}

	public static void edt(StandIns.ThrowingRunnable code) throws Exception {
		final Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				code.run();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** The first component of the type under root that passes the test, or null. */
	public static <T> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
		return find(root, type, b -> text.equals(b.getText()));
	}

	static String status() {
		return ((JTextField) Controller.statusBar.getComponent(0)).getText();
	}

	/** Polls until the condition holds, for 30 s at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/**
	 * In the background, waits for a showing dialog that holds a component of the type, then
	 * hands that component to the action on the event thread.
	 */
	public static <T> void answer(Class<T> type, Consumer<T> action) {
		new Thread(() -> {
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					T found = w instanceof javax.swing.JDialog && w.isShowing() ? find(w, type, x -> true) : null;
					if (found != null) {
						SwingUtilities.invokeLater(() -> action.accept(found));
						return;
					}
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/** Picks the file in the next file chooser. */
	public static void choose(java.io.File file) {
		answer(javax.swing.JFileChooser.class, fc -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/** Answers the next option pane with the value and records its message. */
	static StringBuilder answerOption(Object inputValue) {
		StringBuilder message = new StringBuilder();
		answer(JOptionPane.class, pane -> {
			message.append(pane.getMessage());
			if (inputValue != null)
				pane.setInputValue(inputValue);
			pane.setValue(JOptionPane.OK_OPTION);
		});
		return message;
	}

	/** Runs the action on the event thread and returns the message of the option pane it shows. */
	static String message(StandIns.ThrowingRunnable action) throws Exception {
		StringBuilder message = answerOption(null);
		edt(action);
		waitFor(() -> message.length() > 0);
		return message.toString();
	}

	/** Answers the option pane that follows the one whose message is being recorded. */
	static StringBuilder answerOptionAfter(StringBuilder first, Object inputValue) {
		StringBuilder message = new StringBuilder();
		new Thread(() -> {
			try {
				waitFor(() -> first.length() > 0);
				Thread.sleep(300);
			} catch (Throwable e) {
				return;
			}
			answer(JOptionPane.class, pane -> {
				message.append(pane.getMessage());
				if (inputValue != null)
					pane.setInputValue(inputValue);
				pane.setValue(JOptionPane.OK_OPTION);
			});
		}).start();
		return message;
	}

	/** Runs a search from the query panel in the given mode and waits for its rows to load. */
	static void search(String mode, String query) throws Exception {
		QueryPanel qp = Controller.queryPanel;
		edt(() -> {
			Controller.statusBar.showMessage("");
			button(qp, javax.swing.JRadioButton.class, mode).setSelected(true);
			qp.replaceQuery(query);
			button(qp, javax.swing.JButton.class, " Search ").doClick();
		});
		waitFor(() -> status().matches("\\d+ added to the final result.*"));
		loaded();
	}

	/** Waits until the pool has fetched every row. */
	static void loaded() throws InterruptedException {
		CitationPool pool = Controller.pmidPool;
		waitFor(() -> {
			if (pool.status() != 0)
				return false;
			for (int i = 0; i < pool.getRowCount(); i++)
				if (pool.getValueAt(i, 2) == null)
					return false;
			return true;
		});
	}
}
