package edu.iastate.jtm.jmed;

import edu.iastate.jtm.util.WriterOpener;

import jargs.gnu.CmdLineParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.ArrayList;

import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

/**
 * Fetches Entrez records for a list of PMIDs or by query string.
 * The result will be stored in a specified format in a given file.
 * The output can either be written to a file by writer, or saved 
 * as an InputStream. Use <code>PubMedFetcher(int)</code> constructor
 * to set buffer size.  Default buffer size is 2,000,000 characters.
 * 
 * @see PubMedQuerier, Limits, PubMedTimer
 */

public class PubMedFetcher {

	/** A default Limits object for XML output */
	public static final Limits GET_XML = new Limits();
	/** A default Limits object for FASTA format output */
	public static final Limits GET_FASTA;
	
	static {
		// GET_XML and GET_FASTA are shared by every fetcher, so changing their settings changes
		// the default for all fetches.
		GET_XML.setRetrieveMode(Limits.XML);
		GET_XML.setRetrieveType(Limits.CITATION);
		GET_FASTA = new Limits();
		GET_FASTA.setRetrieveMode(Limits.TXT);
		GET_FASTA.setRetrieveType(Limits.FASTA);
	}

	/** Maximum number of IDs sent in one fetch request */
	private static final int MAXPMIDS = 900;

	private String baseUrl;
	private boolean verbose = false;
	private int bufferSize = 2000000;
	private PubMedTimer timer = PubMedTimer.getInstance();
	
	private CharBuffer fetchBuffer;
	private MedlineParser medParser;
	
	/**
	 * These are the modes for mergeFetch. HEADER opens the document, BODY only appends records,
	 * and FOOTER appends records and then closes the root.
	 */
	private static final int HEADER = 0;
	private static final int FOOTER = 1;
	private static final int BODY = 2;
	
 
	/**
	 * Constructor for PubMedFetcher
	 */
	public PubMedFetcher() { 
		fetchBuffer = CharBuffer.allocate(bufferSize);
		setDatabase(Entrez.PUBMED);
	}

	/**
	 * Constructor for PubMedFetcher, with user definable buffer size.
	 */
	public PubMedFetcher(final int size) { 
		// bufferSize must be set before the allocation so it matches the buffer's real capacity.
		bufferSize = size;
		fetchBuffer = CharBuffer.allocate(size);
		setDatabase(Entrez.PUBMED);
	}

	/**
	 * Constructor for PubMedFetcher, with specified MedlineParser
	 */
	public PubMedFetcher(MedlineParser pmp) { 
		this();
		setParser(pmp); 
	}

	/**
	 * Constructor for PubMedFetcher, with given tool and email information.
	 * @param tool application tool name, used by NCBI Entrez backend
	 * @param email user email, used by NCBI Entrez backend
	 */
	public PubMedFetcher(String tool, String email) { 
		// The tool and email are appended to the URL built by setDatabase. A later call to
		// setDatabase rebuilds baseUrl and drops them.
		this();
		if ((tool != null) && (tool.length() > 0)) {
			baseUrl += "&tool=" + tool;
		}
		if ((email != null) && (email.length() > 0)) {
			baseUrl += "&email=" + email;
		}
	}

	/**
	 * Sets the database to be accessed.
	 * @param db Entrez database number
	 * @see Entrez
	 */
	public void setDatabase(int db) {
		// db indexes Entrez.databases; an index outside that array throws.
		baseUrl = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?db=" + Entrez.databases[db];
	}
	
	/**
	 * Sets the MedlineParser, which provide extraction function 
	 * from Entrez XML result.
	 * @param p MedlineParser object
	 */
	public void setParser(MedlineParser p) {
		medParser = p;
	}

	/**
	 * Sets verbose mode.
	 */
	public void setVerbose(boolean v) {
		verbose = v;
	}

