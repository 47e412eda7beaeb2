/*
 * Works the query builder window: chooses templates, adds, modifies and deletes terms and
 * operators in its tree, saves and opens queries, runs the demos and Autorun, then checks the
 * highlighter settings dialog and AutoQuery's refinement. Before each test the shared builder is
 * shown and its tree fetched, and treeQuery reads the built query back through the tree's model as
 * a Query. Empty edt calls let events queued by earlier clicks run before the tree is read.
 */
package edu.iastate.jtm.assistant;

import static edu.iastate.jtm.assistant.Gui.button;
import static edu.iastate.jtm.assistant.Gui.edt;
import static edu.iastate.jtm.assistant.Gui.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import edu.iastate.jtm.gui.DnDTree;
import edu.iastate.jtm.gui.HighlightableTextPane;
import edu.iastate.jtm.jmed.Query;

/**
 * G9 to G12: the visual query builder, its demo, the highlighter settings and AutoQuery. The
 * builder test runs before the demos, which edit the template queries in place.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BuilderJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private QueryBuilder builder;
	private DnDTree tree;

	@Before
	public void window() throws Exception {
		Gui.assistant();
		builder = Controller.queryBuilder;
		edt(() -> builder.setVisible(true));
		tree = find(builder, DnDTree.class, t -> true);
	}

	private String treeQuery() {
		return ((Query) tree.getModel()).getQueryString();
	}


	private JComboBox templates() {
		// The template box is found as the one combo box holding 7 items; a different item count
		// would make find miss it.
		return find(builder, JComboBox.class, c -> c.getItemCount() == 7);
	}

	@Test
	public void builderEditsTemplatesTermsAndOperatorsAndSearches() throws Exception {
		String[] expected = { " AND ", "protein kinase C [MH]", "biotin [TIAB] AND arabidopsis AND English [LA]",
				"biotin [TIAB] AND (pathway OR gene OR DNA) AND (arabidopsis OR yeast)",
				"journal [TA] AND author [AU] AND title words [TI]",
				"starch AND (polysaccharide OR gene OR DNA) AND English [LA] AND (animal [MH] OR rat [MH] OR chicken [MH])",
				"(starch AND (polysaccharide OR gene OR DNA) AND English [LA]) NOT (animal [MH] OR rat [MH] OR chicken [MH])" };
		// Templates are chosen from last to first, so index 0 is selected last and the edits below
		// start from its tree, ' AND ' with no terms.
		for (int i = expected.length - 1; i >= 0; i--) {
			final int index = i;
			edt(() -> templates().setSelectedIndex(index));
			assertEquals(expected[i], treeQuery());
		}

		SimpleTermPanel terms = find(builder, SimpleTermPanel.class, p -> true);
		CompositeTermPanel operators = find(builder, CompositeTermPanel.class, p -> true);
		JComboBox termBox = find(terms, JComboBox.class, c -> c.isEditable());
		JComboBox fieldBox = find(terms, JComboBox.class, c -> c.getItemAt(0) instanceof Query.Field);
		// Row 0 is the root; the terms and the operator go under the selected node.
		edt(() -> tree.setSelectionRow(0));
		assertTrue(button(terms, JButton.class, "Add") != null);
		edt(() -> {
			// A field choice resets the term box, so the field comes first.
			fieldBox.setSelectedItem(Query.Field.TI);
			termBox.setSelectedItem("starch");
			button(terms, JButton.class, "Add").doClick();
			fieldBox.setSelectedItem(Query.Field.ALL);
			termBox.setSelectedItem("rat");
			button(terms, JButton.class, "Add").doClick();
			button(operators, JRadioButton.class, "OR").setSelected(true);
			button(operators, JButton.class, "Add").doClick();
		});
		// Lets the events queued by the clicks run, so the tree shows the two terms and an empty
		// OR group.
		edt(() -> {});
		assertEquals("starch [TI] AND rat AND ( OR )", treeQuery());
		edt(() -> {
			// Row 3 is the new OR group, so both terms go into it; the tree then has 6 rows: the
			// root, two terms, the group and its two terms.
			tree.setSelectionRow(3);
			termBox.setSelectedItem("blood");
			button(terms, JButton.class, "Add").doClick();
			termBox.setSelectedItem("cell");
			button(terms, JButton.class, "Add").doClick();
		});
		edt(() -> {});
		assertEquals("starch [TI] AND rat AND (blood OR cell)", treeQuery());
		assertEquals(6, tree.getRowCount());
		edt(() -> {
			// Mod puts amylose in row 1 and keeps its [TI] field; deleting row 2, rat, moves the
			// group up to row 2, whose operator then becomes NOT.
			tree.setSelectionRow(1);
			termBox.setSelectedItem("amylose");
			button(terms, JButton.class, "Mod").doClick();
			tree.setSelectionRow(2);
			button(terms, JButton.class, "Del").doClick();
			tree.setSelectionRow(2);
			button(operators, JRadioButton.class, "NOT").setSelected(true);
			button(operators, JButton.class, "Mod").doClick();
		});
		edt(() -> {});
		assertEquals("amylose [TI] AND (blood NOT cell)", treeQuery());

		edt(() -> tree.setSelectionRow(0));
		// Deleting the root is refused with a message.
		assertEquals("Root term cannot be deleted.",
				Gui.message(() -> button(operators, JButton.class, "Del").doClick()));

		JCheckBox full = button(terms, JCheckBox.class, "Full listing");
		edt(() -> full.doClick());
		// The Full listing box switches the field box between the full and the short field lists.
		assertEquals(Query.Field.getFullFieldList().length, fieldBox.getItemCount());
		edt(() -> full.doClick());
		assertEquals(Query.Field.getShortFieldList().length, fieldBox.getItemCount());

		File saved = new File(tmp.getRoot(), "built.txt");
		Gui.choose(saved);
		edt(() -> button(builder, JButton.class, "Save").doClick());
		assertEquals("amylose [TI] AND (blood NOT cell)\n", new String(Files.readAllBytes(saved.toPath())));
		Files.write(saved.toPath(), "barley [TI] AND (starch OR amylose)\n".getBytes());
		Gui.choose(saved);
		edt(() -> button(builder, JButton.class, "Open").doClick());
		// Open replaces the tree with the parsed query, which reads back in the same form.
		assertEquals("barley [TI] AND (starch OR amylose)", treeQuery());

		// Clearing the status lets the wait below match only the message of this search.
		edt(() -> Controller.statusBar.showMessage(""));
		edt(() -> button(builder, JButton.class, "Search").doClick());
		// Search hides the builder and runs the tree's query, loading 8 citations.
		assertFalse(builder.isVisible());
		Gui.waitFor(() -> Gui.status().matches("\\d+ added to the final result.*"));
		Gui.loaded();
		assertEquals(8, Controller.pmidPool.getRowCount());
	}

	@Test
	public void demosBuildTheTreesTheirStepsDescribe() throws Exception {
		DemoFrame frame = openDemo(builder);
		edt(() -> {
			templates().setSelectedIndex(4);
			// Template 4 is chosen, then demo 0 and its first step run; the wait checks that this
			// step leaves the root with no children.
			find(frame, JComboBox.class, c -> true).setSelectedIndex(0);
			frame.stepList.setSelectedIndex(0);
			button(frame, JButton.class, "Run selected step").doClick();
		});
		Gui.waitFor(() -> ((Query) tree.getModel()).getRootTerm().getChildCount() == 0);
		edt(() -> frame.setVisible(false));

		// Each demo must end with exactly this query string.
		autorun(0, "red blood cell [MH] AND rat [TI]");
		autorun(1, "(rat [TI] OR rat [MH] OR chicken [MH] OR chicken [TI]) AND starch AND "
				+ "(polysaccharide OR gene OR DNA) AND English [LA]");
	}

	/** Shows the builder, clicks its Demo button and returns the demo window that opens. */
	private static DemoFrame openDemo(QueryBuilder b) throws Exception {
		edt(() -> {
			b.setVisible(true);
			button(b, JButton.class, "Demo").doClick();
		});
		DemoFrame demo = null;
		// The last showing DemoFrame in the window list is taken; demo stays null if none opened.
		for (Window w : Window.getWindows())
			if (w instanceof DemoFrame && w.isShowing())
				demo = (DemoFrame) w;
		return demo;
	}

	/**
	 * Runs a demo by Autorun. The Robot types at human speed, and on a loaded machine a typed term
	 * can be lost while focus moves into the term box, so a demo that does not end with its tree
	 * is run again, twice at most, in a new builder (whose template queries are unedited).
	 */
	private void autorun(int demo, String expected) throws Exception {
		// An array so the lambdas see the builder that a retry puts in place.
		QueryBuilder[] b = { builder };
		for (int attempt = 1;; attempt++) {
			DemoFrame frame = openDemo(b[0]);
			DnDTree t = find(b[0], DnDTree.class, x -> true);
			edt(() -> {
				find(frame, JComboBox.class, c -> true).setSelectedIndex(demo);
				button(frame, JButton.class, "Autorun").doClick();
			});
			// Each attempt polls every 500 ms for up to 150 seconds.
			long end = System.currentTimeMillis() + 150000;
			while (!expected.equals(((Query) t.getModel()).getQueryString()) && System.currentTimeMillis() < end)
				Thread.sleep(500);
			String got = ((Query) t.getModel()).getQueryString();
			edt(() -> {
				frame.setVisible(false);
				// The shared builder stays visible here; only a builder made for a retry is
				// hidden.
				if (b[0] != builder)
					b[0].setVisible(false);
			});
			// The third attempt asserts whatever it got, so a wrong tree fails there with both
			// strings shown.
			if (expected.equals(got) || attempt == 3) {
				assertEquals(expected, got);
				return;
			}
			edt(() -> {
				builder.setVisible(false);
				// The retry builder shares the controller's file chooser, so Gui.choose still
				// answers its dialogs.
				b[0] = new QueryBuilder(Controller.fileChooser);
			});
		}
	}

	@Test
	public void highlighterSettingsMoveAddSortSaveOpenAndRehighlight() throws Exception {
		edt(() -> builder.setVisible(false));
		Gui.search("replace", "red blood cell AND rat[TI] AND hemoglobin");
		edt(() -> Controller.pmidTablePanel.pmidTable.setRowSelectionInterval(0, 0));
		Highlighter hl = Controller.highlighter;
		edt(() -> button(Controller.pmidTablePanel, JButton.class, "Highlighter").doClick());
		Highlighter.Settings s = hl.settings;
		// Keywords of the query start in the query list, so 'rat' from rat[TI] is there.
		assertTrue(hl.queryKeywords.contains("rat"));
		int queryCount = hl.queryKeywords.getSize();
		int userCount = hl.userKeywords.getSize();

		edt(() -> s.queryList.clearSelection());
		// With nothing selected, the move shows a prompt and changes neither list.
		assertEquals("Select a query keyword.", Gui.message(
				() -> find(s, JButton.class, b -> "Move selected to user keywords".equals(b.getToolTipText())).doClick()));

		edt(() -> {
			s.queryList.setSelectedValue("rat", false);
			find(s, JButton.class, b -> "Move selected to user keywords".equals(b.getToolTipText())).doClick();
		});
		assertEquals(queryCount - 1, hl.queryKeywords.getSize());
		assertTrue(hl.userKeywords.contains("rat"));

		// 'cells' is stored in its singular form 'cell', with a message saying so, and goes at the
		// end of the list.
		assertEquals("cells is transformed to singular form: cell", Gui.message(() -> {
			s.addField.setText("cells");
			button(s, JButton.class, " Add ").doClick();
		}));
		assertEquals("cell", hl.userKeywords.lastElement());

		// The user list's buttons are looked up in the panel holding that list.
		Container userPanel = (Container) SwingUtilities.getAncestorOfClass(JPanel.class, s.userList);
		edt(() -> button(userPanel, JButton.class, " Sort ").doClick());
		// After sorting, 'cell' is at index 0, which the Del step below removes.
		assertEquals("cell", hl.userKeywords.getElementAt(0));
		File saved = new File(tmp.getRoot(), "keywords.txt");
		Gui.choose(saved);
		edt(() -> button(userPanel, JButton.class, " Save ").doClick());
		// The saved lines are the starting user words plus 'rat' and 'cell'.
		assertEquals(userCount + 2, Files.readAllLines(saved.toPath()).size());
		edt(() -> {
			s.userList.setSelectedIndex(0);
			button(userPanel, JButton.class, " Del ").doClick();
		});
		assertFalse(hl.userKeywords.contains("cell"));
		edt(() -> button(userPanel, JButton.class, " Clear ").doClick());
		assertEquals(0, hl.userKeywords.getSize());
		Gui.choose(saved);
		edt(() -> button(userPanel, JButton.class, " Open ").doClick());
		assertEquals(userCount + 2, hl.userKeywords.getSize());

		// Moving all query keywords empties the query list, so only the user words drive the
		// highlight after Done.
		edt(() -> find(s, JButton.class, b -> "Move all to user keywords".equals(b.getToolTipText())).doClick());
		assertEquals(0, hl.queryKeywords.getSize());
		edt(() -> button(s, JButton.class, "Done").doClick());
		HighlightableTextPane title = find(Controller.citationPanel, HighlightableTextPane.class,
				p -> p.getText().contains("rat"));
		int at = title.getText().indexOf("rat");
		// After Done the title is highlighted again, with 'rat' red; clearing the user words and
		// pressing Done again leaves it not bold.
		assertEquals(java.awt.Color.RED, StyleConstants.getForeground(
				title.getStyledDocument().getCharacterElement(at).getAttributes()));
		edt(() -> button(userPanel, JButton.class, " Clear ").doClick());
		edt(() -> button(s, JButton.class, "Done").doClick());
		assertFalse(StyleConstants.isBold(title.getStyledDocument().getCharacterElement(at).getAttributes()));
	}

	@Test
	public void autoQueryRefinesFromFiveMarkedCitations() throws Exception {
		edt(() -> builder.setVisible(false));
		Gui.search("replace", "alpha-amylase AND barley");
		JButton autoQuery = button(Controller.pmidTablePanel, JButton.class, "AutoQuery");
		// Only 4 rows are marked at first, one short of the 5 AutoQuery asks for.
		for (int i = 0; i < 4; i++) {
			final int row = i;
			edt(() -> Controller.pmidTablePanel.pmidTable.setValueAt(Boolean.TRUE, row, 0));
		}
		assertEquals("AutoQuery needs at least 5 marked citations.", Gui.message(() -> autoQuery.doClick()));

		edt(() -> Controller.pmidTablePanel.pmidTable.setValueAt(Boolean.TRUE, 4, 0));
		String[] refined = new String[2];
		// One run at stringency 1 and one at 4; each dialog answer sets the slider and clicks
		// Refine, and the builder opens with the result.
		for (int stringency : new int[] { 1, 4 }) {
			Gui.answer(JSlider.class, slider -> {
				slider.setValue(stringency);
				button(SwingUtilities.getWindowAncestor(slider), JButton.class, "Refine").doClick();
			});
			edt(() -> autoQuery.doClick());
			Gui.waitFor(() -> builder.isVisible());
			refined[stringency == 1 ? 0 : 1] = treeQuery();
			edt(() -> builder.setVisible(false));
		}
		// At stringency 1 each term is ORed with a bracketed [MH] heading; stringency 4 yields a
		// longer query.
		assertTrue(refined[0], refined[0].startsWith("(\"alpha-amylases\" [MH] OR alpha-amylase) AND (\"hordeum\" [MH] OR barley)"));
		assertTrue(refined[1].length() > refined[0].length());

		// the third citation has no term beyond the common one, so no OR of groups follows it
		AutoQuery aq = new AutoQuery(AutoQuery.class.getResource("/pubmed.stop"), null);
		// The highlighter's plural detector is used, so extracted terms go through the same
		// singular forms.
		aq.setPluralDetector(Controller.highlighter.getPluralDetector());
		String[] titles = { "amylase barley", "amylase barley", "amylase" };
		// Each citation is a bare element holding only an ArticleTitle, enough for extract to read
		// the title words.
		Element[] citations = new Element[titles.length];
		for (int i = 0; i < titles.length; i++)
			citations[i] = DocumentHelper.parseText("<C><ArticleTitle>" + titles[i] + "</ArticleTitle></C>").getRootElement();
		assertEquals("amylase", aq.extract(null, citations, 3));
	}
}
