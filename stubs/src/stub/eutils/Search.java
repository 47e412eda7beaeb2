/*
 * Part of the NCBI E-utilities stand-in (stubs/): evaluates one esearch term against the data set
 * and builds the eSearchResult parts that come from the query: the hits, TranslationSet,
 * TranslationStack (postfix) and ErrorList or WarningList. Operators are read left to right, as
 * PubMed does; words written side by side are joined by AND.
 */
package stub.eutils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Search {
	private static final Map<String, String> TAGS = new HashMap<String, String>();
	private static final Map<String, String> LANGUAGES = new HashMap<String, String>();
	static {
		String[][] aliases = {
			{ "ALL", "ALL FIELDS", "ALL" }, { "TI", "TITLE", "TITL" }, { "AB", "ABSTRACT" },
			{ "TIAB", "TITLE/ABSTRACT" }, { "AU", "AUTHOR", "AUTH" }, { "MH", "MESH TERMS", "MESH" },
			{ "MAJR", "MESH MAJOR TOPIC" }, { "SH", "MESH SUBHEADINGS", "SUBH" },
			{ "TA", "JOURNAL TITLE", "JOURNAL", "JOUR" }, { "DP", "PUBLICATION DATE", "PDAT", "EDAT", "ENTREZ DATE" },
			{ "PT", "PUBLICATION TYPE", "PTYP" }, { "LA", "LANGUAGE", "LANG" }, { "TW", "TEXT WORD", "TEXT WORDS", "WORD" },
			{ "NM", "SUBSTANCE NAME", "SUBS" }, { "UID", "PMID" }, { "TEXT" } };
		for (String[] a : aliases)
			for (String name : a)
				TAGS.put(name, a[0]);
		String[][] langs = { { "english", "eng" }, { "german", "ger" }, { "french", "fre" },
			{ "japanese", "jpn" }, { "spanish", "spa" } };
		for (String[] l : langs)
			LANGUAGES.put(l[0], l[1]);
	}

	private final List<Citation> citations;
	private final Map<String, String> mesh;
	private final String defaultTag;
	private List<String> tokens = new ArrayList<String>();
	private int pos;

	final StringBuilder stack = new StringBuilder();
	final StringBuilder translations = new StringBuilder();
	final StringBuilder errors = new StringBuilder();
	final StringBuilder warnings = new StringBuilder();

	/** mesh maps each entry term and heading, in lower case, to its heading. */
	Search(List<Citation> citations, Map<String, String> mesh, String field) {
		this.citations = citations;
		this.mesh = mesh;
		String tag = field == null ? null : TAGS.get(field.toUpperCase(Locale.ROOT));
		defaultTag = tag == null ? "ALL" : tag;
	}

	/** The citations the term matches; a syntax error is reported in the ErrorList. */
	BitSet run(String term) {
		tokenize(term);
		pos = 0;
		try {
			if (tokens.isEmpty())
				throw new IllegalArgumentException("Empty term");
			BitSet hits = expression();
			if (pos < tokens.size())
				throw new IllegalArgumentException("Unexpected " + tokens.get(pos));
			return hits;
		} catch (IllegalArgumentException e) {
			errors.append("<QuerySyntaxError>").append(EUtilsServer.escape(e.getMessage())).append("</QuerySyntaxError>");
			return new BitSet();
		}
	}

	private void tokenize(String term) {
		tokens.clear();
		int i = 0, n = term.length();
		while (i < n) {
			char c = term.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (c == '"' || c == '[') {
				int end = term.indexOf(c == '"' ? '"' : ']', i + 1);
				if (end < 0)
					end = n - 1;
				tokens.add(term.substring(i, end + 1));
				i = end + 1;
			} else {
				int start = i;
				while (i < n && "()[\"".indexOf(term.charAt(i)) < 0 && !Character.isWhitespace(term.charAt(i)))
					i++;
				tokens.add(term.substring(start, i));
			}
		}
	}

	private static boolean isOperator(String t) {
		return t.equals("AND") || t.equals("OR") || t.equals("NOT");
	}

	private BitSet expression() {
		BitSet left = unit();
		while (pos < tokens.size() && isOperator(tokens.get(pos))) {
			String op = tokens.get(pos++);
			BitSet right = unit();
			if (op.equals("AND"))
				left.and(right);
			else if (op.equals("OR"))
				left.or(right);
			else
				left.andNot(right);
			op(op);
		}
		return left;
	}

	private BitSet unit() {
		if (pos >= tokens.size())
			throw new IllegalArgumentException("Missing term");
		String t = tokens.get(pos);
		if (t.equals("(")) {
			pos++;
			int opsBefore = count("<OP>");
			BitSet inner = expression();
			if (pos >= tokens.size() || !tokens.get(pos).equals(")"))
				throw new IllegalArgumentException("Unbalanced parentheses");
			pos++;
			if (count("<OP>") > opsBefore)
				op("GROUP");
			return inner;
		}
		if (t.equals(")") || isOperator(t))
			throw new IllegalArgumentException("Unexpected " + t);
		if (t.startsWith("\"")) {
			pos++;
			String phrase = t.substring(1, t.endsWith("\"") && t.length() > 1 ? t.length() - 1 : t.length());
			return term(phrase, true, tag());
		}
		List<String> words = new ArrayList<String>();
		while (pos < tokens.size() && !isOperator(tokens.get(pos)) && "()".indexOf(tokens.get(pos)) < 0
				&& !tokens.get(pos).startsWith("\"") && !tokens.get(pos).startsWith("["))
			words.add(tokens.get(pos++));
		if (words.isEmpty())
			throw new IllegalArgumentException("Unexpected " + t);
		String tag = tag();
		if (tag != null || !defaultTag.equals("ALL"))
			return term(String.join(" ", words), false, tag);
		// Untagged words: the longest runs that name a MeSH heading stay together, the other
		// words stand alone, and all are joined by AND.
		BitSet result = null;
		for (int i = 0; i < words.size();) {
			int end = words.size();
			while (end > i + 1 && !mesh.containsKey(String.join(" ", words.subList(i, end)).toLowerCase()))
				end--;
			BitSet part = term(String.join(" ", words.subList(i, end)), false, null);
			if (result == null) {
				result = part;
			} else {
				result.and(part);
				op("AND");
			}
			i = end;
		}
		return result;
	}

	/** The tag after a term, if any, moved past. */
	private String tag() {
		if (pos < tokens.size() && tokens.get(pos).startsWith("[")) {
			String t = tokens.get(pos++);
			return t.substring(1, t.length() - 1).trim();
		}
		return null;
	}

	private BitSet term(String text, boolean quoted, String rawTag) {
		String tag = rawTag == null ? defaultTag : TAGS.get(rawTag.toUpperCase(Locale.ROOT));
		if (tag == null) {
			errors.append("<FieldNotFound>").append(EUtilsServer.escape(rawTag)).append("</FieldNotFound>");
			termSet(text + "[" + rawTag + "]", rawTag, 0);
			return new BitSet();
		}
		String lower = text.toLowerCase();
		if (tag.equals("DP") && text.contains(":")) {
			String[] range = text.split(":", 2);
			int from = dateBound(range[0], false), to = dateBound(range[1], true);
			BitSet hits = new BitSet();
			for (int i = 0; i < citations.size(); i++)
				if (citations.get(i).date >= from && citations.get(i).date <= to)
					hits.set(i);
			termSet(range[0].trim() + "[Publication Date]", "DP", -1);
			termSet(range[1].trim() + "[Publication Date]", "DP", -1);
			op("RANGE");
			return hits;
		}
		String heading = quoted ? null : mesh.get(lower);
		if (tag.equals("ALL") && heading != null) {
			BitSet meshHits = match("MH", heading.toLowerCase(), false);
			BitSet hits = match("ALL", lower, false);
			String meshTerm = "\"" + heading.toLowerCase() + "\"[MeSH Terms]";
			termSet(meshTerm, "MeSH Terms", meshHits.cardinality());
			termSet(text + "[All Fields]", "All Fields", hits.cardinality());
			op("OR");
			op("GROUP");
			hits.or(meshHits);
			translations.append("<Translation><From>").append(EUtilsServer.escape(text)).append("</From><To>")
					.append(EUtilsServer.escape(meshTerm + " OR " + text + "[All Fields]")).append("</To></Translation>");
			if (hits.isEmpty())
				errors.append("<PhraseNotFound>").append(EUtilsServer.escape(text)).append("</PhraseNotFound>");
			return hits;
		}
		BitSet hits = match(tag, lower, quoted);
		String shown = quoted ? "\"" + text + "\"" : text;
		if (tag.equals("ALL"))
			termSet(shown + "[All Fields]", "All Fields", hits.cardinality());
		else if (tag.equals("MH"))
			termSet("\"" + (heading == null ? lower : heading.toLowerCase()) + "\"[MeSH Terms]", "MeSH Terms", hits.cardinality());
		else
			termSet(shown + "[" + (rawTag == null ? tag : rawTag.toUpperCase(Locale.ROOT)) + "]",
					tag.equals("TW") ? "Text Word" : tag, hits.cardinality());
		if (hits.isEmpty()) {
			if (quoted)
				warnings.append("<QuotedPhraseNotFound>").append(EUtilsServer.escape(shown)).append("</QuotedPhraseNotFound>");
			else
				errors.append("<PhraseNotFound>").append(EUtilsServer.escape(text)).append("</PhraseNotFound>");
		}
		return hits;
	}

	/** The citations whose field matches the lower-case text. */
	private BitSet match(String tag, String text, boolean quoted) {
		BitSet hits = new BitSet();
		String heading = mesh.containsKey(text) ? mesh.get(text).toLowerCase() : text;
		for (int i = 0; i < citations.size(); i++) {
			Citation c = citations.get(i);
			boolean m;
			if (tag.equals("AU")) {
				m = false;
				for (String a : c.authors)
					m |= a.equals(text) || a.startsWith(text + " ") || (text.contains(" ") && a.startsWith(text));
			} else if (tag.equals("MH")) {
				// Only citations that carry exactly this heading match. PubMed by default also
				// matches the headings below it in the MeSH tree, and this stub does not look
				// those up.
				m = c.descriptors.contains(heading);
			} else if (tag.equals("MAJR")) {
				m = c.majorDescriptors.contains(heading);
			} else if (tag.equals("SH")) {
				m = c.qualifiers.contains(text);
			} else if (tag.equals("TA")) {
				m = text.equalsIgnoreCase(c.journal) || text.equalsIgnoreCase(c.isoAbbreviation)
						|| text.equalsIgnoreCase(c.journalTitle) || text.equals(c.issn) || text.equalsIgnoreCase(c.nlmId);
			} else if (tag.equals("DP")) {
				m = c.date >= dateBound(text, false) && c.date <= dateBound(text, true);
			} else if (tag.equals("PT")) {
				m = c.publicationTypes.contains(text);
			} else if (tag.equals("LA")) {
				m = c.language.equals(text) || c.language.equals(LANGUAGES.get(text));
			} else if (tag.equals("NM")) {
				m = c.chemicals.contains(text);
			} else if (tag.equals("UID")) {
				m = c.pmid.equals(text);
			} else if (tag.equals("TEXT")) {
				m = text.equals("hasabstract") && c.abstractText != null;
			} else if (quoted) {
				m = c.hasPhrase(tag, text);
			} else {
				m = true;
				for (String word : text.split("\\s+"))
					m &= c.hasPhrase(tag, word);
			}
			if (m)
				hits.set(i);
		}
		return hits;
	}

	/** yyyy, yyyy/mm or yyyy/mm/dd as yyyymmdd; the upper bound fills in the end of the period. */
	static int dateBound(String text, boolean upper) {
		String[] p = text.trim().replace('-', '/').split("/");
		try {
			int y = Integer.parseInt(p[0]);
			int m = p.length > 1 ? Integer.parseInt(p[1]) : (upper ? 12 : 1);
			int d = p.length > 2 ? Integer.parseInt(p[2]) : (upper ? 31 : 1);
			return y * 10000 + m * 100 + d;
		} catch (NumberFormatException e) {
			return upper ? -1 : Integer.MAX_VALUE;
		}
	}

	private void termSet(String term, String field, int count) {
		stack.append("<TermSet><Term>").append(EUtilsServer.escape(term)).append("</Term><Field>")
				.append(EUtilsServer.escape(field)).append("</Field>");
		if (count >= 0)
			stack.append("<Count>").append(count).append("</Count>");
		// Explode is always N here, even for a MeSH Terms entry, where PubMed reports Y for a
		// heading it explodes by default.
		stack.append("<Explode>N</Explode></TermSet>");
	}

	private void op(String op) {
		stack.append("<OP>").append(op).append("</OP>");
	}

	private int count(String s) {
		int n = 0;
		for (int i = stack.indexOf(s); i >= 0; i = stack.indexOf(s, i + 1))
			n++;
		return n;
	}
}
