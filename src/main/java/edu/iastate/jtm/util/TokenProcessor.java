package edu.iastate.jtm.util;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenProcessor {

    public final static int DEL = 1;  // eat both side if exist
    public static final int DEL_LEFT = 2;  // eat left if exist
    public static final int DEL_RIGHT = 3;  // eat right if exist
    public static final int OPT = 4;  // eat both side if purley 'cuted'
    public static final int OPT_LEFT = 5;  // eat left if purley 'cuted'
    public static final int OPT_RIGHT = 6;  // eat right if purley 'cuted'

    private static CharType defaultCharType = new CharType() {
	public void reset() {
	    setType('/', DEL);
	    setType('"', DEL);
	    setType('(', DEL_LEFT);
	    setType('[', DEL_LEFT);
	    setType('{', DEL_LEFT);
	    setType(',', DEL_RIGHT);
	    setType('.', DEL_RIGHT);
	    setType('?', DEL_RIGHT);
	    setType('!', DEL_RIGHT);
	    setType(';', DEL_RIGHT);
	    setType(':', DEL_RIGHT);
	    setType(' ', DEL_RIGHT);
	    setType(')', DEL_RIGHT);
	    setType(']', DEL_RIGHT);
	    setType('}', DEL_RIGHT);
	    setType('-', OPT);
	}
    };
    private static final int DEF_BUF_SIZE = 100;
    /**
     * One buffer per instance is reused by every strip(String) call.
     */
    private CharBuffer tokenBuffer = CharBuffer.allocate(DEF_BUF_SIZE);
    private CharType charType = defaultCharType;

    public void setCharType(CharType ct) {
	charType = ct;
    }

    /** Strip the token of the certain starting/ending delimiters, such as 
     * space, parentheses whitespace, period, comma, etc. The dash is employed
     * in chemical names is left out.
     *  @return the stripped string.
     */
    public String strip(String token) {
	return strip(token, false);
    }

    /** Strip the token of the certain starting/ending delimiters, such as 
     * space, parentheses whitespace, period, comma, etc. Dash too if option
     * is true.
     *  @return the stripped string.
     */
    public String strip(String token, boolean option) {
	if ( token == null || token.length() == 0 ) return token;
	if ( tokenBuffer.capacity() < token.length() ) {
	    // Grows to twice the token length; e.g. a 150-char token gets 300.
	    tokenBuffer = CharBuffer.allocate(token.length()*2);
	}
	tokenBuffer.clear();
	tokenBuffer.put(token);
	tokenBuffer.flip();
	strip(tokenBuffer, option);
	// A token made only of delimiters comes back as an empty string.
	return tokenBuffer.toString();
    }
    
    /** Strip the CharBuffer by adjusting its position and limit. */
    public void strip(CharBuffer buffer) {
	strip(buffer, false);
    }

    /** Strip the CharBuffer by adjusting its position and limit.
     *  @param option whether to strip dash as well.
     */
    public void strip(CharBuffer buffer, boolean option) {
	boolean modified = true;
	int pos = buffer.position();
	// lim is the inclusive index of the last char kept.
	int lim = buffer.limit()-1;
	// Each pass drops at most one char per end until neither changes: " acids.\"" loses the quote,
	// then the period; the leading space stays since ' ' is DEL_RIGHT.
	while (modified) {
	    modified = false;
	    if ( pos <= lim ) {
		int type = charType.getType(buffer.get(pos));
		if (type == DEL || type == DEL_LEFT || 
			(option && (type == OPT || type == OPT_LEFT) ) ) {
		    pos++;
		    modified = true;
		}
	    }
	    if ( lim >= pos ) {
		int type = charType.getType(buffer.get(lim));
		if (type == DEL || type == DEL_RIGHT || 
			(option && (type == OPT || type == OPT_RIGHT) ) ) {
		    lim--;
		    modified = true;
		}
	    }
	}
	buffer.position(pos);
	// Back to an exclusive limit; when everything was stripped, limit equals position and the
	// buffer is empty.
	lim++;
	buffer.limit(lim);
    }

    /**
     * The matchers are static and reset per call, so all instances share them.
     */
    private static Matcher[] rules = new Matcher[3];

    static {
	// A comma or bracket with text on both sides, e.g. "NAD(2)".
	rules[0] = Pattern.compile("(.+)[,\\(\\)](.+)").matcher("");
	// N, O or a number followed by primes and a dash, e.g. "3'-".
	rules[1] = Pattern.compile("([NO]|\\d+)'+-").matcher("");
	// A lone N, O, D, L or number as a dash-bounded part, e.g. "D-" in "D-1-amino".
	rules[2] = Pattern.compile("(^|-)([NODL]|\\d+)(-|$)").matcher("");
    }

    /** A hierarchy of empirical rules for whether a phrase is chemical name.
     */
    public boolean isChemicalName(CharSequence word) {
	for ( int i = 0; i < rules.length; i++ ) {
	    rules[i].reset(word);
	    if ( rules[i].find() ) return true;
	}
	return false;
    }

    public static void main(String[] args) {
	TokenProcessor tp = new TokenProcessor();
	String[] sample = {
	    " acids.\"",
	    "(AASA),",
	    "\"Quote\"",
	    "(PKC)",
	    " (this",
	    "is",
	    "a:",
	    "mistakes);",
	};
	if ( args.length > 0 ) {
	    sample = args;
	}
	int n = sample.length;
	for ( int i = 0; i < n; i++ ) {
	    System.out.println(sample[i] + "-->" + tp.strip(sample[i]));
	}
    }
}
