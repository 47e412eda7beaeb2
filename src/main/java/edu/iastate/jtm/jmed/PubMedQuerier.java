/*
 * Sends search terms to the NCBI E-utilities esearch service, parses the XML reply and pages
 * through the Id list it returns. sendQuery builds the URL with getQueryString, reads it while
 * holding the shared PubMedTimer, records the hit count and resets the paging state. retrieveBatch
 * and the retrieveAll methods then copy Ids out, calling repeatQuery for each later page. The
 * fields result, hits, totalRetrieved, pmidRetrieved and queryBuffer carry state between these
 * calls, so sendQuery must run before any retrieval, and a new query ends the paging of the
 * previous one. main wraps this in a command line that prints the hit count and/or the Id list.
 */
package edu.iastate.jtm.jmed;

import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 *  Utility class for sending queries to PubMed database, fetching search hits
 * and searching query detailed information.
 *
 */
public class PubMedQuerier {

	/**
	 * sendQuery returns NOT_FOUND when the reply holds an error list or an unfound quoted phrase,
	 * and QUERY_FAIL for a bad URL, a read or parse exception, or a reply without Count; being
	 * zero or negative, these codes never look like a positive hit count.
	 */
	public static final int NOT_FOUND = 0;
	public static final int QUERY_FAIL = -2;
	public static final int CONNECT_FAIL = -3;
	/**
	 * Default size of every page after the first, and the cap on the buffer the file-writing
	 * retrieveAll methods allocate.
	 */
	public static final int FETCH_LIMIT = 10000;
	/**
	 * While firstSize equals this value, the first query carries no retmax parameter at all.
	 */
	public static final int FIRST_DEFAULT = 20;

	private boolean verbose = false;
	private boolean outputOriginal = false;
	private boolean quotedQuery = false;
	/**
	 * Set once the Ids of the current result have been copied out, telling retrieveBatch to fetch
	 * a new page first; sendQuery and repeatQuery clear it for each new reply.
	 */
	private boolean pmidRetrieved = false;
	private boolean ignoreError = false;
	private boolean ignoreWarning = false;

	/**
	 * Ids copied out since the last sendQuery; compared with hits to decide whether pages remain,
	 * and used as the retstart of the next page.
	 */
	private int totalRetrieved;
	private SAXReader reader;
	private XMLWriter writer;
	/**
	 * Last parsed reply; the getters and retrieveBatch read it, so each query replaces what they
	 * see.
	 */
	private Document result;
	private int hits;
	private int batchSize = FETCH_LIMIT;
	private int firstSize = FIRST_DEFAULT;
	/**
	 * Reused across queries; its first baseUrl.length() characters always hold baseUrl, and
	 * getQueryString truncates back to that prefix.
	 */
	private StringBuffer queryBuffer;
	/**
	 * Shared instance; every network read synchronizes on it, so reads are serialized across all
	 * querier objects.
	 */
	private PubMedTimer timer;

	private String baseUrl;
	private boolean notIndexed;
	private boolean hasAbstract;

	/**
	 * Setting org.xml.sax.driver makes XMLReaderFactory create the Piccolo parser; the property is
	 * JVM-wide, so it also affects later factory calls elsewhere. db indexes Entrez.databases to
	 * pick the database named in the URL.
	 */
	public PubMedQuerier(int db) throws UnsupportedEncodingException, SAXException {
		timer = PubMedTimer.getInstance();

		System.setProperty("org.xml.sax.driver", "com.bluecast.xml.Piccolo");
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		reader = new SAXReader(xmlReader);

		// Used only to echo raw replies to stdout when outputOriginal is set.
		writer = new XMLWriter(System.out);
		baseUrl = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=" + Entrez.databases[db];
	}

	public PubMedQuerier() throws SAXException, UnsupportedEncodingException {
		this(Entrez.PUBMED);
	}

	/**
	 * Uses the caller's parser, leaving the SAX driver property untouched.
	 */
	public PubMedQuerier(SAXReader xmlParser, int db) throws UnsupportedEncodingException {
		timer = PubMedTimer.getInstance();

		reader = xmlParser;
		writer = new XMLWriter(System.out);
		baseUrl = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?db=" + Entrez.databases[db];
	}

