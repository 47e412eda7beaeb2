package edu.iastate.jtm.jmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.iastate.jtm.StandIns;
import edu.iastate.jtm.assistant.GoogleScholar;

/** C1 to C3: the command-line clients against the E-utilities and Scholar stand-in. */
public class CommandLineToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void standIn() throws Exception {
		StandIns.eutils();
	}

	@Test
	public void querierPrintsCountAndPmidListOnStdout() throws Exception {
		String out = StandIns.stdout(() -> PubMedQuerier.main(new String[] { "-c", "-l", "mori h[AU]" }));
		assertEquals("Total # of hits: 4\n10603011\n10602005\n10602009\n10602006\n", out);
	}

	@Test
	public void fetcherWritesTextOfPmidsAndXmlOfAPmidFile() throws Exception {
		// Of the three ids, only the two known records appear, numbered 1 and 2; 99999999 leaves
		// no trace in the output.
		String text = StandIns.stdout(() -> PubMedFetcher.main(new String[] { "-m", "2", "10601001", "99999999", "10603006" }));
		assertTrue(text.startsWith("1: Baldet P, Alban C, Douce R. Biotin synthase"));
		assertTrue(text.contains("2: Rossi P, Smith JA. Exercise training"));
		assertTrue(!text.contains("99999999"));

		File list = tmp.newFile("pmids.txt");
		// The blank line between the PMIDs must be skipped, and the XML keeps the file's order,
		// 10602002 before 10602001, not numeric order.
		Files.write(list.toPath(), "10602002\n\n10602001\n".getBytes());
		File out = new File(tmp.getRoot(), "out.xml");
		PubMedFetcher.main(new String[] { "-i", list.getPath(), "-o", out.getPath() });
		String xml = new String(Files.readAllBytes(out.toPath()));
		assertTrue(xml.indexOf("<PMID>10602002</PMID>") < xml.indexOf("<PMID>10602001</PMID>"));
		assertTrue(xml.startsWith("<?xml") && xml.contains("<PubmedArticleSet>"));
	}

	@Test
	public void fetcherFetchesTheHitsOfTermsThroughHistory() throws Exception {
		// Splitting on "PMID: " yields one more piece than there are records, so three pieces mean
		// exactly two records.
		String text = StandIns.stdout(() -> PubMedFetcher.main(new String[] { "-r", "-m", "2", "biotin[TI]", "AND", "pea" }));
		assertTrue(text.contains("PMID: 10601008") && text.contains("PMID: 10601001"));
		assertEquals(2, text.split("PMID: ").length - 1);
	}

	@Test
	public void scholarQueryPrintsTheMatchingCitation() throws Exception {
		final GoogleScholar gs = new GoogleScholar("researcher@mail.example");
		gs.setAttribute(GoogleScholar.EXACT_PHRASE, "Tyrosine 105 and threonine 212 at outermost substrate binding subsites");
		gs.setAttribute(GoogleScholar.AUTHOR, "Bak-Jensen");
		String url = gs.getFullUrl();
		// sendQuery gets only the path and query string, made by cutting the scheme and host
		// prefix off the full URL.
		String out = StandIns.stdout(() -> gs.sendQuery(url.substring("http://scholar.google.com".length())));
		assertTrue(out.contains("Results 1 - 1 of 1"));
		assertTrue(out.contains("control substrate specificity of barley alpha-amylase"));
	}
}
