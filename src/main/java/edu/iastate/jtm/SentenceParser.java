package edu.iastate.jtm;

import edu.iastate.jtm.util.ParenFinder;
import edu.iastate.jtm.util.SlidingWindow;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse the boundaries of sentences from a text string. Candidate boundaries within pairs of
 * parentheses are ignored unless requested otherwise, as are common abbreviations (such as
 * "i.e.", "e.g.") and a quote that follows a non-terminal character. Keep track the start- and
 * end-position of each sentence, so that the sentence string is not required for further
 * analysis. Also methods for exporting additional copy of the string are provided.
 * 
 * <p>
 * 
 * A candidate sentence boundary is . ? ! or a double quote followed by white space(s) and then a
 * capital letter, a digit, a quote, an underscore, or an opening bracket, parenthesis, brace or
 * angle. False positives are excluded through the isException() method.
 * </p>
 * 
 */
public class SentenceParser {

    /*
     * Candidate sentence boundary: terminal punctuation, white space(s), then a character that may
     * start a sentence.
     */
    private static final Matcher sbm = Pattern.compile("[\\?!\\\"\\.]\\s+[\\[\\\"\\d[A-Z]\\(\\{<'_]").matcher("");

    /**
     * Positions in heads and tails index into this sequence, so getSentence and copySentence read
     * it as it stands when they are called, not as it was during parse.
     */
    private CharSequence original; // store CharSequence to extract sequences

    private int capacity = 200; // current max number of sentences

    private int[] heads = new int[capacity]; // heads[0] is head of the 1st sentence

    private int[] tails = new int[capacity]; // tails[0] is exclusive end of the 1st sentence

    // number of sentences parsed in last run
    private int senCount;

    // internal parenthesis finder
    private ParenFinder pFinder = new ParenFinder();

    /**
     * Grows both arrays together from capacity to twice that (200 to 400) and copies every
     * existing entry, so heads and tails stay aligned by sentence index.
     */
    private void doubleCapacity() {
        int newCap = (capacity << 1);
        int[] newHeads = new int[newCap];
        int[] newTails = new int[newCap];
        for (int i = 0; i < capacity; i++) {
            newHeads[i] = heads[i];
            newTails[i] = tails[i];
        }
        heads = newHeads;
        tails = newTails;
        capacity = newCap;
    }

    /**
     * Parse the given text paragraph and mark boundaries of sentences.
     * 
     * @param sen
     *            input CharBuffer or String to parse sentences. It should contain one or more complete
     *            sentence(s).
     * @return the number of sentences in the given string or buffer; 0 on null or empty input
     */
    public int parse(CharSequence sen) {
        return parse(sen, false);
    }

    /**
     * Parse the given text paragraph and mark boundaries of sentences.
     * 
     * @param sen
     *            input CharBuffer or String to parse sentences. It should contain one or more complete
     *            sentence(s).
     * @param boundaryWithinParen
     *            whether a sentence boundary could occur inside a pair of parentheses
     * @return the number of sentences in the given string or buffer; 0 on null or empty input
     */
    public int parse(CharSequence sen, boolean boundaryWithinParen) {
        if (sen == null || sen.length() <= 0)
            return 0;

        original = sen;
        // Parenthesis positions are only computed when they are consulted; with
        // boundaryWithinParen true the test below short-circuits before inParen is reached.
        if (!boundaryWithinParen)
            pFinder.reset(original);

        senCount = 0;
        int stnStart = 0;
        // sbm and except1 are static and shared by every instance, so parse calls must not run
        // concurrently.
        sbm.reset(original);

        /*
         * Scan potential sentence boundaries. Exclude a boundary if inside a pair of parentheses,
         * or a false positive defined in isException().
         */
        while (sbm.find()) {
            // A boundary is kept only if inParen gives a negative value at the punctuation index
            // and the text up to and including that punctuation is not an exception.
            if ((boundaryWithinParen || pFinder.inParen(sbm.start()) < 0) &&
                    !isException(sen, sbm.start() + 1)) {
                // The sentence ends just after the punctuation, and the next begins at the
                // character that closed the match, skipping the white space. For "A b. C d." the
                // match spans 3 to 6, giving [0, 4) and a next start of 5.
                markSentence(stnStart, sbm.start() + 1); // mark previous sentence
                stnStart = sbm.end() - 1;
            }
        }
        // The remainder is always marked, so non-empty input yields at least one sentence, and
        // trailing text without terminal punctuation becomes the last one.
        markSentence(stnStart, sen.length());// total length

        return senCount;
    }

    private void markSentence(int start, int end) {
        heads[senCount] = start;
        tails[senCount] = end;
        senCount++;
        // Growing right after the increment keeps a free slot for the next call.
        if (senCount >= capacity)
            doubleCapacity();
    }

    /**
     * Get the number of sentences in the parsed paragraph.
     */
    public int getCount() {
        return senCount;
    }