	public PubMedQuerier(SAXReader xmlParser) throws UnsupportedEncodingException {
		this(xmlParser, Entrez.PUBMED);
	}

	/**
	 * tool and email are appended to baseUrl once; since queryBuffer keeps the baseUrl prefix,
	 * every later query carries them.
	 */
	public PubMedQuerier(int db, String tool, String email)
			throws UnsupportedEncodingException,
				SAXException {
		this(db);
		if (tool != null && tool.length() > 0)
			baseUrl += "&tool=" + tool;
		if (email != null && email.length() > 0)
			baseUrl += "&email=" + email;
	}
	
	public PubMedQuerier(String tool, String email)
			throws UnsupportedEncodingException,
				SAXException {
		this(Entrez.PUBMED, tool, email);
	}

	public void setVerbose(boolean v) {
		verbose = v;
	}

	public void setQuotedQuery(boolean q) {
		quotedQuery = q;
	}

	public void setOutputOriginal(boolean o) {
		outputOriginal = o;
	}

	public void setIgnoreError(boolean ie) {
		ignoreError = ie;
	}

	public void setIgnoreWarning(boolean iw) {
		ignoreWarning = iw;
	}

	public void setBatchSize(int bs) {
		batchSize = bs;
	}

	public void setFirstSize(int fs) {
		firstSize = fs;
	}

	public void setHasAbstract(boolean ha) {
		hasAbstract = ha;
	}

	/**
	 * Example: "heart attack" becomes "heart attack" in quotes with %20 when quotedQuery is set,
	 * otherwise heart+attack; with hasAbstract it gains +AND+hasabstract[text]. asis skips all of
	 * this rewriting and sends the term unchanged.
	 */
	private String getQueryString(String queryTerm, Limits limits, boolean asis) {
		if (queryBuffer == null)
			queryBuffer = new StringBuffer(baseUrl);
		else
			queryBuffer.delete(baseUrl.length(), queryBuffer.length());

		if (!asis) {
			if (quotedQuery) {
				queryTerm = "\"" + queryTerm.replaceAll(" ", "%20") + "\"";
			}
			else {
				queryTerm = queryTerm.replaceAll(" ", "+");
			}
			queryTerm = queryTerm.replaceAll("<|>", "");
			if (hasAbstract)
				queryTerm += "+AND+hasabstract[text]";				
		}
		queryBuffer.append("&term=").append(queryTerm);
		if (limits != null) {
			queryBuffer.append(limits.toString());
		}
		// A nondefault firstSize becomes the retmax of this first query only; later pages use
		// batchSize through repeatQuery.
		if (firstSize != PubMedQuerier.FIRST_DEFAULT)
			queryBuffer.append("&retmax=").append(firstSize);
		if (verbose)
			System.out.println(queryBuffer.toString());
		return queryBuffer.toString();
	}

	/**
	 * Joins the first count terms with +op+, repeating each term once per field suffix. Example:
	 * terms {"a b","c"}, op OR, fields {"[ti]","[ab]"}, quote false gives
	 * a+b[ti]+OR+a+b[ab]+OR+c[ti]+OR+c[ab]. A null fields array means each term appears once with
	 * no suffix. quotedQuery stays set to quote after return.
	 */
	public String combineTerms(String[] terms, int count, String op, String[] fields, boolean quote, boolean exclude0) {
		StringBuffer termBuffer = new StringBuffer();
		int oldFirstSize = firstSize;
		// The probe queries made for exclude0 go out without retmax; the caller's firstSize is
		// restored at the end.
		firstSize = FIRST_DEFAULT;
		boolean first = true;
		setQuotedQuery(quote);
		if (fields == null)
			fields = new String[]{""};
		for (int i = 0; i < count; i++) {
			// With exclude0 each term is first sent as its own query and kept only with a positive
			// count, so NOT_FOUND and QUERY_FAIL terms are dropped; each probe replaces result,
			// hits and the paging state.
			if (!exclude0 || sendQuery(terms[i]) > 0)
				for (int j = 0; j < fields.length; j++) {
					if (first)
						first = false;
					else
						termBuffer.append('+').append(op).append('+');
					if (quote) {
						termBuffer.append('"');
						termBuffer.append(terms[i].replaceAll(" ", "%20"));
						termBuffer.append('"');
					}
					else
						termBuffer.append(terms[i].replaceAll(" ", "+"));
					termBuffer.append(fields[j]);
				}
		}
		firstSize = oldFirstSize;
		return termBuffer.toString();
	}

