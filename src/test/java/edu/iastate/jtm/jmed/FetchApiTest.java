package edu.iastate.jtm.jmed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.io.SAXReader;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.iastate.jtm.StandIns;

/** L2: the jmed fetch and file APIs against the E-utilities stand-in and a local file. */
public class FetchApiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void standIn() throws Exception {
		StandIns.eutils();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * Writes the text as a named file in this test's temporary folder and returns it; used for
	 * PMID and GI list files.
	 */
	private File list(String name, String text) throws Exception {
		return StandIns.write(tmp, name, text);
	}

	@Test
	public void eFetchWritesXmlSplitXmlAndPlainText() throws Exception {
		EFetch fetch = new EFetch("me@example.org", "jtm-test");
		fetch.setMedParser(new MedlineParser(true));
		String[] ids = { "10603001", "10602003", "10604001" };
		String base = new File(tmp.getRoot(), "part").getPath();
		// Output files are named base plus a counter. Of the three ids, the first file gets two
		// articles and the second gets 10604001.
		fetch.fetchXml(ids, 3, base, 2, false);
		// Splitting on the opening tag gives one more piece than there are elements, hence the
		// minus one.
		assertEquals(2, read(new File(base + "1")).split("<PubmedArticle>").length - 1);
		assertTrue(read(new File(base + "2")).contains("<PMID>10604001</PMID>"));

		File dir = tmp.newFolder("plain");
		// Each file is named by its PMID and starts with the title line, then the abstract. Three
		// ids go in, but the directory ends up with only two files.
		fetch.fetchPlain(ids, 2, dir);
		List<String> lines = Files.readAllLines(new File(dir, "10603001").toPath());
		assertEquals("Deformability of rat red blood cells during hypoxia.", lines.get(0));
		assertTrue(lines.get(1).startsWith("Red blood cell deformability was measured"));
		assertEquals(2, dir.list().length);
	}

	@Test
	public void ePostHistoryIsFetchedByEFetch() throws Exception {
		EPost post = new EPost("me@example.org", "jtm-test");
		post.setXmlParser(new SAXReader());
		// The Limits value from post goes straight to fetchXml, so the posted PMIDs are fetched
		// without being listed again, in posted order.
		Limits history = post.post(new String[] { "10601002", "10601005" });
		File out = new File(tmp.getRoot(), "history.xml");
		new EFetch("me@example.org", "jtm-test").fetchXml(history, out, false);
		String xml = read(out);
		assertTrue(xml.indexOf("<PMID>10601002</PMID>") > 0);
		assertTrue(xml.indexOf("<PMID>10601002</PMID>") < xml.indexOf("<PMID>10601005</PMID>"));
	}

	@Test
	public void eLinkReturnsArticlesRankedBySharedHeadings() throws Exception {
		ELink link = new ELink("me@example.org", "jtm-test");
		link.setXmlParser(new SAXReader());
		// 10603001 shares Erythrocyte Deformability, Erythrocytes, Rats and Animals with 10603006.
		String[] related = link.getRelatedArticles(new String[] { "10603001" }, 2);
		// With 2 requested, exactly two ids come back, the best-ranked first.
		assertEquals("10603006", related[0]);
		assertEquals(2, related.length);
		// An id with no links gives an empty array, not null.
		assertEquals(0, link.getRelatedArticles(new String[] { "88888888" }, 2).length); // no links
	}

	@Test
	public void pubMedFetcherWritesXmlPlainTextAndFasta() throws Exception {
		PubMedFetcher fetcher = new PubMedFetcher();
		File ids = list("ids.txt", "10602006\n10602009\n10602005\n");
		File out = new File(tmp.getRoot(), "all.xml");
		fetcher.fetchXml(ids, out, false);
		assertEquals(3, read(out).split("<PubmedArticle>").length - 1);

		File dir = tmp.newFolder("text");
		fetcher.fetchPlain(ids, dir);
		assertEquals(3, dir.list().length);
		assertTrue(read(new File(dir, "10602006")).startsWith("Barley alpha-amylase Met53"));

		// After the database is switched to protein, the same fetcher takes a list of GI numbers
		// and writes FASTA records headed >gi|id|.
		fetcher.setDatabase(Entrez.PROTEIN);
		File fasta = new File(tmp.getRoot(), "seq.fasta");
		fetcher.fetchFasta(list("gis.txt", "4504349\n132445\n"), fasta);
		String seq = read(fasta);
		assertTrue(seq.startsWith(">gi|4504349|"));
		assertTrue(seq.contains(">gi|132445|") && seq.contains("MVHLTPEEKSAVTALWGKV"));
	}

