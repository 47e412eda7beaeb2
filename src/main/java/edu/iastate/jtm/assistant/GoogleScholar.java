package edu.iastate.jtm.assistant;

import com.Ostermiller.util.Browser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.CharBuffer;

/**
 * method to query Google Scholar, manage the attributes, and
 * embed search terms into query<br>
 * Send query directly will not land on the right page,
 * but the accurate HTML content is available
 */
public class GoogleScholar {

	/** search criteria, "with all the words" */
	public static final int ALL_WORDS = 0;
	/** search criteria, "with the exact phrase" */
	public static final int EXACT_PHRASE = 3;
	/** search criteria, "with at least one of the words" */
	public static final int AT_LEAST_ONE = 4;
	/** search criteria, "without the words" */
	public static final int WITHOUT = 5;
	/** search criteria, "author(s)" */
	public static final int AUTHOR = 7;
	/** search criteria, "publication(s)" */
	public static final int PUBLICATION = 8;
	/** search criteria, "from" */
	public static final int YEAR_FROM = 9;
	/** search criteria, "to" */
	public static final int YEAR_TO = 10;
	
	// the following parameters are not set by users
	private static final int HITS = 1;
	/**
	 * Each constant is an index into attributes and values; public and private ones together cover
	 * 0 to 11, and index 12 ("lr=") has no constant and keeps its default.
	 */
	private static final int ACTION = 2;
	private static final int WHERE = 6;
	private static final int LANGUAGE = 11;
	
	private static final int QUERY_SIZE = 1000;
	private static final int INPUT_SIZE = 5000;
	private CharBuffer queryBuffer = CharBuffer.allocate(QUERY_SIZE);
	private CharBuffer inputBuffer = CharBuffer.allocate(INPUT_SIZE);
	/**
	 * This array backs inputBuffer, so reading into it fills inputBuffer without copying.
	 */
	private char [] readBuffer = inputBuffer.array();
	private boolean verbose;
	
	private static final String advBase = "http://scholar.google.com/scholar?as_epq=";
	private static final String quickBase = "http://scholar.google.com/scholar?q=";
	/**
	 * google scholar host name
	 */
	private static final String host = "scholar.google.com";
	/**
	 * port 80
	 */
	private static final int port = 80;
	private static final String page ="/scholar";
	private static final String startPage = "/advanced_scholar_search";
	private static final String version="PubMedBrowser/1.0alpha";

	private String template;
	
	private static final String[] attributes = new String[]{
		"as_q=", "num=", "btnG=", "as_epq=", "as_oq=", "as_eq=",
		"as_occt=", "as_sauthors=", "as_publication=", 
		"as_ylo=", "as_yhi=", "hl=", "lr="};
	/**
	 * This array is static, so every instance shares one set of values; setAttribute or
	 * resetAttributes on one object changes the queries of all others.
	 */
	private static final String[] values 	 = new String[]{
		"", "10", "Search+Scholar", "", "", "",
		"title", "", "", 
		"", "", "en", ""};
	
	
	/**
	 * Constructor
	 * @param email user's email address
	 */
	public GoogleScholar(String email){
		// The "xxx" placeholder is later swapped for the request path.
		template = "GET xxx \r\nFrom: " + email + "\r\nUser-Agent: " + version + "\r\n\r\n";
	}
	
	/**
	 * set value of the attribute
	 * @param key attribute key
	 * @param val attribute value
	 * @throws UnsupportedEncodingException
	 */
	public void setAttribute(int key, String val) throws UnsupportedEncodingException {
		// The key must lie within 0 to 12 or the array access throws; null clears the value, and
		// encoding turns spaces into '+'.
		values[key] = (val==null ? "" : URLEncoder.encode(val, "UTF-8"));
	}
	
	/**
	 * flag for verbose
	 * @param v flag for verbose (<code>true</code>) or not (<code>false</code>)
	 */
	public void verbose(boolean v) {
		verbose = v;
	}
	
	/**
	 * reset <tt>as:_</tt> attributes, by setting them all to <tt>&quot;&quot;</tt>
	 */
	public void resetAttributes() {
		values[ALL_WORDS] 	= "";
		values[EXACT_PHRASE] 	= "";
		values[AT_LEAST_ONE] 	= "";
		values[WITHOUT] 	= "";
		values[AUTHOR] 		= "";
		values[PUBLICATION] = "";
		values[YEAR_FROM] 	= "";
		values[YEAR_TO] 	= "";
	}
	
	private String getFullQuery() throws UnsupportedEncodingException{
		// The buffer holds at most 1000 chars; a longer query makes put throw
		// BufferOverflowException.
		queryBuffer.clear();
		queryBuffer.put(page);
		
		boolean first = true;
		for (int i=0;i<attributes.length;i++) {
			if (first) {
				queryBuffer.put('?');
				first = false;
			} else {
				queryBuffer.put('&');
			}
			queryBuffer.put(attributes[i]).put(values[i]);
		}
		
		// CharBuffer.toString returns only position to limit, so flip is needed or the result
		// would be the unused tail.
		queryBuffer.flip();
		String query = queryBuffer.toString();
		if (verbose) System.out.println(query);
		return query;
	}
	
	private String getShortQuery() {
		queryBuffer.clear();
		queryBuffer.put(page).put('?');
		queryBuffer.put(attributes[EXACT_PHRASE]).put(values[EXACT_PHRASE]).put('&');
		// WHERE keeps its default "title" and cannot be set, so the short query always searches
		// titles.
		queryBuffer.put(attributes[WHERE]).put(values[WHERE]).put('&');
		queryBuffer.put(attributes[AUTHOR]).put(values[AUTHOR]);
		queryBuffer.flip();
		String query = queryBuffer.toString();
		if (verbose) System.out.println(query);
		return query;
	}
	