	/**
	 * Same joining as the array form, over every element of the list; elements are cast to String.
	 */
	public String combineTerms(List terms, String op, String[] fields, boolean quote, boolean exclude0) {
		StringBuffer termBuffer = new StringBuffer();
		int oldFirstSize = firstSize;
		firstSize = FIRST_DEFAULT;		
		boolean first = true;
		setQuotedQuery(quote);
		if (fields == null)
			fields = new String[]{""};
		int count = terms.size();
		for (int i = 0; i < count; i++) {
			if (!exclude0 || sendQuery((String) terms.get(i)) > 0)
				for (int j = 0; j < fields.length; j++) {
					if (first)
						first = false;
					else
						termBuffer.append('+').append(op).append('+');
					if (quote) {
						termBuffer.append('"');
						termBuffer.append(((String) terms.get(i)).replaceAll(" ", "%20"));
						termBuffer.append('"');
					}
					else
						termBuffer.append(((String) terms.get(i)).replaceAll(" ", "+"));
					termBuffer.append(fields[j]);
				}
		}
		firstSize = oldFirstSize;
		return termBuffer.toString();
	}

	/**
	 * Example: pre "a+OR+b", suf "c d", op AND, quote false gives (a+OR+b)+AND+c+d; pre is wrapped
	 * in parentheses untouched.
	 */
	public String appendTerm(String pre, String suf, String op, boolean quote) {
		StringBuffer termBuffer = new StringBuffer();
		termBuffer.append('(').append(pre).append(')');
		termBuffer.append('+').append(op).append('+');

		if (quote) {
			termBuffer.append('"');
			termBuffer.append(suf.replaceAll(" ", "%20"));
			termBuffer.append('"');
		}
		else
			termBuffer.append(suf.replaceAll(" ", "+"));
		return termBuffer.toString();
	}

	public int sendQuery(String queryTerm, Limits limits) {
		return sendQuery(queryTerm, limits, false);
	}

	/**
	 * Returns the server's Count, or NOT_FOUND or QUERY_FAIL; hits always holds the value left for
	 * getHits and hasMorePmids, zero on every non-count path.
	 */
	public int sendQuery(String queryTerm, Limits limits, boolean asis) {
		String query = getQueryString(queryTerm, limits, asis);
		URL queryURL = null;

		try {
			queryURL = new URL(query);
		}
		catch(MalformedURLException e) {
			e.printStackTrace();
			hits = 0;
			return QUERY_FAIL;
		}

		// waitForMyTurn runs inside the lock, so the wait and the read happen as one step; the
		// last-query time is recorded only when a document was parsed.
		synchronized(timer) {
			timer.waitForMyTurn();
			try {
				long sendQueryTime = System.currentTimeMillis();
				if (verbose)
					System.out.println("Send query: " + queryTerm);
				result = reader.read(queryURL);
				// A fresh reply's Ids have not been copied out yet, so the next retrieveBatch
				// reads them without refetching.
				pmidRetrieved = false;
				totalRetrieved = 0;	// reset to 0 for future batch
				if (outputOriginal) {
					writer.write(result);
					writer.flush();
				}
				if (result != null) {
					timer.setLastQueryTime(sendQueryTime);
					if (limits != null && limits.historyUsed())
						updateHistory(limits);
				}
			}
			catch (Exception e) {
				if (verbose) {
					System.err.println("PubMedQuerier error in querying PubMed: " + queryTerm);
					System.err.println(e.getMessage());
					e.printStackTrace();
				}
				hits = 0;
				return QUERY_FAIL;
			}
		}

		Node notFound = null;
		// The ErrorList check is skipped when ignoreError is set, and the quoted-phrase warning
		// when ignoreWarning is set; either match marks the term as not indexed.
		if (!ignoreError) notFound = result.selectSingleNode("//ErrorList");
		if (notFound == null && !ignoreWarning) notFound = result.selectSingleNode("//WarningList/QuotedPhraseNotFound");
		if (notFound != null) {
			if (verbose)
				System.out.println("\"" + queryTerm + "\" not found.");
			hits = 0;
			notIndexed = true;
			return NOT_FOUND;
		}
		notIndexed = false;

		// Example: a reply with Count 152 sets hits to 152 and returns it.
		Node count = result.selectSingleNode("/eSearchResult/Count");
		if (count != null) {
			hits = Integer.parseInt(count.getText());
			if (verbose)
				System.out.println("\"" + queryTerm + "\" " + hits + " hits.");
			return hits;
		}
		else {
			if (verbose)
				System.out.println("Query \"" + queryTerm + "\" failed in " + (limits == null ? "all" : limits.getField()));
			hits = 0;
			return QUERY_FAIL;
		}
	}

