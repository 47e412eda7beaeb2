package edu.iastate.jtm.assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Test;

public class PubMedAssistantTest {
	@Test
	public void mainWindowHoldsItsPanels() throws Exception {
		final PubMedAssistant[] frame = new PubMedAssistant[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
					JFrame.setDefaultLookAndFeelDecorated(true);
					frame[0] = new PubMedAssistant();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Component[] parts = { Controller.queryPanel, Controller.pmidTablePanel, Controller.biblioPanel,
				Controller.citationPanel, Controller.statusBar };
		for (Component part : parts) {
			assertTrue(SwingUtilities.isDescendingFrom(part, frame[0]));
		}
		assertEquals("Open a PMID file or submit a query.",
				((JTextField) Controller.statusBar.getComponent(0)).getText());
	}
}