	/**
	 * the full URL
	 * @return the full URL
	 * @throws UnsupportedEncodingException
	 */
	public String getFullUrl() throws UnsupportedEncodingException {
		return "http://" + host + getFullQuery();
	}
	
	/**
	 * the short URL
	 * @return the short URL
	 */
	public String getShortUrl() {
		return "http://" + host + getShortQuery();
	}
	
	/**
	 * URL for an advanced search query
	 * @param title exact words or phrase to seach
	 * @param author author name (last name first) or <code>null</code> if no specific author
	 * @return advanced search URL
	 */
	public static String advancedUrl(String title, String author) {
		// Only spaces are replaced here, with no other encoding, and a null title throws.
		if (author == null || author.length() == 0) 
			return advBase + title.replaceAll(" ", "+");
		else
			return advBase + title.replaceAll(" ", "+") + "&as_sauthors=" + author.replaceAll(" ", "+");
	}
	
	/**
	 * URL for quick search
	 * @param term search term
	 * @return quick search URL
	 */
	public static String quickUrl(String term) {
		return quickBase + term.replaceAll(" ", "+");
	}
	
	/**
	 * send query to Google Scholar
	 * the query will be embed to the full query template automatically
	 * @param query the query you want to send to Google Scholar
	 * @throws IOException
	 */
	public void sendQuery(String query) throws IOException {
		// replaceFirst reads query as a replacement string, so '$' and '\' in it are treated
		// specially; URL-encoded values never contain them.
		String header = template.replaceFirst("xxx", query);
		if (verbose) System.out.println(header);

	    // Open connection to server
	    Socket server = new Socket(host, port);

	    // Associate streams with it
	    PrintStream toServer = new PrintStream(server.getOutputStream());

	    // Send request to server
	    toServer.print(header);

	    // Read a single chunk of the response
	    Reader fromServer = new InputStreamReader(server.getInputStream());
	    // Only one read is done, so at most 5000 chars arrive and a reply may be cut short; at end
	    // of stream count is -1, which limit rejects.
	    int count = fromServer.read(readBuffer);
	    inputBuffer.limit(count);

	    // Position is still 0, so this prints the chars from 0 to count.
	    System.out.println(inputBuffer.toString());

	    // Close connections
	    toServer.close();
	    fromServer.close();
	    server.close();
	  }
	
	/**
	 * main
	 * @param args
	 * @throws UnsupportedEncodingException
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		String[][] data = new String[][] {
				{"Antisense downregulation of the barley limit dextrinase inhibitor modulates starch", "Stahl"},
				{"Tyrosine 105 and threonine 212 at outermost substrate binding subsites", "Bak-Jensen"},
				{"Beta-amylase in germinating millet seeds", "Yamasaki"},
				{"On the mechanism of alpha-amylase", "Oudjeriouat"},
				{"Purification, characterization, and sequence analysis of two alpha-amylase isoforms", "Mar"},
				{"Barley alpha-amylase Met53 situated at the high-affinity subsite", "Mori"},
				{"Amylolytic activity in fruits: comparison of different substrates and methods", "Bassinello"},
				{"Composition and physical properties of starch in microgravity-grown plants", "Kuznetsov"},
				{"Modulation of activity and substrate binding modes by mutation of single", "Mori"},
				{"Specificity modulation of barley alpha-amylase through biased random mutagenesis", "Gottschalk"},
				{"The stringency of starch synthase II on 6'-alpha-maltotriosyl-maltohexaose comprising", "Damager"},
				{"In vitro study of possible role of dietary fiber in", "Ou"},
				{"Synthesis, analysis and reduction of 2-nitropropyl starch", "Heeres"},
				{"Characterization of EDTA-soluble polysaccharides from the scape of Musa", "Raju"},
				{"Isolation of a raw starch-binding fragment from barley alpha-amylase", "Wong"},
				{"Characterisation of the substituent distribution in hydroxypropylated potato amylopectin starch", "Richardson"},
				{"Amylose chain behavior in an interacting context. III. Complete occupancy", "Andre"},
				{"Mechanism of porcine pancreatic alpha-amylase inhibition of amylose and", "Koukiekolo"},
				{"An ESR assay for alpha-amylase activity toward succinylated starch, amylose", "Marcazzan"},
				{"Arginine residue 384 at the catalytic center is important for", "Libessart"}
		};
		
		Browser.init();
		
		GoogleScholar gs = new GoogleScholar("researcher@mail.example");
		gs.verbose(true);
		
		// The wait starts at 20000 ms and drops by 1000 per title; with 20 titles the last wait is
		// 1000 ms.
		long delay = 20000;
		for (int i=0;i<data.length;i++) {
			gs.setAttribute(EXACT_PHRASE, data[i][0]);
			gs.setAttribute(AUTHOR, data[i][1]);
			try {
				Browser.displayURL(gs.getFullUrl());
				// The path form is passed because the GET line in the template takes a path, not a
				// full URL.
				gs.sendQuery(gs.getFullQuery());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				System.err.println("Waiting ... " + delay);
				Thread.sleep(delay);
			} catch (InterruptedException e) {}
			// More than 20 titles would drive the delay to zero and then negative, and
			// Thread.sleep throws on a negative value.
			delay = delay-1000;
		}
	}

}