	public int sendQuery(String queryTerm) {
		return sendQuery(queryTerm, null);
	}

	public int sendQuery(String queryTerm, boolean asis) {
		return sendQuery(queryTerm, null, asis);
	}

	/**
	 * These matchers keep state between calls and are reset on each use in repeatQuery.
	 */
	private Matcher startMatcher = Pattern.compile("&retstart=(\\d+)").matcher("");
	private Matcher countMatcher = Pattern.compile("&retmax=(\\d+)").matcher("");

	/**
	 * Works on a copy of queryBuffer, so each page starts from the original query. Example: a
	 * buffer ending &term=x&retmax=500 with start 500 and count 10000 becomes
	 * &term=x&retmax=10000&retstart=500. totalRetrieved is left alone, so the page count
	 * continues; exceptions reach the caller.
	 */
	private void repeatQuery(int start, int count)
			throws DocumentException, IOException {
		String query = null;
		startMatcher.reset(queryBuffer);
		if (startMatcher.find())
			query = startMatcher.replaceFirst("&retstart=" + start);
		else
			query = queryBuffer.toString() + "&retstart=" + start;

		countMatcher.reset(query);
		if (countMatcher.find())
			query = countMatcher.replaceFirst("&retmax=" + count);
		else
			query = query + "&retmax=" + count;

		URL queryURL = new URL(query);

		synchronized(timer) {
			timer.waitForMyTurn();
			long sendQueryTime = System.currentTimeMillis();
			if (verbose)
				System.out.println("Repeat query: " + query);
			result = reader.read(queryURL);
			pmidRetrieved = false;
			if (outputOriginal) {
				writer.write(result);
				writer.flush();
			}
			if (result != null)
				timer.setLastQueryTime(sendQueryTime);
		}
	}

	public int getHits() {
		return hits;
	}

	public Element getTranslationStack() {
		return (Element) result.selectSingleNode("//TranslationStack");
	}

	public Element getTranslationSet() {
		return (Element) result.selectSingleNode("//TranslationSet");
	}

	public Element getErrorList() {
		return (Element) result.selectSingleNode("//ErrorList");
	}

	public boolean isIndexed() {
		return !notIndexed;
	}

	/**
	 * Stays false after any failed query, because hits is zero then.
	 */
	public boolean hasMorePmids() {
		if (totalRetrieved < hits)
			return true;
		else
			return false;
	}

	/**
	 * The first call returns the Ids already in the reply from sendQuery; later calls fetch the
	 * page starting at totalRetrieved, and null means every hit was copied. The inner call does
	 * not refetch, because repeatQuery has just cleared pmidRetrieved.
	 */
	public String[] retrieveBatch() throws DocumentException, IOException {
		if (pmidRetrieved) {
			if (totalRetrieved >= hits)
				return null;
			repeatQuery(totalRetrieved, batchSize);
		}

		List ids = result.selectNodes("/eSearchResult/IdList/Id");
		int thisRetrieved = ids.size();
		String[] pmids = new String[thisRetrieved];
		retrieveBatch(pmids, 0); // assign ids
		return pmids;
	}

