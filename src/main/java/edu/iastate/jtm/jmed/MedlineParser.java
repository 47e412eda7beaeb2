/*
 * Streams a large MEDLINE or PubMed XML file one citation element at a time through its
 * StreamXMLParser base and writes derived outputs. The constructor installs a header matcher and a
 * pair of unit start/end matchers chosen by pubMode; open can swap that pair once the root name is
 * known. Callers open an input, then each extract or split method loops on nextUnit and reads the
 * current element with getUnit or copies it raw with copyUnit. Outputs are PMID lists,
 * per-citation title and abstract files, or XML chunks of a fixed unit count.
 */
package edu.iastate.jtm.jmed;

import edu.iastate.jtm.util.WriterOpener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLReaderFactory;

public class MedlineParser extends StreamXMLParser {


	/**
	 * Lazy .+? with DOTALL captures everything before the first PubmedArticleSet or
	 * MedlineCitationSet start tag, across line breaks, as group 1, and the root name as group 2.
	 */
	private static final Matcher headerMatcher =
		Pattern.compile("(.+?)<(PubmedArticleSet|MedlineCitationSet)>", Pattern.DOTALL).matcher("");
	/**
	 * The trailing space requires something after the tag name, so the root <MedlineCitationSet>
	 * is never taken as a unit start; the closing '>' in PUBMED_START does the same against
	 * <PubmedArticleSet>.
	 */
	private static final Matcher MEDLINE_START = Pattern.compile("<MedlineCitation ").matcher("");
	private static final Matcher MEDLINE_END = Pattern.compile("</MedlineCitation>").matcher("");
	private static final Matcher PUBMED_START = Pattern.compile("<PubmedArticle>").matcher("");
	private static final Matcher PUBMED_END = Pattern.compile("</PubmedArticle>").matcher("");


	// true: units are PubmedArticle elements, false: MedlineCitation elements
	private boolean pubMode;


	public MedlineParser(boolean pubmode) throws SAXException {
		setSaxParser(new SAXReader(XMLReaderFactory.createXMLReader("com.bluecast.xml.Piccolo")));
		setRootMatcher(headerMatcher);
		setPubMode(pubmode);
	}


	public MedlineParser() throws SAXException {
		this(false);
	}


	// optionally auto adjust "pubMode" according to the root element

	private boolean autoAdjustMode = false;

	protected boolean open(boolean parseHeader) throws IOException {
		boolean result = super.open(parseHeader);
		// The root name is read only when the header was parsed; MedlineCitationSet selects
		// Medline units, and any other name, or none, selects PubMed units.
		if (autoAdjustMode && parseHeader) {
			String root = getRootName();
			if (root != null && root.equals("MedlineCitationSet")) {
				setPubMode(false);
			} else {
				setPubMode(true);
			}
		}
		return result;
	}


	// this must be invoked before open()

	public void setAutoAdjustMode(boolean auto) {
		autoAdjustMode = auto;
	}


	// if mode is changed a new nextUnit() must be invoked

	public void setPubMode(boolean mode) {
		pubMode = mode;
		if (pubMode) {
			setUnitMatcher(PUBMED_START, PUBMED_END);
		} else {
			setUnitMatcher(MEDLINE_START, MEDLINE_END);
		}
	}


	public boolean isPubMode() {
		return pubMode;
	}


	// no header nor footer

	public void extractPmids(File output) throws DocumentException, IOException {

		// Reads from the input already opened by the caller; nothing here opens or rewinds it.
		PrintWriter pwriter = new PrintWriter(new FileWriter(output));
		while (nextUnit(true)) {
			pwriter.println(CitationManager.getPmid(getUnit()));
		}
		pwriter.close();
	}


	/**
	 * Each file gets size PMIDs, the last one the rest. With size 3 and 5 PMIDs, file 1 holds 3 and
	 * file 2 the next 2. File 1 is created even for empty input.
	 */
	public void extractPmids(String prefix, int size) throws DocumentException, IOException {

		int fCount = 1;
		int fSize = 0;
		PrintWriter pwriter = new PrintWriter(new FileWriter(prefix + fCount + ".pid"));
		while (nextUnit(true)) {
			// The post-increment tests the count before this unit: with size 3 the fourth unit
			// sees fSize 3 and starts file 2 with fSize 1. With size 0 or less, file 1 stays empty
			// and each PMID gets its own file.
			if (fSize++ >= size) {
				pwriter.close();
				++fCount;
				pwriter = new PrintWriter(new FileWriter(prefix + fCount + ".pid"));
				fSize = 1;
			}
			pwriter.println(CitationManager.getPmid(getUnit()));
		}
		pwriter.close();
	}


	public void extractPlainText(File infile, File outDir) throws DocumentException, IOException {
		open(infile, false);
		extractPlainText(outDir);
	}


	public void extractPlainText(File infile, String outDir, int size) throws DocumentException, IOException {
		open(infile, false);
		extractPlainText(outDir, size);
	}


	public void extractPlainText(InputStream instream, File outDir) throws DocumentException, IOException {
		open(instream, false);
		extractPlainText(outDir);
	}