    /**
     * Get the start-position of the count-th sentence in the original string or CharBuffer.
     * 
     * @param count
     *            the parsed sentence count, starting from zero
     */
    public int start(int count) {
        // Only the upper bound is checked; a negative count fails on the array access instead.
        if (count >= senCount)
            throw new RuntimeException("No such sentence: " + count);
        return heads[count];
    }

    /**
     * Get the end-position of the count-th sentence in the original string or CharBuffer.
     * 
     * @param count
     *            the parsed sentence count, starting from zero
     */
    public int end(int count) {
        if (count >= senCount)
            throw new RuntimeException("No such sentence: " + count);
        return tails[count];
    }

    /**
     * Extract a sentence from the original text, using the start and end positions.
     * 
     * @param count
     *            the parsed sentence count, starting from zero
     */
    public String getSentence(int count) {
        if (count >= senCount)
            throw new RuntimeException("No such sentence: " + count);
        return original.subSequence(heads[count], tails[count]).toString();
    }

    /**
     * Copy a sentence from the original string or CharBuffer to the dst, using the start and end
     * positions. dst.position() is advanced past the copy.
     * 
     * @param count
     *            the parsed sentence count, starting from zero
     */
    public void copySentence(int count, CharBuffer dst) {
        if (count >= senCount)
            throw new RuntimeException("No such sentence: " + count);
        // A CharBuffer indexes relative to its position, so buf.position() is added to reach the
        // backing array; the position must be the same as during parse. array() throws for buffers
        // without an accessible backing array.
        if (original instanceof CharBuffer) {
            CharBuffer buf = (CharBuffer) original;
            char[] array = buf.array();
            int start = buf.position() + heads[count];
            // dst must have room for the sentence, or put throws BufferOverflowException.
            dst.put(array, start, tails[count] - heads[count]);
        }
        else
            dst.put(getSentence(count));
    }

    /**
     * Get an array listing all sentences of current paragraph.
     * 
     * @return String array of all sentences
     */
    public String[] getAll() {
        String[] all = new String[senCount];
        for (int i = 0; i < senCount; i++)
            all[i] = getSentence(i);
        return all;
    }

    /**
     * Print all sentences in the parsed paragraph, with start/end positions.
     */
    public void printAll() {
        for (int i = 0; i < senCount; i++) {
            System.out.println("[" + this.start(i) + ", " + this.end(i) + "]");
            System.out.println(getSentence(i));
        }
    }

    // filter
    private static final Matcher except1 =
            Pattern.compile(".+(i\\.e\\.|e\\.g\\.|[^\\.?!][\"'])$").matcher("");

    /*
     * Check whether this identified end-of-sentence is false positive, namely an exception.
     * 
     * Note that pos = matcher.start() + 1, as is in parse(). It equals the length from the
     * beginning of the text to (including) an identified terminal punctuation mark. The text up to
     * there is an exception if it ends with "i.e.", "e.g." or a quote preceded by a non-terminal
     * character.
     */
    private boolean isException(CharSequence s, int pos) {
        // matches() tests the whole prefix, and ".+" needs at least one character before the
        // abbreviation or quote. For `He said "wait" Then` the prefix ends in `t"` and is
        // excluded; for `"Stop!" Then` it ends in `!"` and the boundary is kept.
        except1.reset(s.subSequence(0, pos));
        if (except1.matches())
            return true;
        return false;
    }

    /**
     * Testing only
     */
    public static void main(String[] args) {
        String[] sample =
                { "Secretin had no effect on the inhibition of enzyme secretion by a high concentration of carbamylcholine, indicating that the inhibition was not caused by lack of water and electrolyte secretion. The energy-producing metabolism was not affected since the ATP level in the pancreatic slices was the same in the presence of either inhibitory or optimal concentrations of secretagogues." };
        if (args.length > 0)
            sample = args;
        CharBuffer cb = CharBuffer.allocate(4000);
        SentenceParser sp = new SentenceParser();
        SlidingWindow sw = new SlidingWindow();
        for (int i = 0, n = sample.length; i < n; i++) {
            cb.put(sample[i]);
            // flip sets the limit to the sample length and the position to 0, so parse sees only
            // this sample and the reported positions are absolute in the buffer. A sample over
            // 4000 characters makes put throw.
            cb.flip();
            System.out.println("# of parsed sentences: " + sp.parse(cb, false));
            sp.printAll();
            for (int j = 0, m = sp.getCount(); j < m; j++) {
                // The limit is set before the position because position() throws when the new
                // position exceeds the current limit, which here is the previous sentence's end.
                cb.limit(sp.end(j));
                cb.position(sp.start(j));
                sw.resetWindow(cb, null);
                sw.printStrides();
            }
            // Resets position and limit so the next sample is written from index 0.
            cb.clear();
        }
    }
}