	/**
	* Retrieve a batch hits from the query result and append them to a pre-allocated array.
	* @param pmids the container of returned hits
	* @param offset the starting position of <code>pmids</code> array
	* @return number of hits retrieved for this batch
	*/
	public int retrieveBatch(String[] pmids, int offset)
			throws DocumentException, IOException {
		// pmids must have room from offset for a whole page, up to firstSize or batchSize Ids.
		if (pmidRetrieved) {
			if (totalRetrieved >= hits)
				return 0;
			repeatQuery(totalRetrieved, batchSize);
		}

		List ids = result.selectNodes("/eSearchResult/IdList/Id");
		int thisRetrieved = ids.size();
		if (verbose)
			System.out.println(" Retrieved " + thisRetrieved);
		for (int i = 0; i < thisRetrieved; i++, offset++)
			pmids[offset] = ((Node) ids.get(i)).getText();

		// Counting here, not in repeatQuery, keeps the next retstart equal to the Ids already
		// handed out.
		totalRetrieved += thisRetrieved;
		pmidRetrieved = true;
		return thisRetrieved;
	}

	/**
	 * Same paging as the array form, but appends to the list, so no sizing is needed.
	 */
	public int retrieveBatch(List pmids) throws DocumentException, IOException {
		if (pmidRetrieved) {
			if (totalRetrieved >= hits)
				return 0;
			repeatQuery(totalRetrieved, batchSize);
		}

		List ids = result.selectNodes("/eSearchResult/IdList/Id");
		int thisRetrieved = ids.size();
		if (verbose)
			System.out.println(" Retrieved " + thisRetrieved);
		for (int i = 0; i < thisRetrieved; i++)
			pmids.add(((Node) ids.get(i)).getText());		
		
		totalRetrieved += thisRetrieved;
		pmidRetrieved = true;
		return thisRetrieved;
	}

	/**
	 * The offset is totalRetrieved, so each Id lands at its index in the full result and pmids
	 * needs room for all hits.
	 */
	public void retrieveAll(String[] pmids) throws DocumentException, IOException {
		while (hasMorePmids()) {
			// A page with no IDs (an error document) ends the paging.
			if (retrieveBatch(pmids, totalRetrieved) == 0)
				break;
		}
	}
	
	public void retrieveAll(List pmids) throws DocumentException, IOException {
		while (hasMorePmids()) {
			if (retrieveBatch(pmids) == 0)
				break;
		}
	}
	

	/**
	 * The buffer holds the smaller of hits and FETCH_LIMIT and is refilled from index 0 for each
	 * page; one Id is written per line. With zero hits nothing is read and the file is left empty.
	 */
	public void retrieveAll(File output) throws DocumentException, IOException {
		PrintWriter pwriter = new PrintWriter(new FileWriter(output));
		String[] tempBuf = null;
		if (hits > FETCH_LIMIT)
			tempBuf = new String[FETCH_LIMIT];
		else
			tempBuf = new String[hits];

		while (hasMorePmids()) {
			int retrieved = retrieveBatch(tempBuf, 0); // assign ids
			if (retrieved == 0)
				break;
			for (int i = 0; i < retrieved; i++)
				pwriter.println(tempBuf[i]);
		}

		pwriter.close();
	}

	/**
	 * Writes prefix1.pid, prefix2.pid and so on, size Ids each, the last one the rest. With size 3
	 * and 5 Ids, file 1 holds 3 and file 2 holds 2.
	 */
	public void retrieveAll(String prefix, int size) throws DocumentException, IOException {
		// The first file is created even with no hits. fSize counts Ids written to the open file;
		// when the post-increment check finds it full, the file is swapped and fSize becomes 1,
		// counting the Id about to be written.
		int fCount = 1, fSize = 0;
		PrintWriter pwriter = new PrintWriter(new FileWriter(prefix + fCount + ".pid"));
		String[] tempBuf = null;
		if (hits > FETCH_LIMIT)
			tempBuf = new String[FETCH_LIMIT];
		else
			tempBuf = new String[hits];

		while (hasMorePmids()) {
			int retrieved = retrieveBatch(tempBuf, 0); // assign ids
			if (retrieved == 0)
				break;
			for (int i = 0; i < retrieved; i++) {
				if (fSize++ >= size) {
					pwriter.close();
					fCount++;
					pwriter = new PrintWriter(new FileWriter(prefix + fCount + ".pid"));
					fSize = 1;
				}
				pwriter.println(tempBuf[i]);
			}
		}

		pwriter.close();
	}

