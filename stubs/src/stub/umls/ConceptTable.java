/*
 * Part of the UMLS stand-ins (stubs/): the small concept table that both the Knowledge Source
 * Server API stand-in and the UMLS socket server stand-in answer from. The table is the file
 * stubs/umls/concepts.tsv (or the file the system property umls.concepts names): one concept a
 * line, tab-separated concept id, preferred name, synonyms joined by '|', semantic type.
 */
package stub.umls;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ConceptTable {
	private final List<String[]> rows = new ArrayList<String[]>();

	public ConceptTable() throws IOException {
		String file = System.getProperty("umls.concepts", "stubs/umls/concepts.tsv");
		BufferedReader br = new BufferedReader(new FileReader(file));
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			if (line.length() > 0 && !line.startsWith("#")) {
				rows.add(line.split("\t"));
			}
		}
		br.close();
	}

	/** Parses the request; throws when it is not well-formed XML. */
	public static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	/** Answers a parsed request: the concepts whose names match a text or attribute value in it. */
	public String answer(Document request) {
		Set<String> values = new LinkedHashSet<String>();
		collect(request.getDocumentElement(), values);
		String root = request.getDocumentElement().getTagName();
		StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?>\n<ConceptList request=\"")
				.append(escape(root)).append("\">\n");
		for (String value : values) {
			for (String[] row : rows) {
				if (matches(row, value)) {
					out.append("<Concept term=\"").append(escape(value)).append("\">");
					out.append("<CUI>").append(row[0]).append("</CUI>");
					out.append("<PreferredName>").append(escape(row[1])).append("</PreferredName>");
					out.append("<Synonyms>");
					for (String syn : row[2].split("\\|")) {
						out.append("<Synonym>").append(escape(syn)).append("</Synonym>");
					}
					out.append("</Synonyms>");
					out.append("<SemanticType>").append(escape(row[3])).append("</SemanticType>");
					out.append("</Concept>\n");
				}
			}
		}
		return out.append("</ConceptList>\n").toString();
	}

	private static boolean matches(String[] row, String value) {
		if (row[0].equalsIgnoreCase(value) || row[1].equalsIgnoreCase(value)) {
			return true;
		}
		for (String syn : row[2].split("\\|")) {
			if (syn.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private static void collect(Node node, Set<String> values) {
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			values.add(attrs.item(i).getNodeValue().trim());
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				String text = child.getNodeValue().trim();
				if (text.length() > 0) {
					values.add(text);
				}
			} else {
				collect(child, values);
			}
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}
}
