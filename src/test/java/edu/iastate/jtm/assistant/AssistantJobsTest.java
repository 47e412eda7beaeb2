/*
 * Drives the running PubMed Assistant window through its controls and checks the citation pool,
 * the table, the panels, the clipboard, saved files and the browser log. Before each test the
 * shared pool and table are fetched from Controller after Gui.assistant, and Swing actions go
 * through edt so they run on the event dispatch thread. The click helpers send mouse events
 * straight to a component, so no real pointer is needed. The counts and identifiers asserted
 * depend on the citations the queries return.
 */
package edu.iastate.jtm.assistant;

import static edu.iastate.jtm.assistant.Gui.button;
import static edu.iastate.jtm.assistant.Gui.edt;
import static edu.iastate.jtm.assistant.Gui.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.iastate.jtm.gui.ExpandableLabel;
import edu.iastate.jtm.gui.HighlightableTextPane;
import edu.iastate.jtm.gui.HyperlinkLabel;

/** G2 to G8: PubMed Assistant's search, citation view, table, links and popups. */
public class AssistantJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CitationPool pool;
	private JTable table;

	@Before
	public void window() throws Exception {
		Gui.assistant();
		pool = Controller.pmidPool;
		table = Controller.pmidTablePanel.pmidTable;
	}

	private static void click(java.awt.Component c, int x, int y, int button) {
		mouse(c, MouseEvent.MOUSE_CLICKED, x, y, button);
	}

	private static void mouse(java.awt.Component c, int id, int x, int y, int button) {
		// The event carries the current time, no modifiers, a click count of 1 and no popup
		// trigger; dispatchEvent hands it to the component's listeners at once.
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, button));
	}

	private void clickCell(int row, int column) throws Exception {
		edt(() -> {
			// The row is selected before the click, so listeners that read the table's selection
			// see this row.
			table.setRowSelectionInterval(row, row);
			Rectangle r = table.getCellRect(row, column, true);
			// The point lies 2 pixels inside the cell's top-left corner, so it falls in the cell
			// and not on its border.
			click(table, r.x + 2, r.y + 2, MouseEvent.BUTTON1);
		});
	}

	private void clickHeader(int column) throws Exception {
		edt(() -> {
			Rectangle r = table.getTableHeader().getHeaderRect(column);
			// The click goes to the header component, where the header's mouse listeners pick the
			// column from the point.
			click(table.getTableHeader(), r.x + 2, r.y + 2, MouseEvent.BUTTON1);
		});
	}

	private JButton tableButton(String text) {
		return button(Controller.pmidTablePanel, JButton.class, text);
	}

	private static List<String> browserLog() throws Exception {
		File log = new File("target/browser.log");
		// A missing log reads as an empty list, so the link test can count new lines starting from
		// zero.
		return log.exists() ? Files.readAllLines(log.toPath()) : new java.util.ArrayList<String>();
	}


	@Test
	public void searchFillsTheTableInEachModeWithLimits() throws Exception {
		QueryPanel qp = Controller.queryPanel;
		// The three modes act on the pool in turn: replace gives 6 rows, within narrows them to
		// the 1 row matching the author, and append grows that row to 7.
		Gui.search("replace", "starch AND barley");
		assertEquals(6, pool.getRowCount());
		Gui.search("within", "mori h[AU]");
		assertEquals(1, pool.getRowCount());
		assertEquals("10602006", pool.getCitation(0).pmid());
		Gui.search("append", "rat[TI]");
		assertEquals(7, pool.getRowCount());

		edt(() -> {
			// Both date fields show 'yyyy/mm/dd' at first; once one reads '2005', the second
			// lookup for the placeholder can only match the other field.
			find(qp, JTextField.class, f -> f.getText().equals("yyyy/mm/dd")).setText("2005");
			find(qp, JTextField.class, f -> f.getText().equals("yyyy/mm/dd")).setText("2006");
			find(qp, JCheckBox.class, b -> true).doClick();
		});
		final String[] status = new String[1];
		edt(() -> {
			button(qp, JRadioButton.class, "replace").setSelected(true);
			qp.replaceQuery("erythrocytes");
			// The status is read in the same event-thread job as the search, so it holds the hit
			// total before the citations load; the wait after it is for the load message.
			qp.search(true);
			status[0] = Gui.status();
		});
		assertEquals("Total hits: 2", status[0]);
		Gui.waitFor(() -> Gui.status().matches("\\d+ added to the final result.*"));
		Gui.loaded();
		assertEquals("10603011", pool.getCitation(0).pmid());
		edt(() -> {
			// The dates go back to the placeholder and the checkbox is clicked again, so the
			// searches after this run without the date limits.
			find(qp, JTextField.class, f -> f.getText().equals("2005")).setText("yyyy/mm/dd");
			find(qp, JTextField.class, f -> f.getText().equals("2006")).setText("yyyy/mm/dd");
			find(qp, JCheckBox.class, b -> true).doClick();
		});

		// A query that matches nothing brings a message naming the phrase and a total of 0.
		String message = Gui.message(() -> {
			qp.replaceQuery("xyzzy");
			qp.search(true);
		});
		assertTrue(message.contains("PhraseNotFound: xyzzy"));
		assertEquals("Total hits: 0", Gui.status());
	}

	@Test
	public void selectingARowShowsItsCitation() throws Exception {
		Gui.search("replace", "multicenter AND rat[TI]");
		// Selecting a row fills the biblio and citation panels; the test waits for the journal
		// label's text before reading them.
		clickCell(0, 2);
		BiblioPanel biblio = Controller.biblioPanel;
		Gui.waitFor(() -> "Haematologica".equals(find(biblio, HyperlinkLabel.class, l -> true).getText()));
		assertTrue(button(biblio, JButton.class, "  ...  ") != null);
		ExpandableLabel first = find(biblio, ExpandableLabel.class, l -> true);
		assertEquals("Smith JA", first.getText());
		// Clicking an author label switches it from the short name to the full name.
		edt(() -> click(first, 1, 1, MouseEvent.BUTTON1));
		assertEquals("John A Smith", first.getText());
		String all = Gui.message(() -> button(biblio, JButton.class, "  ...  ").doClick());
		assertTrue(all.contains("Svihus"));
		edt(() -> button(biblio, JButton.class, "Copy").doClick());
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied.contains("(2006/11) Haematologica 91(11): 1501-8"));

		CitationPanel cp = Controller.citationPanel;
		HighlightableTextPane abs = find(cp, HighlightableTextPane.class,
				p -> p.getText().startsWith("Rat red blood cells stored"));
		StyledDocument doc = abs.getStyledDocument();
		// Each character read is one past the start of its word, inside it; 'Rat' matches the
		// query term rat and is bold, 'stored' is not.
		assertTrue(StyleConstants.isBold(doc.getCharacterElement(abs.getText().indexOf("Rat") + 1).getAttributes()));
		assertFalse(StyleConstants.isBold(doc.getCharacterElement(abs.getText().indexOf("stored") + 1).getAttributes()));
		assertTrue(cp.meshList.getModel().getSize() >= 7);
	}

	@Test
	public void tableMarksSortsDeletesSavesAndOpens() throws Exception {
		Gui.search("replace", "biotin[TI]");
		assertEquals(9, pool.getRowCount());
		// A click on the header of column 0 marks all 9 rows.
		clickHeader(0);
		assertEquals(9, pool.getMarkCount());
		clickHeader(5);
		// The first click on column 5 gives status 2, DESCENDING, with the newest year on top; the
		// second flips it to 1, ASCENDING, and column 4 stays at 0, SORTABLE.
		assertEquals(2, Controller.pmidTablePanel.pmidSorter.getColumnStatus(5));
		assertEquals(2006, table.getValueAt(0, 5));
		clickHeader(5);
		assertEquals(1, Controller.pmidTablePanel.pmidSorter.getColumnStatus(5));
		assertEquals(1996, table.getValueAt(0, 5));
		assertEquals(0, Controller.pmidTablePanel.pmidSorter.getColumnStatus(4));

		// Unmarking row 0 and clicking Clear drops that row, 9 to 8; Del then removes the selected
		// row, 8 to 7, and one more row is unmarked, leaving 6 of 7 marked.
		edt(() -> table.setValueAt(Boolean.FALSE, 0, 0));
		edt(() -> tableButton("Clear").doClick());
		assertEquals(8, pool.getRowCount());
		clickCell(0, 2);
		edt(() -> tableButton("Del").doClick());
		assertEquals(7, pool.getRowCount());
		edt(() -> table.setValueAt(Boolean.FALSE, 0, 0));
		String unmarked = String.valueOf(table.getValueAt(0, 1));

		File saved = new File(tmp.getRoot(), "pmids.txt");
		Gui.choose(saved);
		edt(() -> tableButton("Save").doClick());
		List<String> lines = Files.readAllLines(saved.toPath());
		assertEquals(7, lines.size());
		assertTrue(lines.contains(unmarked));
		// A marked row's line ends in 'm', so 6 of the 7 lines end in 'm' and the unmarked
		// identifier appears as it is.
		assertEquals(6, lines.stream().filter(l -> l.endsWith("m")).count());

		Gui.search("replace", "rat[TI]");
		Gui.choose(new File(tmp.getRoot(), "missing.txt"));
		// Opening a missing file shows the error and leaves the 6 rows of the last search
		// untouched.
		assertEquals("PMID file open error.", Gui.message(() -> tableButton("Open").doClick()));
		assertEquals(6, pool.getRowCount());
		// One identifier is appended; opening the file replaces the pool with the 7 saved rows
		// plus it, 8 in all, with the 6 marks and the saved order restored, and the extra one
		// titled 'Not in PubMed'.
		Files.write(saved.toPath(), "88888888\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
		Gui.choose(saved);
		edt(() -> tableButton("Open").doClick());
		Gui.waitFor(() -> pool.getRowCount() == 8);
		Gui.loaded();
		assertEquals(6, pool.getMarkCount());
		assertEquals(lines.get(0).replace("m", ""), pool.getCitation(0).pmid());
		assertEquals("Not in PubMed", pool.getCitation(7).title());
	}

	@Test
	public void relatedArticlesAreAppendedForMarkedRows() throws Exception {
		Gui.search("replace", "exercise AND rat[TI]");
		edt(() -> table.setValueAt(Boolean.TRUE, 0, 0));
		// The first prompt is answered 'many', which is no number; the dialog after it is expected
		// to carry the error text, collected in done.
		StringBuilder wrong = Gui.answerOption("many");
		StringBuilder done = Gui.answerOptionAfter(wrong, null);
		edt(() -> tableButton("Related Articles").doClick());
		Gui.waitFor(() -> done.length() > 0);
		assertEquals("The max number is not correct.", done.toString());

		// With a maximum of 2, the one marked row gains two related articles, 3 rows in all.
		Gui.answerOption("2");
		edt(() -> pool.setStop(true));
		edt(() -> tableButton("Related Articles").doClick());
		Gui.waitFor(() -> pool.getRowCount() == 3);
		Gui.loaded();
		assertEquals("10603006", pool.getCitation(0).pmid());
		assertEquals("10603001", pool.getCitation(1).pmid());
	}

	@Test
	public void markedCitationsAreExportedInEachFormat() throws Exception {
		Gui.search("replace", "mori h[AU] AND barley");
		edt(() -> table.setValueAt(Boolean.TRUE, 0, 0));
		edt(() -> table.setValueAt(Boolean.TRUE, 1, 0));
		// A BibTeX key holds no spaces or commas.
		String[][] formats = { { "BibTex", "@article\\{[^\\s,]+\\d{4},\n" }, { "EndNote", "%0 Journal Article" }, { "Procite/RM", "TY  - JOUR" } };
		for (String[] format : formats) {
			File out = new File(tmp.getRoot(), format[0].replace('/', '_'));
			// The answer is registered before Export is clicked, since that click opens the
			// Exporter it acts on.
			Gui.answer(Exporter.class, ex -> {
				button(ex, JRadioButton.class, format[0]).setSelected(true);
				ex.setSelectedFile(out);
				ex.approveSelection();
			});
			edt(() -> tableButton("Export").doClick());
			Gui.waitFor(() -> Gui.status().equals("Exported 2 citations.") && out.length() > 0);
			String text = new String(Files.readAllBytes(out.toPath()));
			assertEquals(format[0], 2, text.split(format[1]).length - 1);
			assertTrue(text.contains("Barley alpha-amylase Met53"));
			// The status is cleared so the next format's wait cannot match the previous 'Exported
			// 2 citations.'.
			edt(() -> Controller.statusBar.showMessage(""));
		}
	}

	@Test
	public void linksOpenInTheBrowser() throws Exception {
		Gui.search("replace", "dietary fiber");
		// Only log lines added after this count belong to this test.
		int before = browserLog().size();
		// Six actions follow, each logging one URL in this order: the cell in column 1, the cell
		// in column 6, the journal label, the first MeSH term, then Google and Google Scholar on
		// the selected words.
		clickCell(0, 1);
		clickCell(0, 6);
		edt(() -> click(find(Controller.biblioPanel, HyperlinkLabel.class, l -> true), 1, 1, MouseEvent.BUTTON1));
		edt(() -> {
			javax.swing.JList mesh = Controller.citationPanel.meshList;
			Rectangle r = mesh.getCellBounds(0, 0);
			mouse(mesh, MouseEvent.MOUSE_PRESSED, r.x + 2, r.y + 2, MouseEvent.BUTTON1);
			mouse(mesh, MouseEvent.MOUSE_RELEASED, r.x + 2, r.y + 2, MouseEvent.BUTTON1);
		});
		HighlightableTextPane title = find(Controller.citationPanel, HighlightableTextPane.class,
				p -> p.getText().startsWith("In vitro study"));
		// Offsets 0 to 8 select 'In vitro' from the title for the two web searches.
		edt(() -> title.select(0, 8));
		edt(() -> tableButton("Google").doClick());
		edt(() -> tableButton("Google Scholar").doClick());
		Gui.waitFor(() -> {
			try {
				return browserLog().size() >= before + 6;
			} catch (Exception e) {
				return false;
			}
		});
		List<String> urls = browserLog().subList(before, before + 6);
		assertTrue(urls.get(0).contains("list%5fuids=10602012"));
		assertTrue(urls.get(1).startsWith("http://scholar.google.com/scholar?as%5fepq=In+vitro+study"));
		assertTrue(urls.get(2).contains("db=journals&term=0021-8561"));
		assertTrue(urls.get(3).contains("DB=mesh&term=%22Dietary+Fiber%22"));
		assertEquals("http://www.google.com/search?hl=en&q=In+vitro", urls.get(4));
		assertEquals("http://scholar.google.com/scholar?q=In+vitro", urls.get(5));

		// With an empty selection the Google button shows a prompt instead of opening a URL.
		edt(() -> title.select(0, 0));
		assertEquals("Please highlight a phrase in the title or the abstract.",
				Gui.message(() -> tableButton("Google").doClick()));
	}

	@Test
	public void popupsCopyAndAppendToTheQueryAndQueriesAreSavedAndOpened() throws Exception {
		Gui.search("replace", "sickle");
		clickCell(0, 2);
		BiblioPanel biblio = Controller.biblioPanel;
		Gui.waitFor(() -> "Haematologica".equals(find(biblio, HyperlinkLabel.class, l -> true).getText()));
		JLabel author = find(biblio, ExpandableLabel.class, l -> l.getText().equals("Bianchi L"));
		// A BUTTON3 click on the author label opens the panel's popup; its 'Copy to query' puts
		// the name into a query field.
		edt(() -> click(author, 1, 1, MouseEvent.BUTTON3));
		edt(() -> button(biblio.popup, JMenuItem.class, "Copy to query").doClick());
		JTextField query = find(Controller.queryPanel, JTextField.class, f -> f.getText().equals("Bianchi L"));
		assertTrue(query != null);

		CitationPanel cp = Controller.citationPanel;
		HighlightableTextPane abs = find(cp, HighlightableTextPane.class, p -> p.getText().startsWith("Membrane proteins"));
		// Offsets 0 to 17 select 'Membrane proteins'; Append to query adds them after a space to
		// the text already there.
		edt(() -> abs.select(0, 17));
		edt(() -> button(cp.popup, JMenuItem.class, "Append to query").doClick());
		assertEquals("Bianchi L Membrane proteins", query.getText());

		File file = new File(tmp.getRoot(), "query.txt");
		Gui.choose(file);
		edt(() -> button(Controller.queryPanel, JButton.class, "Save").doClick());
		// Save writes the query followed by a newline; Open reads it back without one, replacing
		// 'other'.
		assertEquals("Bianchi L Membrane proteins\n", new String(Files.readAllBytes(file.toPath())));
		edt(() -> query.setText("other"));
		Gui.choose(file);
		edt(() -> button(Controller.queryPanel, JButton.class, "Open").doClick());
		assertEquals("Bianchi L Membrane proteins", query.getText());
	}
}
