/*
 * Static holder for settings and component references shared across the assistant. It provides
 * button margins, a shared file chooser, and the tool name and contact email sent to the fetch
 * service. It also keeps static links to the main panels and services so they can reach one
 * another without passing references around.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.StatusBar;
import edu.iastate.jtm.jmed.QueryParser;

import java.awt.Insets;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.dom4j.io.SAXReader;

public class Controller {
	static Insets iconButtonSize = new Insets(3, 3, 3, 3);
	static Insets slimButtonSize = new Insets(1,4,1,4);
	static Insets textButtonSize = new Insets(2,8,2,8);
	/**
	 * The shared file chooser opens in the directory the program was started from.
	 */
	static JFileChooser fileChooser  = new JFileChooser(System.getProperty("user.dir"));
	static String version = "1.0alpha";
	static String email = "contact@puma.example";
	/**
	 * CitationPool passes email and tool to every EFetch it creates.
	 */
	static String tool  = "PuMA"+version;
	/* Major component references to inter-connect them. */
	static PubMedAssistant assistant;
	static CitationPanel citationPanel;
	static SAXReader xmlParser;
	static QueryPanel queryPanel;
	static PmidTablePanel pmidTablePanel;
	static CitationPool pmidPool;
	static BiblioPanel biblioPanel;
	static StatusBar statusBar;
	static Exporter exporter;
	static Highlighter highlighter;
	static QueryParser queryParser;
	static QueryBuilder queryBuilder;
	
	static ClassLoader jarOpener;
	static {
		// The class loader is looked up once at class load; if PubMedAssistant cannot be found,
		// the program prints the error and exits with -1.
		try {
			jarOpener=Class.forName("edu.iastate.jtm.assistant.PubMedAssistant").getClassLoader();
		}
		catch(Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	static void notImplemented(String htmlMsg) {
		JOptionPane.showMessageDialog(null, htmlMsg);
	}
}