	public void extractPlainText(InputStream instream, String outDir, int size) throws DocumentException, IOException {
		open(instream, false);
		extractPlainText(outDir, size);
	}


	private void extractPlainText(File outDir) throws DocumentException, IOException {

		// mkdirs also creates missing parents; its result is not checked, so a failure shows up
		// later when FileWriter cannot create the file.
		if (!outDir.exists()) {
			outDir.mkdirs();
		}

		while (nextUnit(true)) {
			Element citation = getUnit();
			String pmid = CitationManager.getPmid(citation);
			// Files are named by PMID, so a repeated PMID overwrites the earlier file; fileInDir
			// rejects names that resolve outside outDir.
			File file = fileInDir(outDir, pmid);
			PrintWriter pwriter = new PrintWriter(new FileWriter(file));
			pwriter.println(CitationManager.getTitle(citation));
			String abs = CitationManager.getAbstract(citation);
			if (abs != null) {
				pwriter.println(abs);
			}
			pwriter.close();
		}
	}


	private void extractPlainText(String outDir, int size) throws DocumentException, IOException {

		int dCount = 1;
		int dSize = 0;
		File dir = new File(outDir + dCount);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		PrintWriter pwriter;

		while (nextUnit(true)) {
			Element citation = getUnit();
			String pmid = CitationManager.getPmid(citation);
			// Pre-increment: with size 3, units 1 and 2 go to directory 1, then units 3 to 5, 6 to
			// 8 and so on fill each later directory. With size 1 or less every unit opens a new
			// directory and directory 1 stays empty.
			if (++dSize >= size) {
				dCount++;
				dir = new File(outDir + dCount);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				dSize = 0;
			}
			File file = fileInDir(dir, pmid);
			pwriter = new PrintWriter(new FileWriter(file));
			pwriter.println(CitationManager.getTitle(citation));
			String abs = CitationManager.getAbstract(citation);
			if (abs != null) {
				pwriter.println(abs);
			}
			pwriter.close();
		}
	}


	private static File fileInDir(File dir, String name) throws IOException {
		File file = new File(dir, name);
		// Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
		// out2 from passing as inside out, and a name like "../x" fails the prefix test.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}


	public void splitXml(File infile, String prefix, int size, boolean compress)
		throws DocumentException, IOException {

		// Set before open, because open reads this flag to pick the unit matchers from the root
		// name; it stays on afterwards.
		setAutoAdjustMode(true);
		open(infile, true);
		splitXml(prefix, size, compress);
	}


	public void splitXml(InputStream instream, String prefix, int size, boolean compress)
		throws DocumentException, IOException {

		setAutoAdjustMode(true);
		open(instream, true);
		splitXml(prefix, size, compress);
	}


	private void splitXml(String prefix, int size, boolean compress)
		throws DocumentException, IOException {

		Writer pw = null;
		int fileCount = 1;
		int unitCount = 0;
		while (nextUnit(false)) {
			// Files open lazily on a unit, so input with no units makes no file. Each begins with
			// the captured header and a start tag named like the input root.
			if (unitCount == 0) {
				String filename = prefix + fileCount + ".xml";
				pw = WriterOpener.open(filename, compress);
				pw.write(getHeader() + "\n");
				pw.write("<" + getRootName() + ">\n");
				fileCount++;
			}
			copyUnit(pw);
			// With size 3 and 7 units, files 1 and 2 are closed here with 3 units each, and file 3
			// holds 1.
			if (++unitCount >= size) {
				pw.write("</" + getRootName() + ">\n");
				pw.close();
				unitCount = 0;
			}
		}

		// Closes a final partial chunk; when the count hit size exactly, that file was already
		// closed in the loop.
		if (unitCount > 0) {
			pw.write("</" + getRootName() + ">\n");
			pw.close();
		}
	}


	/**
	 * Times one pass over a fixed input, counting citations and how often a PMID falls outside a
	 * window of 2 * range that begins at the last PMID outside the previous window.
	 */
	public static void main(String[] args) {

		try {
			MedlineParser mr = new MedlineParser();
			mr.open("g:/pb/medline05n0001.xml.gz");

			int citCount = 0;
			long pmid;
			int range = 100000;
			int load = 0;
			long min=0, max=0, preId = -1;
			long startTime = System.currentTimeMillis();
			while (mr.nextUnit()) {
				citCount++;
				// A non-numeric PMID throws NumberFormatException, which the catch below prints.
				pmid = Long.parseLong(CitationManager.getPmid(mr.getUnit()));
				// The first PMID is only printed; min and max are still 0, so a positive second
				// PMID opens the first window. With PMIDs 5, 10, 250000 and range 100000: 10 gives
				// load 1 and window 10 to 200010, then 250000 gives load 2.
				if (preId < 0) {
					System.out.println("First PMID: " + pmid);
				} else if (pmid < min || pmid > max) {
					load++;
					min = pmid;
					max = min + 2 * range;
				}
				preId = pmid;
			}
			long endTime = System.currentTimeMillis();
			mr.close();
			System.out.println("Total # of citations: " + citCount);
			System.out.println("Total time: " + (endTime-startTime));
			System.out.println("Total load: " + load);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
