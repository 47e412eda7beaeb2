package edu.iastate.jtm.util;

/**
 * A subcategory of {@link CharType} that is devoted to the mapping of ASCII
 * characters of protein and other biology entitities.
 */
public class NameCharType extends CharType {
	
	public static final int UPPERCASE = 1;
	public static final int LOWERCASE = 2;
	public static final int WHITESPACE = 5;
	public static final int DIGIT = 9;
	public static final int APOS = 10;
	public static final int PLUS = 19;
	public static final int MINUS = 20;
	public static final int LEFT = 21;
	public static final int RIGHT = 22;
	public static final int SEPARATOR = 23;
	
	/**
	 * Brackets here map to 21 and 22, not to ParenFinder.LEFT or RIGHT (1001, 1002). So this table
	 * marks no delimiters when passed to a ParenFinder or ParenParser.
	 */
	public void reset() {
		// '\t' to '\r' covers tab, line feed, vertical tab, form feed and carriage return.
		for (char c = '\t'; c <= '\r'; c += 1) setType(c, WHITESPACE);
		setType(' ', WHITESPACE);
		setType('\'', APOS);
		setType('(', LEFT);
		setType(')', RIGHT);
		setType('+', PLUS);
		setType(',', SEPARATOR);
		setType('-', MINUS);
		setType('.', SEPARATOR);
		setType('/', SEPARATOR);
		for (char c = '0'; c <= '9'; c += 1) setType(c, DIGIT);
		// Characters in range but unspecified are OTHER.
		setType(':', SEPARATOR);
		setType(';', SEPARATOR);
		for (char c = 'A'; c <= 'Z'; c += 1) setType(c, UPPERCASE);
		setType('[', LEFT);
		setType(']', RIGHT);
		for (char c = 'a'; c <= 'z'; c += 1) setType(c, LOWERCASE);
		setType('{', LEFT);
		setType('}', RIGHT);
	}
}
