package edu.iastate.jtm;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class analyze a basic token into smaller tokens:
 * <ul>
 * <li>Major delimiters as defined in delimiters</li>
 * <li>Greek letter names and digits at the start or end of a word</li>
 * <li>A trailing run of capitals after a lower-case letter</li>
 * <li>Decapitalization of words with a single leading capital</li>
 * </ul>
 */
public class TokenAnalyzer {
    // the very short/small units that can safely split out a token without blending the
    // semantics of the original token.
    private static String delimiters = "-,.:()[]/'+\"";

    private static CharBuffer tokenBuf = CharBuffer.allocate(100);

    /**
     * With the lazy prefix the earliest-starting name or number wins, so "zeta" stays whole
     * instead of "z" plus "eta". Group 3 allows one trailing letter: "ab12c" splits to "ab", "12",
     * "c".
     */
    private static Pattern gdEnd = Pattern.compile("^(.*?)"
            + "(alpha|beta|gamma|delta|epsilon|zeta|eta|theta|iota|kapa|lamda|mu|nu|xi|omicron|pi|rho|sigma|tau|upsilon|phi|chi|psi|omega|\\d+)"
            + "([a-zA-Z]?)$", Pattern.CASE_INSENSITIVE);

    private static Pattern gdStart = Pattern.compile("^"
            + "(alpha|beta|gamma|delta|epsilon|zeta|eta|theta|iota|kapa|lamda|mu|nu|xi|omicron|pi|rho|sigma|tau|upsilon|phi|chi|psi|omega|\\d+)"
            + "(.+)$", Pattern.CASE_INSENSITIVE);

    // Splits CapsCaps to Caps Caps
    private static Pattern capEnd = Pattern.compile("(.*[a-z])([A-Z]+)");

    private static Pattern capStart = Pattern.compile("[A-Z][a-z]+");

    /**
     * Split a token at the delimiters defined in this class.
     * 
     * @param aToken
     * @param returnDelims
     *            whether the delimiters are returned as tokens too
     */
    public static String[] splitDelim(String aToken, boolean returnDelims) {
        // Each delimiter is a single character; with returnDelims true every delimiter comes back
        // as its own token. Without them "IL-2/3" gives "IL", "2", "3".
        StringTokenizer st = new StringTokenizer(aToken, delimiters, returnDelims);
        String[] tokens = new String[st.countTokens()];

        for (int i = 0, n = tokens.length; i < n; i++) {
            tokens[i] = st.nextToken();
        }

        return tokens;
    }

    /**
     * Unit detection; not implemented, always returns false.
     */
    public static boolean isUnit(String aToken) {
        return false;
    }

    /**
     * Split based on digit and greek, which is quite common in chemistry and biochemistry. A
     * trailing run of capitals after a lower-case letter is split off too, and every piece is
     * decapitalized.
     * 
     * @param aToken
     * @return array of split tokens
     */
    public static String[] splitGreekDigit(String aToken) {
        List tokens = new ArrayList();
        Matcher m = gdEnd.matcher(aToken);
        Stack s = new Stack();

        // Trailing pieces are pushed letter first, then name or number, so popping later restores
        // left-to-right order. "IL2R" gives "IL", "2", "R".
        while (m.matches()) {
            if (m.group(3).length() > 0)
                s.push(m.group(3));
            if (m.group(2).length() > 0)
                s.push(m.group(2));
            aToken = m.group(1);
            m = gdEnd.matcher(aToken);
        }
        // A token made only of a name or number leaves aToken empty, and no empty piece is added:
        // "alpha" gives "alpha".
        if (aToken.length() > 0) {
            m = capEnd.matcher(aToken);
            // Only a run of capitals after a lower-case letter is split: "ProteinABC" gives
            // "protein" and "ABC".
            if (m.matches()) {
                s.push(m.group(2));
                aToken = m.group(1);
            }
        }

        // "(.+)" requires a remainder, so a leading name or number is split off only when
        // something follows it: "alphaKinase" gives "alpha", "kinase".
        for (m = gdStart.matcher(aToken); m.matches(); m = gdStart.matcher(aToken)) {
            if (m.group(1).length() > 0) {
                tokens.add(decap(m.group(1)));
            }
            aToken = m.group(2);
        }
        if (aToken.length() > 0)
            tokens.add(decap(aToken));
        while (!s.isEmpty()) {
            tokens.add(decap((String) s.pop()));
        }

        String[] ta = new String[tokens.size()];
        tokens.toArray(ta);
        return ta;
    }

    /**
     * Lower-case a token made of one capital followed by lower-case letters; other tokens are
     * returned unchanged.
     * 
     * @param token
     */
    public static String decap(String token) {
        // Only one capital followed by lower-case letters is lowered: "Protein" becomes "protein",
        // while "DNA", "mRNA" and "R" are unchanged.
        Matcher m = capStart.matcher(token);
        if (m.matches()) {
            token = token.toLowerCase();
        }
        return token;
    }

    /**
     * Splits the sentence at white space, each word at the delimiters, then each piece at Greek
     * letter names and digits; the non-empty pieces come back in order.
     */
    public static String[] tokenize(String sen) {
        List tokens = new ArrayList();
        StringTokenizer words = new StringTokenizer(sen);
        while (words.hasMoreTokens()) {
            String[] parts = splitDelim(words.nextToken(), false);
            for (int i = 0; i < parts.length; i++) {
                String[] pieces = splitGreekDigit(parts[i]);
                for (int j = 0; j < pieces.length; j++)
                    if (pieces[j].length() > 0)
                        tokens.add(pieces[j]);
            }
        }
        return (String[]) tokens.toArray(new String[0]);
    }

    /**
     * Testing only
     */
    public static void main(String[] args) {
        String[] test = TokenAnalyzer.tokenize(args[0]);
        for (int i = 0; i < test.length; i++)
            System.out.println(test[i]);
    }
}
