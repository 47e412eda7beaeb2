/*
 * Tests util mains and library calls against live services: MySqlConnector and DuplicationChecker
 * against a database, and RemoteControl over SSH to localhost. It also covers FileSplitter, the
 * bracket tools, ProcessWrapper, InfoTheory, FileBar and XmlTreeModel. Files are written to a
 * fresh temporary folder for each test. The SSH test points user.home at that folder to control
 * known_hosts and restores the old value in finally, so later tests see the real home again.
 */
package edu.iastate.jtm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import com.jcraft.jsch.JSchException;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.iastate.jtm.DuplicationChecker;
import edu.iastate.jtm.StandIns;
import edu.iastate.jtm.assistant.Gui;
import edu.iastate.jtm.gui.FileBar;
import edu.iastate.jtm.gui.TreeUtil;
import edu.iastate.jtm.gui.XmlTreeModel;

/**
 * C9, C10, L3, L4 and L6: the util mains, MySQL through MariaDB, SSH through sshd (both started
 * by .ci/services), and the library calls no screen uses.
 */
public class UtilToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		return StandIns.write(tmp, name, text);
	}

	@Test
	public void sqlFileRunsAndDuplicationCheckerCachesPmids() throws Exception {
		// The script spreads statements over several lines and includes a comment line; the INSERT
		// adds 1005, 1007 twice, and 2000.
		File sql = write("load.sql", "# two statements over several lines\nDROP TABLE IF EXISTS jtm_test;\n"
				+ "CREATE TABLE jtm_test (\n  pmid INT NOT NULL\n);\n"
				+ "INSERT INTO jtm_test VALUES (1005),\n  (1007), (1007), (2000);\n");
		MySqlConnector.main(new String[] { sql.getPath() });
		MySqlConnector db = new MySqlConnector();
		DuplicationChecker checker = new DuplicationChecker(db, "jtm_test");
		// Rows in the range are 1005, 1007 and 1007; the duplicate counts once, giving 2, and 2000
		// falls outside the range.
		assertEquals(2, checker.cache(1000, 1010));
		assertTrue(checker.check(1005, false));
		// 1006 is absent, so this check returns false, yet the following check with false finds
		// it; passing true records the PMID.
		assertFalse(checker.check(1006, true));
		assertTrue(checker.check(1006, false));
		// 2000 is outside the cached range and is reported absent, even though the table holds it.
		assertFalse(checker.check(2000, false));
		// A range whose low end is above its high end is refused with -1.
		assertEquals(-1, checker.cache(10, 5));
		db.close();
	}

	@Test
	public void remoteCommandsHandTheirOutputToTheReceiver() throws Exception {
		RemoteControl rc = new RemoteControl("jtmtest", "127.0.0.1", "jtm-test-pw");
		StringBuilder got = new StringBuilder();
		rc.addRemoteReceiver((buffer, offset, length) -> got.append(buffer, offset, length));
		String home = System.getProperty("user.home");
		try {
			// a host missing from known_hosts is refused; once listed with its keys it is let in
			System.setProperty("user.home", tmp.newFolder("home").getPath());
			// The fresh home has no known_hosts, so the host key cannot be checked and the
			// connection fails.
			assertThrows(JSchException.class, () -> rc.execute("echo one"));
			StringBuilder known = new StringBuilder();
			// Each host public key under /etc/ssh becomes one known_hosts line, prefixed with the
			// address the client dials.
			for (File key : new File("/etc/ssh").listFiles((dir, name) -> name.matches("ssh_host_.*_key\\.pub")))
				known.append("127.0.0.1 ").append(new String(Files.readAllBytes(key.toPath())));
			tmp.newFolder("home", ".ssh");
			write("home/.ssh/known_hosts", known.toString());
			// A single command string runs both echoes, and the receiver gets exactly their
			// output.
			rc.execute("echo one; echo two");
			assertEquals("one\ntwo\n", got.toString());
			// The buffer is cleared between runs so each assertion sees only one call's output.
			got.setLength(0);
			// Commands in an array run one after another; contains is used rather than equals
			// because more than the commands' output may arrive.
			rc.execute(new String[] { "echo alpha", "expr 6 \\* 7" });
			assertTrue(got.toString(), got.toString().contains("alpha") && got.toString().contains("42"));
			got.setLength(0);
			rc.execute(new String[] { "echo beta", "exit" }); // the shell closes before a prompt
			assertTrue(got.toString(), got.toString().contains("beta"));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void utilMainsSplitFilesFindParenthesesRunProcessesAndStripTokens() throws Exception {
		File nums = write("nums.txt", "1\n2\n3\n4\n5\n");
		// Five lines in parts of two give nums1, nums2 and nums3 beside the input file; the last
		// holds only 5.
		FileSplitter.main(new String[] { nums.getPath(), "2" });
		assertEquals("5\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "nums3.txt").toPath())));
		// Without the line count, the main prints its usage line.
		assertEquals("Syntax: FileSplitter < file> <# of lines>\n",
				StandIns.stdout(() -> FileSplitter.main(new String[] { nums.getPath() })));

		// The text is echoed, then each matched pair is listed by position: ( at 2 closes at 10,
		// and [ at 5 closes at 7; the stray ) at 13 is left unpaired.
		assertEquals("a (b [c] d) e)\nPair 0: 2  10\nPair 1: 5  7\n",
				StandIns.stdout(() -> ParenFinder.main(new String[] { "a (b [c] d) e)" })));
		assertTrue(StandIns.stdout(() -> ParenParser.main(new String[0])).startsWith("pid: 0\tleft: 7\tright: 37\tlevel: 1"));
		assertTrue(StandIns.stdout(() -> SlidingWindow.main(new String[] { "IL-2 binds" })).contains("Stride #1-->2"));
		assertEquals("(PKC),-->PKC\n", StandIns.stdout(() -> TokenProcessor.main(new String[] { "(PKC)," })));

		File script = new File(tmp.newFolder("bin dir"), "t.sh"); // a command path with a space
		// The script echoes its first argument and exits with 3, which run returns and
		// processEnded reports.
		Files.write(script.toPath(), "#!/bin/sh\necho out $1\nexit 3\n".getBytes());
		script.setExecutable(true);
		ProcessWrapper pw = new ProcessWrapper(script.getPath());
		List<String> reports = new ArrayList<String>();
		pw.addProcessListener(new ProcessListener() {
			public void processReport(String message, float progress) {
				reports.add(message);
			}

			public void processEnded(int exitValue) {
				reports.add("ended " + exitValue);
			}
		});
		assertEquals(3, pw.run("x"));
		// Standard output arrives as reports prefixed stdout:, newline included; the last report
		// is the exit.
		assertEquals("stdout: out x\n", reports.get(0));
		assertEquals("ended 3", reports.get(reports.size() - 1));
	}

	@Test
	public void parenFinderGrowsPastTwentyUnclosedBrackets() {
		// Twenty-five opening brackets, more than twenty, are all counted. None is closed, so
		// position 20 has no right partner (-1) and bracket 0 is unbalanced.
		ParenFinder pf = new ParenFinder();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 25; i++)
			text.append('(');
		pf.reset(text);
		assertEquals(25, pf.getParenCount());
		assertEquals(-1, pf.getRightPosition(20));
		assertFalse(pf.isRightBalanced(0));
	}

	@Test
	public void entropyFileBarAndXmlTree() throws Exception {
		// Counts 1, 1, 2 give probabilities 1/4, 1/4, 1/2, so the entropy in bits is 0.5 + 0.5 +
		// 0.5 = 1.5. Three equal counts, whose raw entropy is log2 3, give 1.0 with the flag set.
		assertEquals(1.5, InfoTheory.entropy(new int[] { 1, 1, 2 }, false), 1e-9);
		assertEquals(1.0, InfoTheory.entropy(new int[] { 3, 3, 3 }, true), 1e-9);
		assertEquals(1.0, InfoTheory.entropy(new double[] { 0.5, 0.5 }, false), 1e-9);

		File chosen = tmp.newFile("chosen.txt");
		FileBar bar = new FileBar(new JFileChooser(tmp.getRoot()), false);
		// The answer is started before the click because the button opens the chooser and holds
		// the event-thread call until the background thread approves the file.
		Gui.choose(chosen);
		Gui.edt(() -> Gui.find(bar, JButton.class, b -> true).doClick());
		assertEquals(chosen, bar.getSelectedFile());
		JTextField field = Gui.find(bar, JTextField.class, f -> true);
		// Typing a name and firing the field's action sets the selected file to that relative
		// path.
		Gui.edt(() -> {
			field.setText("typed.txt");
			field.postActionEvent();
		});
		assertEquals(new File("typed.txt"), bar.getSelectedFile());

		Document doc = DocumentHelper.parseText("<a x=\"1\"><b/><c><d/></c></a>");
		XmlTreeModel model = new XmlTreeModel(doc);
		// The root's three children are attribute x and elements b and c.
		assertEquals(3, model.getChildCount(model.getRoot()));
		Element c = (Element) doc.selectSingleNode("/a/c");
		model.addElementTo(DocumentHelper.createElement("e"), c);
		// c now holds d and the added e.
		assertEquals(2, model.getChildCount(model.getTreeNode(c)));
		// This removes b from the model only; updateElement below shows b again, so the element
		// stays in the document.
		model.removeNodeFromParent(doc.selectSingleNode("/a/b"));
		assertEquals(2, model.getChildCount(model.getRoot()));

		// a tree showing the rebuilt element gets its rows right, and a leaf is opened to
		JTree tree = new JTree(model);
		tree.expandRow(0);
		Element a = doc.getRootElement();
		a.remove(a.attribute("x"));
		a.addElement("f");
		model.updateElement(a);
		tree.expandRow(0);
		assertEquals(4, tree.getRowCount()); // a, b, c, f
		// expandTo opens d's ancestors, a and c, so the path to the leaf becomes visible.
		TreeUtil.expandTo(tree, model.getTreeNode(c.element("d")), false);
		assertTrue(tree.isVisible(new TreePath(model.getPathToRoot(model.getTreeNode(c.element("d"))))));
	}
}
