/*
 * Stand-in for the UMLS Knowledge Source Server API's query executor, which cannot be had here.
 * It does not connect when created; request answers an XML request from the concept table in
 * stubs/umls (see stub.umls.ConceptTable) with the concepts whose names match its text values.
 */
package gov.nih.nlm.kss.query;

import gov.nih.nlm.kss.util.DatabaseException;
import gov.nih.nlm.kss.util.XMLException;

import java.io.IOException;

import stub.umls.ConceptTable;

import org.w3c.dom.Document;

public class StandardQueryExecutor {
	private final String serverName;

	public StandardQueryExecutor(String serverName) {
		this.serverName = serverName;
	}

	public char[] request(String xml) throws XMLException, DatabaseException {
		Document request;
		try {
			request = ConceptTable.parse(xml);
		} catch (Exception e) {
			throw new XMLException("Request is not XML: " + e.getMessage(), e);
		}
		try {
			return new ConceptTable().answer(request).toCharArray();
		} catch (IOException e) {
			throw new DatabaseException("Concept table of " + serverName + " not readable", e);
		}
	}
}
