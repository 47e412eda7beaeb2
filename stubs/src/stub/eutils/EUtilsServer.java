/*
 * Stand-in for NCBI's E-utilities (esearch, efetch, elink, epost) and for Google Scholar's search
 * page, which cannot be reached here. It answers on port 80 of this machine (the hosts file
 * stubs/hosts points eutils.ncbi.nlm.nih.gov and scholar.google.com at it) from the small data set
 * in stubs/eutils: pubmed.xml (citations in PubMed's XML layout), mesh.tsv (MeSH headings and the
 * terms that map to them) and proteins.fasta (sequences for db=protein). Every answer is computed
 * from the request and that data.
 *
 * Start: java -cp CLASSPATH stub.eutils.EUtilsServer [port [data folder]]
 */
package stub.eutils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class EUtilsServer {
	private final List<Citation> citations = new ArrayList<Citation>();
	private final Map<String, Citation> byPmid = new HashMap<String, Citation>();
	private final Map<String, String> mesh = new HashMap<String, String>();
	private final Map<String, String> proteins = new LinkedHashMap<String, String>();
	/** WebEnv to the id lists stored under it; query_key n is entry n-1. */
	private final Map<String, List<List<String>>> history = new ConcurrentHashMap<String, List<List<String>>>();
	private final AtomicInteger webEnvCount = new AtomicInteger();
	private ServerSocket server;

	public EUtilsServer(File dataDir) throws Exception {
		SAXReader reader = new SAXReader();
		reader.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new java.io.StringReader("")));
		Document doc = reader.read(new File(dataDir, "pubmed.xml"));
		for (Object o : doc.getRootElement().elements("PubmedArticle")) {
			Citation c = new Citation((org.dom4j.Element) o);
			citations.add(c);
			byPmid.put(c.pmid, c);
		}
		// Newest first, as PubMed lists its hits.
		Collections.sort(citations, new Comparator<Citation>() {
			public int compare(Citation a, Citation b) {
				return a.date != b.date ? b.date - a.date : b.pmid.compareTo(a.pmid);
			}
		});
		for (String line : lines(new File(dataDir, "mesh.tsv"))) {
			String[] f = line.split("\t");
			mesh.put(f[0].toLowerCase(), f[0]);
			for (String entry : f[1].split("\\|"))
				mesh.put(entry.toLowerCase(), f[0]);
		}
		String id = null;
		for (String line : lines(new File(dataDir, "proteins.fasta"))) {
			if (line.startsWith(">")) {
				id = line.split("\\|")[1];
				proteins.put(id, line);
			} else {
				proteins.put(id, proteins.get(id) + "\n" + line);
			}
		}
	}

	private static List<String> lines(File f) throws IOException {
		List<String> list = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new FileReader(f, StandardCharsets.UTF_8));
		for (String line = br.readLine(); line != null; line = br.readLine())
			if (line.length() > 0 && !line.startsWith("#"))
				list.add(line);
		br.close();
		return list;
	}

	/** Listens on the port in a background thread and returns; port 0 takes a free one. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port);
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					final Socket s = server.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "eutils-stand-in");
		t.start();
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		File dir = new File(args.length > 1 ? args[1] : "stubs/eutils");
		EUtilsServer s = new EUtilsServer(dir);
		System.out.println("E-utilities stand-in with " + s.citations.size() + " citations on port " + s.start(port));
	}

	private void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			String requestLine = readLine(in);
			while (true) {
				String header = readLine(in);
				if (header == null || header.isEmpty())
					break;
			}
			OutputStream out = socket.getOutputStream();
			if (requestLine == null) {
				socket.close();
				return;
			}
			String target = requestLine.trim();
			boolean http09 = !target.matches(".* HTTP/\\d\\.\\d$");
			if (!http09)
				target = target.substring(0, target.lastIndexOf(' ')).trim();
			target = target.substring(target.indexOf(' ') + 1).trim();
			int q = target.indexOf('?');
			String path = q < 0 ? target : target.substring(0, q);
			// Parameters come only from the query string: the headers are read past and a POST
			// body is never read, whereas E-utilities also take parameters in a POST body, so a
			// client that posts a long id list is answered here as if no parameters were given.
			Map<String, String> params = parse(q < 0 ? "" : target.substring(q + 1));
			String[] reply;
			try {
				reply = answer(path, params);
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = new String[] { "500 Internal Server Error", "text/plain", e.toString() };
			}
			byte[] body = reply[2].getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			if (!http09) {
				whole.write(("HTTP/1.0 " + reply[0] + "\r\nContent-Type: " + reply[1]
						+ "; charset=UTF-8\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
			}
			whole.write(body);
			out.write(whole.toByteArray());
			out.flush();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b < 0)
			return null;
		while (b >= 0 && b != '\n') {
			if (b != '\r')
				line.write(b);
			b = in.read();
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Parameters by name: '+' is a space and %XX a UTF-8 byte; other characters stand as they are. */
	static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String raw = eq < 0 ? "" : pair.substring(eq + 1);
			ByteArrayOutputStream value = new ByteArrayOutputStream();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (c == '+') {
					value.write(' ');
				} else if (c == '%' && i + 2 < raw.length() && raw.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
					value.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
					i += 2;
				} else {
					byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
					value.write(b, 0, b.length);
				}
			}
			params.put(name, value.toString(StandardCharsets.UTF_8));
		}
		return params;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private String[] answer(String path, Map<String, String> p) {
		// Any path that ends in a utility's name is served, whatever comes before it, unlike NCBI,
		// which serves these utilities only under /entrez/eutils/.
		if (path.endsWith("esearch.fcgi"))
			return xml(esearch(p));
		if (path.endsWith("efetch.fcgi"))
			return efetch(p);
		if (path.endsWith("elink.fcgi"))
			return xml(elink(p));
		if (path.endsWith("epost.fcgi"))
			return xml(epost(p));
		if (path.equals("/scholar"))
			return new String[] { "200 OK", "text/html", scholar(p) };
		return new String[] { "404 Not Found", "text/plain", "No such service: " + path };
	}

	private static String[] xml(String body) {
		return new String[] { "200 OK", "text/xml", "<?xml version=\"1.0\"?>\n" + body };
	}

	private static int number(Map<String, String> p, String name, int otherwise) {
		try {
			return Integer.parseInt(p.get(name).trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private static List<String> ids(Map<String, String> p) {
		List<String> ids = new ArrayList<String>();
		for (String id : p.getOrDefault("id", "").split(","))
			if (!id.trim().isEmpty())
				ids.add(id.trim());
		return ids;
	}

	/** Stores the ids under the given WebEnv, or a new one; returns {WebEnv, QueryKey}. */
	private String[] remember(String webEnv, List<String> ids) {
		if (webEnv == null || !history.containsKey(webEnv)) {
			webEnv = "NCID_1_" + webEnvCount.incrementAndGet() + "_stand-in";
			history.put(webEnv, Collections.synchronizedList(new ArrayList<List<String>>()));
		}
		List<List<String>> keys = history.get(webEnv);
		synchronized (keys) {
			keys.add(ids);
			return new String[] { webEnv, String.valueOf(keys.size()) };
		}
	}

	private String esearch(Map<String, String> p) {
		String term = p.get("term") == null ? "" : p.get("term");
		Search search = new Search(citations, mesh, p.get("field"));
		BitSet hits = search.run(term);
		int from = Integer.MIN_VALUE, to = Integer.MAX_VALUE;
		if (p.containsKey("mindate") || p.containsKey("maxdate")) {
			from = Search.dateBound(p.getOrDefault("mindate", "0"), false);
			to = Search.dateBound(p.getOrDefault("maxdate", "9999"), true);
		}
		int reldate = number(p, "reldate", -1);
		if (reldate >= 0) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -reldate);
			from = Math.max(from, c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE));
		}
		List<String> found = new ArrayList<String>();
		for (int i = hits.nextSetBit(0); i >= 0; i = hits.nextSetBit(i + 1)) {
			Citation c = citations.get(i);
			if (c.date >= from && c.date <= to)
				found.add(c.pmid);
		}
		int start = Math.max(0, number(p, "retstart", 0));
		int max = Math.max(0, number(p, "retmax", 20));
		List<String> page = found.subList(Math.min(start, found.size()), Math.min(start + max, found.size()));
		StringBuilder out = new StringBuilder("<eSearchResult>");
		out.append("<Count>").append(found.size()).append("</Count><RetMax>").append(page.size())
				.append("</RetMax><RetStart>").append(start).append("</RetStart>");
		if ("y".equalsIgnoreCase(p.get("usehistory"))) {
			String[] h = remember(p.get("WebEnv"), new ArrayList<String>(found));
			out.append("<QueryKey>").append(h[1]).append("</QueryKey><WebEnv>").append(h[0]).append("</WebEnv>");
		}
		out.append("<IdList>");
		for (String id : page)
			out.append("<Id>").append(id).append("</Id>");
		out.append("</IdList>");
		out.append("<TranslationSet>").append(search.translations).append("</TranslationSet>");
		out.append("<TranslationStack>").append(search.stack).append("</TranslationStack>");
		if (found.isEmpty() && search.errors.length() > 0)
			out.append("<ErrorList>").append(search.errors).append("</ErrorList>");
		else if (found.isEmpty() && search.warnings.length() > 0)
			out.append("<WarningList>").append(search.warnings).append("<OutputMessage>No items found.</OutputMessage></WarningList>");
		return out.append("</eSearchResult>\n").toString();
	}

	private String[] efetch(Map<String, String> p) {
		List<String> ids = ids(p);
		if (p.containsKey("WebEnv") && p.containsKey("query_key")) {
			List<List<String>> keys = history.get(p.get("WebEnv"));
			int key = number(p, "query_key", 0);
			if (keys == null || key < 1 || key > keys.size())
				return xml("<eFetchResult><ERROR>Unable to obtain query #" + key + "</ERROR></eFetchResult>\n");
			List<String> stored = keys.get(key - 1);
			int start = Math.min(Math.max(0, number(p, "retstart", 0)), stored.size());
			ids = stored.subList(start, Math.min(stored.size(), start + Math.max(0, number(p, "retmax", stored.size()))));
		}
		String db = p.getOrDefault("db", "pubmed");
		StringBuilder out = new StringBuilder();
		// Every db other than pubmed is answered from proteins.fasta as FASTA text, whatever
		// rettype asks for, and an id with no sequence is dropped without an error; the real
		// efetch answers each database from its own records.
		if (!db.equalsIgnoreCase("pubmed")) {
			for (String id : ids)
				if (proteins.containsKey(id))
					out.append(proteins.get(id)).append("\n\n");
			return new String[] { "200 OK", "text/plain", out.toString() };
		}
		if ("fasta".equals(p.get("rettype")))
			return new String[] { "200 OK", "text/plain", "" };
		String mode = p.getOrDefault("retmode", "xml");
		// For pubmed, retmode alone picks the layout and rettype is ignored apart from fasta
		// above, unlike E-utilities, where a rettype such as abstract or medline shapes the text.
		if (mode.equals("text") || mode.equals("html") || mode.equals("asn.1")) {
			int n = 0;
			for (String id : ids) {
				Citation c = byPmid.get(id);
				if (c != null)
					out.append(mode.equals("asn.1") ? asn(c) : plain(++n, c));
			}
			if (mode.equals("html"))
				return new String[] { "200 OK", "text/html", "<html><body><pre>\n" + escape(out.toString()) + "</pre></body></html>\n" };
			return new String[] { "200 OK", "text/plain", out.toString() };
		}
		out.append("<PubmedArticleSet>\n");
		for (String id : ids) {
			Citation c = byPmid.get(id);
			if (c != null)
				out.append(c.xml.asXML()).append("\n");
		}
		return xml(out.append("</PubmedArticleSet>\n").toString());
	}

	private static String plain(int n, Citation c) {
		StringBuilder s = new StringBuilder().append(n).append(": ").append(String.join(", ", c.authorLabels))
				.append(". ").append(c.title).append(" ").append(c.journal).append(". ").append(c.dateText)
				.append(";").append(c.volume).append("(").append(c.issue).append("):").append(c.pages).append(".\n\n");
		if (c.abstractText != null)
			s.append(c.abstractText).append("\n\n");
		return s.append("PMID: ").append(c.pmid).append(" [PubMed - indexed for MEDLINE]\n\n").toString();
	}

	private static String asn(Citation c) {
		StringBuilder s = new StringBuilder("Pubmed-entry ::= {\n  pmid ").append(c.pmid)
				.append(",\n  medent {\n    cit {\n      title { name \"").append(c.title.replace("\"", "\"\""))
				.append("\" },\n      authors { names std {");
		for (int i = 0; i < c.authorLabels.size(); i++)
			s.append(i == 0 ? "" : ",").append(" { name ml \"").append(c.authorLabels.get(i)).append("\" }");
		s.append(" } },\n      from journal { title { ml-jta \"").append(c.journal).append("\" }, imp { date std { year ")
				.append(c.year()).append(" }, volume \"").append(c.volume).append("\", issue \"").append(c.issue)
				.append("\", pages \"").append(c.pages).append("\" } }\n    }");
		if (c.abstractText != null)
			s.append(",\n    abstract \"").append(c.abstractText.replace("\"", "\"\"")).append("\"");
		return s.append("\n  }\n}\n").toString();
	}

	private String elink(Map<String, String> p) {
		List<String> ids = ids(p);
		final Map<Citation, Integer> scores = new HashMap<Citation, Integer>();
		// Relatedness here is the number of MeSH descriptors a record shares with each given
		// record, summed, and the cmd parameter is ignored; PubMed's related-article scores come
		// from a word-weighted similarity of whole records, so the ranks and scores here differ.
		for (Citation c : citations) {
			if (ids.contains(c.pmid))
				continue;
			int score = 0;
			for (String id : ids)
				if (byPmid.containsKey(id))
					score += c.sharedHeadings(byPmid.get(id));
			if (score > 0)
				scores.put(c, score);
		}
		List<Citation> related = new ArrayList<Citation>(scores.keySet());
		Collections.sort(related, new Comparator<Citation>() {
			public int compare(Citation a, Citation b) {
				int d = scores.get(b) - scores.get(a);
				return d != 0 ? d : a.pmid.compareTo(b.pmid);
			}
		});
		StringBuilder out = new StringBuilder("<eLinkResult><LinkSet><DbFrom>")
				.append(escape(p.getOrDefault("dbfrom", "pubmed"))).append("</DbFrom><IdList>");
		for (String id : ids)
			out.append("<Id>").append(escape(id)).append("</Id>");
		out.append("</IdList><LinkSetDb><DbTo>").append(escape(p.getOrDefault("db", "pubmed")))
				.append("</DbTo><LinkName>pubmed_pubmed</LinkName>");
		for (String id : ids) // a PMID that no record has links to nothing, not even itself
			if (byPmid.containsKey(id))
				out.append("<Link><Id>").append(escape(id)).append("</Id><Score>2147483647</Score></Link>");
		for (Citation c : related)
			out.append("<Link><Id>").append(c.pmid).append("</Id><Score>").append(scores.get(c)).append("</Score></Link>");
		return out.append("</LinkSetDb></LinkSet></eLinkResult>\n").toString();
	}

	private String epost(Map<String, String> p) {
		String[] h = remember(p.get("WebEnv"), ids(p));
		return "<ePostResult><QueryKey>" + h[1] + "</QueryKey><WebEnv>" + h[0] + "</WebEnv></ePostResult>\n";
	}

	/** Google Scholar: as_epq is a phrase of the title, as_sauthors author names, q and as_q words anywhere. */
	private String scholar(Map<String, String> p) {
		// Only the first page is ever given: Google Scholar's start parameter is ignored here, and
		// the page is a bare list of links to PubMed records with none of Scholar's own markup.
		String phrase = p.getOrDefault("as_epq", "").trim();
		String authors = p.getOrDefault("as_sauthors", "").trim();
		String words = (p.getOrDefault("q", "") + " " + p.getOrDefault("as_q", "")).trim();
		List<Citation> found = new ArrayList<Citation>();
		for (Citation c : citations) {
			boolean m = phrase.isEmpty() || c.hasPhrase("TI", phrase);
			for (String a : authors.toLowerCase().split("[\\s,]+")) {
				if (a.isEmpty())
					continue;
				boolean any = false;
				for (String label : c.authors)
					any |= label.startsWith(a + " ") || label.equals(a);
				m &= any;
			}
			for (String w : words.split("\\s+"))
				m &= w.isEmpty() || c.hasPhrase("ALL", w);
			if (m && !(phrase.isEmpty() && authors.isEmpty() && words.isEmpty()))
				found.add(c);
		}
		int max = number(p, "num", 10);
		StringBuilder out = new StringBuilder("<html><head><title>Scholar search</title></head><body>\n<p>Results 1 - ")
				.append(Math.min(max, found.size())).append(" of ").append(found.size()).append("</p>\n");
		for (Citation c : found.subList(0, Math.min(max, found.size())))
			out.append("<p><a href=\"http://www.ncbi.nlm.nih.gov/pubmed/").append(c.pmid).append("\">")
					.append(escape(c.title)).append("</a><br>").append(escape(String.join(", ", c.authorLabels)))
					.append(" - ").append(escape(c.journal)).append(", ").append(c.year()).append("</p>\n");
		return out.append("</body></html>\n").toString();
	}
}
