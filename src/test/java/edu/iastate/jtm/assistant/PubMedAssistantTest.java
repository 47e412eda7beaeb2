/*
 * Builds the main window once through Gui.assistant and checks two things: the five panels the
 * Controller holds are all placed inside that frame, and the status bar showed the opening prompt.
 */
package edu.iastate.jtm.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class PubMedAssistantTest {
	@Test
	public void mainWindowHoldsItsPanels() throws Exception {
		PubMedAssistant frame = Gui.assistant();
		Component[] parts = { Controller.queryPanel, Controller.pmidTablePanel, Controller.biblioPanel,
				Controller.citationPanel, Controller.statusBar };
		for (Component part : parts) {
			assertTrue(SwingUtilities.isDescendingFrom(part, frame));
		}
		// startStatus is captured only when the window is first built, so searches run by other
		// tests in the same JVM cannot change it.
		assertEquals("Open a PMID file or submit a query.", Gui.startStatus);
	}
}
