/*
 * Stand-in for the UMLS Knowledge Source Server API's exception for a request that is not XML.
 */
package gov.nih.nlm.kss.util;

public class XMLException extends Exception {
	public XMLException(String message, Throwable cause) { super(message, cause); }
}