	/**
	 * Get PMIDs from a local file
	 */
	public static String[] getPmidFromFile(String pfile) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(pfile));
		// Every line is kept, including blank ones.
		ArrayList pList = new ArrayList();
		String buf = br.readLine();
		while (buf != null) {
			pList.add(buf);
			buf = br.readLine();
		}
		br.close();
		return (String[]) pList.toArray(new String[pList.size()]);
	}


	/**
	 * Fetches PubMed records in XML format for a given list of PMIDs.
	 * The result will be put in a specified file.  In case the list is longer 
	 * than 900, which exceeds the NCBI Entrez limit, the retrieval will be done 
	 * batch by batch, and the result will be merged in the output file. 
	 * @param listfile list of PMIDs, one ID a line
	 * @param output file name to store retrieval
	 */
	public void fetchXml(File listfile, File output, boolean compress)
	throws IOException, DocumentException {
		
		int lineCount = 0;
		boolean firstFetch = true;
		
		String[] pmidList = new String[MAXPMIDS];
		
		BufferedReader br = new BufferedReader(new FileReader(listfile));
		Writer pw = WriterOpener.open(output, compress);
		
		String buf = br.readLine();
		while (buf != null) {
			// A full batch is sent only when one more line arrives, so the last batch is always
			// held back to close the file. With 1800 lines, the first 900 go out as HEADER when
			// line 901 is read, and the other 900 go out as FOOTER after the loop.
			if (lineCount >= MAXPMIDS) {
				int mode = BODY;
				if (firstFetch) {
					mode = HEADER;
					firstFetch = false;
				}
				mergeFetch(pmidList, 0, lineCount, pw, mode);
				lineCount = 0;
			}
			pmidList[lineCount++] = buf;
			buf = br.readLine();
		}
		// No batch was sent during the loop, so there were at most 900 lines and one plain fetch
		// writes the whole document without merging.
		if (firstFetch) {
			outputStream(fetchStream(pmidList, 0, lineCount, GET_XML), pw);
		} else {
			mergeFetch(pmidList, 0, lineCount, pw, FOOTER);
		}
		
		pw.close();
		br.close();
	}


	/**
	 * Fetches PubMed records in XML format for a given list of PMIDs.
	 * The result will be split into files of given size with an index
	 * appended.
	 * @param listfile list of PMIDs, one ID a line
	 * @param output file name to store retrieval
	 * @param size maximum number of entries contained in one output file
	 */
	public void fetchXml(File listfile, String output, int size, boolean compress)
	throws IOException, DocumentException {
		
		int fCount = 1;
		int fSize = 0;
		String[] pmidList = new String[size];

		BufferedReader br = new BufferedReader(new FileReader(listfile));
	
		String buf = br.readLine();
		while (buf != null) {
			// Blank lines are skipped, so each file gets exactly size IDs. Each file's list is
			// then split again into requests of at most 900.
			if (buf.length() != 0) { 
				pmidList[fSize++] = buf;
				if (fSize >= size) {
					// Names are output plus an index from 1 plus ".xml".
					File out = new File(output + fCount + ".xml");
					fetchXml(pmidList, fSize, out, compress);
					fCount++;
					fSize = 0;
				}
			}
			buf = br.readLine();
		}
		
		// deal with the last batch
		if (fSize > 0) {
			File out = new File(output + fCount + ".xml");
			fetchXml(pmidList, fSize, out, compress);
		}

		br.close();
	}


	/**
	 * Fetches PubMed records in XML format for a given list of PMIDs.
	 * The result will be put in a specified file.  In case the list is longer 
	 * than 900, which exceeds the NCBI Entrez limit, the retrieval will be done 
	 * batch by batch, and the result will be merged in the output file.
	 * @param pmidList list of PMIDs
	 * @param offset starting offset of PMIDs in the array
	 * @param count number of PMIDs to be fetched
	 * @param output file name to store retrieval
	 */
	private void fetchXml(String[] pmidList, int offset, int count, File output, boolean compress)
	throws IOException, DocumentException {

		int totalFetched = offset;
		int listSize = offset + count;
		Writer writer = WriterOpener.open(output, compress);

		// Merging is used only when more than one batch is needed. With count 2000 the batches are
		// 900 HEADER, 900 BODY (200 left), then 200 FOOTER. With count 901 they are 900 HEADER,
		// then 1 FOOTER. Exactly 900 takes the single-fetch path.
		if (count > MAXPMIDS) {
			mergeFetch(pmidList, offset, MAXPMIDS, writer, HEADER);
			totalFetched += MAXPMIDS;

			int nextBatch;
			while (totalFetched < listSize) {
				nextBatch = listSize - totalFetched;
				if (nextBatch > MAXPMIDS) {
					nextBatch = MAXPMIDS;
				}
				// This is the number of IDs still left after this batch; zero means this batch
				// must write the closing root tag.
				int left = listSize - totalFetched - nextBatch;
				if (left > 0) {
					mergeFetch(pmidList, totalFetched, nextBatch, writer, BODY);
				} else {
					mergeFetch(pmidList, totalFetched, nextBatch, writer, FOOTER);
				}
				totalFetched += nextBatch;
			}
		} else {
			outputStream(fetchStream(pmidList, offset, count, GET_XML), writer);
		}
		writer.close();
	}


	/**
	 * Fetches an array of PMIDs in XML format.
	 * @param pmidList array of PMIDs
	 * @param listSize number of PMIDs to be retrieved
	 * @param output file name to store the result
	 */
	public void fetchXml(String[] pmidList, int listSize, File output, boolean compress)
	throws IOException, DocumentException {
		fetchXml(pmidList, 0, listSize, output, compress);
	}

	/**
	 * Fetches an array of PMIDs in XML format.
	 * The result will be split into files of given size with an index
	 * appended.
	 * @param pmidList array of PMIDs
	 * @param listSize number of PMIDs to be retrieved
	 * @param output file name to store the result
	 * @param size maximum number of entries contained in one output file
	 */
	public void fetchXml(String[] pmidList, int listSize, String output, int size, boolean compress)
	throws IOException, DocumentException {
		
		int fCount = 1;
		int offset = 0;
		// Files are named output plus an index from 1, with no ".xml" suffix. With listSize 2500
		// and size 1000, files 1, 2 and 3 get 1000, 1000 and 500 IDs. A size of 0 writes nothing.
		int nextSize = Math.min(size, listSize - offset);
		
		while (nextSize > 0) {
			File out = new File(output + fCount++);
			fetchXml(pmidList, offset, nextSize, out, compress);
			offset += nextSize;
			nextSize = Math.min(size, listSize - offset);
		}
	}


	/**
	 * Fetches PubMed records in XML format for History setup in Limits.
	 * The result will be put in a specified file.
	 * @param history values specified in a Limits object
	 * @param output file name to store retrieval
	 */
	public void fetchXml(Limits history, File output, boolean compress)
	throws SAXException, IOException {
		// These are the same mode and type as GET_XML. They overwrite the caller's Limits object
		// in place.
		history.setRetrieveMode(Limits.XML);
		history.setRetrieveType(Limits.CITATION);
		Writer writer = WriterOpener.open(output, compress);
		outputStream(fetchStream(history), writer);
		writer.close();
	}

	/**
	 * Fetches PubMed records in XML format for History setup in Limits,
	 * and output to multiple files with limited records.
	 * @param history values specified in a Limits object
	 * @param output file name to store retrieval
	 * @param size maximum number of entries contained in one output file
	 */
	public void fetchXml(Limits history, String output, int size, boolean compress)
	throws SAXException, DocumentException, IOException {
		history.setRetrieveMode(Limits.XML);
		history.setRetrieveType(Limits.CITATION);

		if (medParser == null) {
			medParser = new MedlineParser();
		}
		medParser.setAutoAdjustMode(true);
		medParser.splitXml(fetchStream(history), output, size, compress);
	}


	/**
	 * Fetches PubMed records in XML format, extracts PMID, title, author, 
	 * abstract, and MeSH terms, and output as plain text in outDir.
	 *
	 * @param listfile contains a list of PMIDs, one ID per line
	 * @param outDir output directory to store the plain text files
	 */
	public void fetchPlain(File listfile, File outDir)
	throws IOException, DocumentException, SAXException {

		if (medParser == null) {
			medParser = new MedlineParser();
		}

		int lineCount = 0;
		String[] pmidList = new String[MAXPMIDS];
		BufferedReader br = new BufferedReader(new FileReader(listfile));
		InputStream fetchedStream = null;

		String buf = br.readLine();
		while (buf != null) {
			if (buf.length() != 0) {
				pmidList[lineCount++] = buf;
				if (lineCount >= MAXPMIDS) {
					// This overload sends pmidList.length IDs, which is correct only here because
					// the array is full (900) at this moment.
					fetchedStream = fetchStream(pmidList, GET_XML);
					medParser.extractPlainText(fetchedStream, outDir);
					lineCount = 0;
				}
			}
			buf = br.readLine();
		}

		// deal with the last batch
		if (lineCount > 0) {
			// The array still holds IDs from the previous batch past lineCount, so the count must
			// be given explicitly.
			fetchedStream = fetchStream(pmidList, 0, lineCount, GET_XML);
			medParser.extractPlainText(fetchedStream, outDir);
		}

		br.close();
	}


	/**
	 * Fetches PubMed records in XML format, extracts PMID, title, author, 
	 * abstract, and MeSH terms, and output as plain text in outDir,
	 * with multiple output directories if record exceeds limit.
	 * @param listfile a list of PMIDs, one ID per line
	 * @param outDir prefix of output directories to store the plain text files
	 * @param size maximum number of entries allowed in one output dir
	 */
	public void fetchPlain(File listfile, String outDir, int size)
	throws IOException, DocumentException, SAXException {

		int dCount = 1;
		int dSize = 0;
		String[] pmidList = new String[size];

		BufferedReader br = new BufferedReader(new FileReader(listfile));
	
		String buf = br.readLine();
		while (buf != null) {
			if (buf.length() != 0) {
				pmidList[dSize++] = buf;
				if (dSize >= size) {
					File out = new File(outDir + dCount++);
					fetchPlain(pmidList, dSize, out);
					dSize = 0;
				}
			}
			buf = br.readLine();
		}
		
		// deal with the last batch
		if (dSize > 0) {
			File out = new File(outDir + dCount);
			fetchPlain(pmidList, dSize, out);
		}

		br.close();
	}


	/**
	 * Fetches PubMed records in XML format, extracts PMID, title, author, 
	 * abstract, and MeSH terms, and output as plain text in outDir.
	 * If record exceeds limit of a single fetch request, it will be fetched
	 * piece by piece. 
	 * @param pmidList list of PMIDs, one ID per element in array
	 * @param offset offset of the first PMID in the list
	 * @param count number of PMIDs to be fetched from array
	 * @param outDir output directory to store the plain text files
	 */
	private void fetchPlain(String[] pmidList, int offset, int count, File outDir)
	throws IOException, DocumentException, SAXException {

		if (medParser == null) {
			medParser = new MedlineParser();
		}

		int totalFetched = offset;
		int listSize = offset + count;
		int nextBatch = Math.min(count, MAXPMIDS);

		// Each pass fetches at most MAXPMIDS IDs into the same directory. With count 2000, the
		// passes are 900, 900, then 200.
		do {
			InputStream fetchedStream = fetchStream(pmidList, totalFetched, nextBatch, GET_XML);
			medParser.extractPlainText(fetchedStream, outDir);
			totalFetched += nextBatch;
			nextBatch = Math.min(listSize - totalFetched, MAXPMIDS);
		} while (nextBatch > 0);
	}

	/**
	 * Fetches PubMed records in XML format, extracts PMID, title, author, 
	 * abstract, and MeSH terms, and output as plain text in outDir.
	 * If record exceeds limit of a single fetch request, it will be fetched
	 * piece by piece.
	 * @param pmidList list of PMIDs
	 * @param listSize number of PMIDs to be fetched from array
	 * @param outDir output directory to store the plain text files
	 */
	public void fetchPlain(String[] pmidList, int listSize, File outDir)
	throws IOException, DocumentException, SAXException {
		fetchPlain(pmidList, 0, listSize, outDir);
	}


	/**
	 * Fetches PubMed records in XML format, extracts PMID, title, author, 
	 * abstract, and MeSH terms, and output as plain text in outDir,
	 * with multiple output directories if record exceeds limit.
	 * @param pmidList list of PMIDs
	 * @param listSize number of PMIDs to be fetched from array
	 * @param outDir prefix of output directories to store the plain text files
	 * @param size maximum number of entries allowed in one output dir
	 */
	public void fetchPlain(String[] pmidList, int listSize, String outDir, int size)
	throws IOException, DocumentException, SAXException {

		int dCount = 1;
		int offset = 0;
		int nextSize = Math.min(size, listSize);

		while (nextSize > 0) {
			File out = new File(outDir + dCount++);
			fetchPlain(pmidList, offset, nextSize, out);
			offset += nextSize;
			nextSize = Math.min(size, listSize - offset);
		}
	}


	/**
	 * Fetches PubMed records in XML format for History setup in Limits, 
	 * extracts PMID, title, author, abstract, and MeSH terms, and output 
	 * as plain text in outDir.
	 * @param history values specified in a Limits object
	 * @param outDir output directory to store the plain text files
	 */
	public void fetchPlain(Limits history, File outDir)
	throws SAXException, DocumentException, IOException {
		if (medParser == null) {
			medParser = new MedlineParser();
		}
		history.setRetrieveMode(Limits.XML);
		history.setRetrieveType(Limits.CITATION);
		InputStream fetchedStream = fetchStream(history);
		medParser.extractPlainText(fetchedStream, outDir);
	}


	/**
	 * Fetches PubMed records in XML format for History setup in Limits, 
	 * extracts PMID, title, author, abstract, and MeSH terms, and output 
	 * as plain text in output dirs with name appended with index, while
	 * number of records in one output dir is limited by given size.
	 * @param history values specified in a Limits object
	 * @param outDir prefix of output dirs to store the plain text files
	 * @param size maximum number of entries in one output dir
	 */
	public void fetchPlain(Limits history, String outDir, int size)
	throws DocumentException, IOException, SAXException {
		if (medParser == null) {
			medParser = new MedlineParser();
		}
		history.setRetrieveMode(Limits.XML);
		history.setRetrieveType(Limits.CITATION);
		InputStream fetchedStream = fetchStream(history);
		medParser.extractPlainText(fetchedStream, outDir, size);
	}


	/**
	 * Fetches protein sequences for given list of GI, and store the FASTA 
	 * format result in an output file.  The fetching will be done in batch
	 * mode, and can be long for large number of GIs.
	 * @param gifile file contains list of GI, one entry per line
	 * @param outfile file to save query result in FASTA format
	 */
	public void fetchFasta(File gifile, File outfile)
	throws IOException {

		// FASTA batches are 500, independent of MAXPMIDS.
		int batchSize = 500;
		String[] gis = new String[batchSize];
		int giCount = 0;
		Writer writer = WriterOpener.open(outfile, false);
		BufferedReader br = new BufferedReader(new FileReader(gifile));

		String buf = br.readLine();
		while (buf != null) {
			if (buf.length() != 0) {
				gis[giCount++] = buf;
				if (giCount >= batchSize) {
					outputStream(fetchStream(gis, 0, giCount, GET_FASTA), writer);
					giCount = 0;
				}
			}
			buf = br.readLine();
		}
		// The reader is closed before the last batch; only the writer is still needed.
		br.close();
		if (giCount > 0) {
			outputStream(fetchStream(gis, 0, giCount, GET_FASTA), writer);
		}
		writer.close();
	}


	/**
	 * Merges the result of fetch for one batch of PMIDs into an output file
	 * with optional control of header and footer.  The PMIDs are specified
	 * by given array with offset and number of PMIDs to be fetched.
	 * @param pmids array of PMIDs
	 * @param offset index of the first PMID to be fetched
	 * @param count number of PMIDs to be taken in the array
	 * @param writer output goes to a file
	 * @param mode mark for header, footer, or body of the file. 
	 */
	private void mergeFetch(String[] pmids, int offset, int count, Writer writer, int mode)
	throws DocumentException, IOException {

		if (medParser == null) {
			try {
				medParser = new MedlineParser();
			} catch (SAXException e) {
				throw new DocumentException(e);
			}
		}
	
		// Only the first batch reads and writes the XML header and the opening root tag. Later
		// batches open the parser with false and add only their record units. The FOOTER batch
		// then closes the root with the root name the parser holds.
		if (mode == HEADER) {
			// Auto-adjust mode is set on the shared parser and stays set for later calls.
			medParser.setAutoAdjustMode(true);
			medParser.open(fetchStream(pmids, offset, count, GET_XML), true);
			writer.write(medParser.getHeader() + "\n");
			writer.write("<" + medParser.getRootName() + ">" + "\n");
		} else {
			medParser.open(fetchStream(pmids, offset, count, GET_XML), false);
		}

		while (medParser.nextUnit(false)) {
			medParser.copyUnit(writer);
		}
		
		if (mode == FOOTER) {
			writer.write("</" + medParser.getRootName() + ">" + "\n");
		}
	}


	/**
	 * Fetches records of a list of PMIDs in an InputStream by using 
	 * Limits parameters.
	 * @param pmids list of PMIDs, one ID per element in array
	 * @param limits  Entrez parameters
	 * @return an InputStream to obtain the requested records
	 * @throws IOException
	 */
	public InputStream fetchStream(String[] pmids, Limits limits)
	throws IOException {
		return fetchStream(pmids, 0, pmids.length, limits);
	}

	/**
	 * Fetches records of a list of PMIDs in an InputStream with default
	 * Limits parameters.
	 * @param pmids list of PMIDs, one ID per element in array
	 * @return an InputStream to obtain the requested records
	 * @throws IOException
	 */
	public InputStream fetchStream(String[] pmids)
	throws IOException {
		return fetchStream(pmids, 0, pmids.length, GET_XML);
	}


	/**
	 * Fetches records of a list of PMIDs in an InputStream with default
	 * Limits parameters.
	 * @param pmids list of PMIDs
	 * @param offset starting offset of PMIDs in the array
	 * @param count number of PMIDs to be fetched from array
	 * @return an InputStream to obtain the requested records
	 * @throws IOException
	 */
	public InputStream fetchStream(String[] pmids, int offset, int count)
	throws IOException {
		return fetchStream(pmids, offset, count, GET_XML);
	}


	/**
	 * Fetches records of a list of PMIDs in an InputStream by using network.
	 * @param pmids list of PMIDs
	 * @param offset starting offset of PMIDs in the array
	 * @param count number of PMIDs to be fetched from array
	 * @param limits Entrez parameters
	 * @return an InputStream to obtain the requested records
	 * @throws IOException
	 */
	public InputStream fetchStream(String[] pmids, int offset, int count, Limits limits)
	throws IOException {

		// Over-long requests return null instead of throwing, so callers must keep each batch at
		// 900 or fewer.
		if (count > MAXPMIDS) {
			System.err.println("Too much for one fetch. Please break down the list to <= 900");
			return null;
		}

		StringBuffer query = new StringBuffer(baseUrl);

		// retrieve particular ID. If not specified, use the last Entrez query
		if ((pmids != null) && (pmids.length > 0)) {
			query.append("&id=");
			int remain = pmids.length - offset;
			// The count is trimmed to the elements that exist past offset, so a count larger than
			// the array reads no further than its end.
			if (remain < count) {
				count = remain;
			}
			int n = offset + count;
			for (int i = offset; i < n; i++) {
				query.append(pmids[i]).append(",");
			}
			// This removes the trailing comma left by the loop.
			query.deleteCharAt(query.length() - 1);
		}

		if (limits != null) {
			query.append(limits.toString());
		}

		if (verbose) {
			System.out.println("URL length: " + query.length());
		}

		URL queryURL = null;
		try {
			queryURL = new URL(query.toString());
		}
		catch (MalformedURLException e) {
			System.err.println("Bad query URL: " + query.toString());
			return null;
		}
		return fetchStream(queryURL);
	}

	/**
	 * Fetches records by limiting with given Limits parameter.
	 * @param limits Entrez parameters
	 * @return an InputStream to obtain the requested records
	 * @throws IOException
	 */
	public InputStream fetchStream(Limits limits)
	throws IOException {

		String query = baseUrl + limits.toString();

		URL queryURL = null;
		try {
			queryURL = new URL(query);
		}
		catch (MalformedURLException e) {
			System.err.println("Bad query URL: " + query.toString());
			return null;
		}
		return fetchStream(queryURL);
	}

	private InputStream fetchStream(URL queryURL) throws IOException {

		InputStream stream = null;

		// wait for the shared timer so queries are spaced out
		synchronized (timer) {
			timer.waitForMyTurn();
			// The time is taken before the connection opens, so the gap the timer enforces runs
			// from when each request was sent.
			long sendQueryTime = System.currentTimeMillis();
	
			if (verbose) {
				System.out.println("Fetching URL: " + queryURL);
			}
			stream = queryURL.openStream();
			// The last query time is recorded only when a stream came back.
			if (stream != null) {
				timer.setLastQueryTime(sendQueryTime);
			}
		}
		return stream;
	}


	/**
	 * Reads data from an InputStream, and outputs to a Writer.
	 * @param stream the InputStream pointing to data
	 * @param writer the Writer to receive the data
	 * @see fetchXml, fetchFasta
	 */
	public void outputStream(InputStream stream, Writer writer) throws IOException {
		// The service sends UTF-8.
		Reader reader = new InputStreamReader(stream, "UTF-8");
		// The one char buffer of this instance is reused for every copy, so concurrent calls on
		// the same fetcher would share it.
		fetchBuffer.clear();
		char[] array = fetchBuffer.array();
		int charRead = 0;

		while (charRead >= 0) {
			// read returns -1 at end of stream, which ends the loop; 0 is possible and writes
			// nothing.
			charRead = reader.read(array);
			if (charRead > 0) {
				writer.write(array, 0, charRead);
			}
		}
		// The input stream is closed here, but the writer stays open for more batches.
		stream.close();
		stream = null;
	}
	
	
	// a subclass of CmdLineParser for jargs.gnu
	private static class PmfCmdLineParser extends CmdLineParser {

		public static final CmdLineParser.Option VERBOSE = new CmdLineParser.Option.BooleanOption('v', "verbose");
		public static final CmdLineParser.Option TERM = new CmdLineParser.Option.BooleanOption('r', "term");
		public static final CmdLineParser.Option MODE = new CmdLineParser.Option.IntegerOption('m', "mode");
		public static final CmdLineParser.Option INFILE = new CmdLineParser.Option.StringOption('i', "infile");
		public static final CmdLineParser.Option OUTFILE = new CmdLineParser.Option.StringOption('o', "outfile");
		public static final CmdLineParser.Option TOOL = new CmdLineParser.Option.StringOption('t', "tool");
		public static final CmdLineParser.Option EMAIL = new CmdLineParser.Option.StringOption('e', "email");

		public PmfCmdLineParser() {
			super();
			addOption(VERBOSE);
			addOption(TERM);
			addOption(MODE);
			addOption(INFILE);
			addOption(OUTFILE);
			addOption(TOOL);
			addOption(EMAIL);
		}
	}

	private static void printUsage() {
		System.err.println("usage: PubMedFetcher [-options] pmids or terms\n" +
							"available options:\n" +
							"  -v,--verbose           Show more information\n" +
							"  -r,--term              Treat arguments as terms\n" +
							"  -i,--infile file_name  Read arguments from a file\n" +
							"  -o,--outfile file_name Write output to a file\n" +
							"  -m,--mode integer      0=xml, 1=html(default), 2=txt, 3=asn\n" +
							"  -t,--tool tool_name\n" +
							"  -e,--email email_address]"
		);
	}


  	/**
  	 * Command line entry point
  	 * 
  	 * @param args PubMedFetcher [options] pmid/terms
  	 */
	public static void main(String[] args) {
	
		if (args.length == 0) {
			printUsage();
			return;
		}
		
		PmfCmdLineParser cp = new PmfCmdLineParser();
		try {
			// A parse error prints usage and exits with status 2.
			cp.parse(args);
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			printUsage();
			System.exit(2);
		}

		String tool = (String)cp.getOptionValue(PmfCmdLineParser.TOOL);
		String email = (String)cp.getOptionValue(PmfCmdLineParser.EMAIL);

		try {
			PubMedTimer pmt = PubMedTimer.getInstance();
			PubMedFetcher pmf = new PubMedFetcher(tool, email);
			PubMedQuerier pmq = new PubMedQuerier(tool, email);

			Boolean vb = (Boolean)cp.getOptionValue(PmfCmdLineParser.VERBOSE);
			// The verbose flag turns on logging for the fetcher, the querier and the shared timer
			// together.
			if (vb != null) {
				pmf.setVerbose(true);
				pmq.setVerbose(true);
				pmt.setVerbose(true);
			}

			Limits limits = new Limits();
			Boolean term = (Boolean)cp.getOptionValue(PmfCmdLineParser.TERM);
			// With -r the arguments become a search term, and the fetch uses the search history
			// instead of IDs.
			if (term != null) {
				limits.setUseHistory(true);
			}

			Integer mode = (Integer)cp.getOptionValue(PmfCmdLineParser.MODE);
			if (mode != null) {
				limits.setRetrieveMode(mode);
			}
		
			String infile = (String)cp.getOptionValue(PmfCmdLineParser.INFILE);
			String outfile = (String)cp.getOptionValue(PmfCmdLineParser.OUTFILE);
			Writer writer = null;
			if (outfile != null) {
				writer = new PrintWriter(new FileWriter(outfile));
			} else {
				writer = new OutputStreamWriter(System.out);
			}

			String[] pmids = null;
			if (infile != null) {
				pmids = getPmidFromFile(infile);
				// All IDs from the file go into one request, so the 900 limit of fetchStream
				// applies.
				pmf.outputStream(pmf.fetchStream(pmids, limits), writer);
			} else {
				if (term != null) {
					String[] otherArgs = cp.getRemainingArgs();
					if ((otherArgs != null) && (otherArgs.length != 0)) {
						StringBuffer sb = new StringBuffer();
						int n = otherArgs.length;
						for (int i = 0; i < n; i++) {
							// The words are joined with single spaces, and the trailing one is
							// removed below.
							sb.append(otherArgs[i]).append(" ");
						}
						sb.deleteCharAt(sb.length() - 1);
						// The query records its result in limits, and the fetch that follows sends
						// no IDs, so that result is what is retrieved.
						pmq.sendQuery(sb.toString(), limits);
						pmf.outputStream(pmf.fetchStream(limits), writer);
					}
				} else {
					pmids = cp.getRemainingArgs();
					pmf.outputStream(pmf.fetchStream(pmids, limits), writer);
				}
			}
			// The writer is flushed but not closed; when it wraps System.out, closing it would
			// also close standard output.
			writer.flush();
		}
		catch (Exception e) {
			// Only the exception message is printed; the process then ends with status 1.
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