	/**
	 * Copies WebEnv and QueryKey into limits when the reply has them; a missing element leaves the
	 * earlier value in place.
	 */
	private void updateHistory(Limits limits) {
		Node webEnv = result.selectSingleNode("/eSearchResult/WebEnv");
		if (webEnv != null)
			limits.setWebEnv(webEnv.getText());

		Node queryKey = result.selectSingleNode("/eSearchResult/QueryKey");
		if (queryKey != null)
			limits.setQueryKey(queryKey.getText());
	}

	/**
	 * Boolean options give a non-null value only when present on the command line, which is how
	 * main tests them.
	 */
	private static class PmqCmdLineParser extends CmdLineParser {
		public static final Option VERBOSE = new CmdLineParser.Option.BooleanOption('v', "verbose");
		public static final Option QUOTED = new CmdLineParser.Option.BooleanOption('q', "quoted");
		public static final Option COUNT = new CmdLineParser.Option.BooleanOption('c', "count");
		public static final Option LIST = new CmdLineParser.Option.BooleanOption('l', "list");
		public static final Option OUTPUT = new CmdLineParser.Option.StringOption('o', "output");
		public static final Option TOOL = new CmdLineParser.Option.StringOption('t', "tool");
		public static final Option EMAIL = new CmdLineParser.Option.StringOption('e', "email");

		public PmqCmdLineParser() {
			addOption(VERBOSE);
			addOption(QUOTED);
			addOption(COUNT);
			addOption(LIST);
			addOption(OUTPUT);
			addOption(TOOL);
			addOption(EMAIL);
		}
	}

	private static void printUsage() {
		System.err.println("usage: PubMedQuerier [options] any query terms\n" +
				           " available options:\n" +
				           " -v,--verbose      Display more information.\n" +
				           " -q,--quoted       Send query in quoted mode.\n" +
				           " -c,--count        Return hit count.\n" +
				           " -l,--list         Return PMID list.\n" +
				           " -o,--output file  Output destination (def=stdio).\n" +
				           " -t,--tool xxx     For PubMed stats.\n" +
				           " -e,--email xxx    For PubMed stats.");
	}

	/**
	 * All remaining arguments are joined with single spaces into one query; -t and -e go into the
	 * URL, and the count printed may be a negative failure code.
	 */
	public static void main(String[] args)
			throws SAXException,
				DocumentException,
				IOException {

		if (args.length == 0) {
			printUsage();
			return;
		}

		PmqCmdLineParser cp = new PmqCmdLineParser();
		try {
			cp.parse(args);
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			printUsage();
			System.exit(2);
		}

		String tool = (String) cp.getOptionValue(PmqCmdLineParser.TOOL);
		String email = (String) cp.getOptionValue(PmqCmdLineParser.EMAIL);
		PubMedQuerier pq = new PubMedQuerier(tool, email);
		Boolean vb = (Boolean) cp.getOptionValue(PmqCmdLineParser.VERBOSE);
		if (vb != null) pq.setVerbose(true);
		Boolean qt = (Boolean) cp.getOptionValue(PmqCmdLineParser.QUOTED);
		if (qt != null) pq.setQuotedQuery(true);
		Boolean count = (Boolean) cp.getOptionValue(PmqCmdLineParser.COUNT);
		Boolean list = (Boolean) cp.getOptionValue(PmqCmdLineParser.LIST);
		if (count == null && list == null) count = true; // default only for count

		String[] otherArgs = cp.getRemainingArgs();
		// Options without any query words end the run without sending anything.
		if (otherArgs == null || otherArgs.length == 0) return;
		StringBuffer sb = new StringBuffer();
		for (int i = 0, n = otherArgs.length; i < n; i++)
			sb.append(otherArgs[i]).append(" ");
		// Removes the space appended after the last word.
		sb.deleteCharAt(sb.length() - 1);

		String query = sb.toString();
		int hits = pq.sendQuery(query);

		if (count != null)
			System.out.println("Total # of hits: " + hits);

		if (list != null) {
			String output = (String) cp.getOptionValue(PmqCmdLineParser.OUTPUT);
			// The -o value is used as the output file path for the Id list; without it the list
			// goes to stdout.
			if (output != null) {
				pq.retrieveAll(new File(output));
			} else {
				List ids = new ArrayList();
				pq.retrieveAll(ids);
				for (int i = 0; i < ids.size(); i++)
					System.out.println(ids.get(i));
			}
		}
	}
}