	@Test
	public void medlineParserSplitsExtractsAndListsPmids() throws Exception {
		File data = new File("stubs/eutils/pubmed.xml");
		MedlineParser parser = new MedlineParser(true);
		String prefix = new File(tmp.getRoot(), "split").getPath();
		// The prefix gets a counter and .xml added. With a part size of 20, the first part holds
		// 20 articles and the third holds the 8 left over.
		parser.splitXml(data, prefix, 20, false);
		assertEquals(20, read(new File(prefix + "1.xml")).split("<PubmedArticle>").length - 1);
		assertEquals(8, read(new File(prefix + "3.xml")).split("<PubmedArticle>").length - 1);

		File dir = tmp.newFolder("texts");
		new MedlineParser(true).extractPlainText(new File(prefix + "3.xml"), dir);
		assertEquals(8, dir.list().length);

		MedlineParser lister = new MedlineParser(true);
		// open points the parser at a file, and extractPmids writes that file's PMIDs one per
		// line; the same parser is reopened below on a zip.
		lister.open(new File(prefix + "1.xml"));
		File pmids = new File(tmp.getRoot(), "pmids.txt");
		lister.extractPmids(pmids);
		assertEquals("10601001", Files.readAllLines(pmids.toPath()).get(0));
		File zip = new File(tmp.getRoot(), "split1.zip"); // a zipped part is read the same
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("split1.xml"));
			out.write(Files.readAllBytes(new File(prefix + "1.xml").toPath()));
		}
		// Reopening on the zip overwrites pmids.txt; 20 lines show that every article in part one
		// was read from the archive.
		lister.open(zip);
		lister.extractPmids(pmids);
		assertEquals(20, Files.readAllLines(pmids.toPath()).size());
	}

	@Test
	public void samplerPicksFromFileParserAndQuerier() throws Exception {
		PubMedSampler sampler = new PubMedSampler();
		sampler.randomSample(1, 3, 8);
		long[] picks = sampler.getSamples();
		File ids = list("ten.txt", "a1\na2\na3\na4\na5\na6\na7\na8\na9\na10\n");
		sampler.samplePmidFromFile(ids);
		String[] fromFile = new String[3];
		sampler.copySampleGroup(fromFile, 0);
		// Lines count from 0, as the parser's units do.
		for (int i = 0; i < 3; i++) {
			// For example, a pick of 0 names line a1 and a pick of 4 names a5.
			long line = picks[i] + 1;
			assertEquals("a" + line, fromFile[i]);
		}

		MedlineParser parser = new MedlineParser(true);
		parser.open(new File("stubs/eutils/pubmed.xml"));
		sampler.samplePmidFromParser(parser);
		String[] fromParser = new String[3];
		sampler.copySampleGroup(fromParser, 0);
		// For example, a pick of 2 gives 10601003 as the first sample from the stub file.
		assertEquals(String.valueOf(10601001 + picks[0]), fromParser[0]);

		PubMedQuerier querier = new PubMedQuerier();
		querier.sendQuery("biotin[TI]");
		sampler.samplePmidFromQuerier(querier);
		String[] fromQuerier = new String[3];
		sampler.copySampleGroup(fromQuerier, 0);
		String[] biotin = { "10601009", "10601007", "10601005", "10601004", "10601008", "10601002",
				"10601001", "10601006", "10601003" };
		assertArrayEquals(new String[] { biotin[(int) picks[0]], biotin[(int) picks[1]], biotin[(int) picks[2]] }, fromQuerier);
	}
}
