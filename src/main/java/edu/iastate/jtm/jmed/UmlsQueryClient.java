/*
 * Reads a query template file into one string when constructed. query then puts argument i in
 * place of every %i% placeholder and sends the text through one static executor shared by all
 * instances, optionally printing the elapsed time. main takes the template path and a |-separated
 * argument list and prints the reply.
 */
package edu.iastate.jtm.jmed;

import gov.nih.nlm.kss.query.StandardQueryExecutor;
import gov.nih.nlm.kss.util.DatabaseException;
import gov.nih.nlm.kss.util.XMLException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads an XML-based query template, sends the query to the umls server, and
 * prints the result to the console.
 */
public class UmlsQueryClient {

	private static final String umlsServer = "//umlsks4.nlm.nih.gov/KSSRetriever";
	private static final StandardQueryExecutor executor = new StandardQueryExecutor(
			umlsServer);

	private String queryTemplate;
	private boolean timing = false;

	/**
	 * Reads from the provided string as filename and instantiates a query
	 * template.
	 */
	public UmlsQueryClient(String template) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(template));
			StringBuffer xml = new StringBuffer(50000);
			String s = null;
			while ((s = br.readLine()) != null) {
				// readLine drops line terminators, so the template's lines are joined with nothing
				// between them.
				xml.append(s);
			}
			queryTemplate = xml.toString();
			br.close();
		} catch (FileNotFoundException ex) {
			System.out.println("Unable to load file: " + template);
		} catch (IOException ex) {
			System.out.println("Unable to read file: " + template);
		}
	}

	public void setTiming(boolean t) {
		timing = t;
	}

	public char[] query(String[] args) throws XMLException, DatabaseException {
		// A template that failed to load, or no arguments, yields an empty array without a
		// request.
		if (queryTemplate == null || args == null || args.length == 0) {
			return new char[0];
		}

		String query = queryTemplate;
		int n = args.length;
		for (int i = 0; i < n; i++) {
			// Placeholders numbered at or beyond args.length stay in the query text as they are.
			query = query.replaceAll("%" + i + "%", args[i]);
		}
		char[] result = null;

		long start = 0, end, interval;
		if (timing) {
			start = System.currentTimeMillis();
		}

		result = executor.request(query);

		if (timing) {
			end = System.currentTimeMillis();
			interval = end - start;
			System.out.println("\tQuery execution took " + interval
					+ " milliseconds");
		}

		return result;
	}

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.print(" Call syntax:  UmlsQueryClient <query template> <query args>");
			return;
		}

		UmlsQueryClient uqc = new UmlsQueryClient(args[0]);
		// Set options
		uqc.setTiming(true);
		// Execute query
		try {
			// For example, "a|b" gives {"a","b"} for %0% and %1%; command-line arguments after
			// args[1] are ignored.
			System.out.println(new String(uqc.query(args[1].split("\\|"))));
		} catch (XMLException e) {
			e.printStackTrace();
		} catch (DatabaseException e) {
			e.printStackTrace();
		}
	}
}
