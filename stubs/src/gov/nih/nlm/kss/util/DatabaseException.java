/*
 * Stand-in for the UMLS Knowledge Source Server API's exception for a failed look-up.
 */
package gov.nih.nlm.kss.util;

public class DatabaseException extends Exception {
	public DatabaseException(String message, Throwable cause) { super(message, cause); }
}
