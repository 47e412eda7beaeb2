package edu.iastate.jtm.util;

import java.nio.CharBuffer;
import java.util.Stack;

/**
 * Sliding Window over a char sequence.
 * <ul>
 * <li>Start with one token and expand with adjacent strides.</li>
 * <li>Beginning and ending strides share borders with the window.</li>
 * </ul>
 */
public class SlidingWindow {

    private CharSequence original;
    /**
     * Each stride is a half-open char range [start, end) into original; the window spans stride
     * indexes winStart..winEnd, both inclusive.
     */
    private Stride[] strides;
    /**
     * Boxed stride indexes are made once, so pushing onto toSkip allocates nothing per bracket.
     */
    private Integer[] skipIndexes;
    private int capacity = 200;

    private int winStart;
    private int winEnd;
    /**
     * Stride index of the mark, or -1 when unset, which fails markValid as long as winStart is not
     * negative.
     */
    private int winMark;
    /**
     * Index of the last stride of the sentence; -1 before the first markStart.
     */
    private int maxStride;

    private boolean splitDigit;
    private CharType charType;
    private ParenFinder parenFinder;
    /**
     * Indexes of strides whose opening bracket still waits for its closing one, innermost on top.
     */
    private Stack toSkip;

    public static final int SPACE = 1;
    public static final int DASH = 5;
    public static final int PUNC  = 6;
    public static final int LEFT  = 10;
    public static final int RIGHT = 11;
    public static final int LETTER = 20;
    public static final int DIGIT  = 30;

    private static final CharType defaultCharType = new CharType() {
	public void reset() {
	    setType(' ', SPACE);
	    setType('-', DASH);
	    // A slash splits like a space, so "p63/P504S" becomes two strides.
	    setType('/', SPACE);
	    setType('(', LEFT);
	    setType('[', LEFT);
	    setType('{', LEFT);
	    setType(')', RIGHT);
	    setType(']', RIGHT);
	    setType('}', RIGHT);
	    setType(',', PUNC);
	    setType('.', PUNC);
	    setType(';', PUNC);
	    for ( char c = 'a'; c <= 'z'; c++ ) setType(c, LETTER);
	    for ( char c = 'A'; c <= 'Z'; c++ ) setType(c, LETTER);
	    for ( char c = '0'; c <= '9'; c++ ) setType(c, DIGIT);
	}
    };

    public SlidingWindow(boolean split) {
	strides = new Stride[capacity];
	skipIndexes = new Integer[capacity];
	for ( int i = 0; i < capacity; i++ ) {
	    strides[i] = new Stride();
	    skipIndexes[i] = new Integer(i);
	}
	charType = defaultCharType;
	parenFinder = new ParenFinder();
	toSkip = new Stack();
	splitDigit = split;
	unmark();
    }

    public SlidingWindow() {
	this(true);
    }

    public void setSplitDigit(boolean sp) {
	splitDigit = sp;
    }

    private void doubleCapacity() {
	// Existing Stride objects are kept, so indexes already stored stay valid; e.g. 200 slots
	// become 400.
	int newCap = capacity<<1;
	Stride[] newStr = new Stride[newCap];
	Integer[] newSkip = new Integer[newCap];
	for ( int i = 0; i < capacity; i++ ) {
	    newStr[i] = strides[i];
	    newSkip[i] = skipIndexes[i];
	}
	for ( int i = capacity; i < newCap; i++ ) {
	    newStr[i] = new Stride();
	    newSkip[i] = new Integer(i);
	}
	strides = newStr;
	skipIndexes = newSkip;
	capacity = newCap;
    }

    /** Set CharType */
    public void setCharType(CharType ct) {
	charType = ct;
    }

    /** If the window starts from the beginning. */
    public boolean atStart() {
	if ( winStart <= 0 ) return true;
	return false;
    }

    /** If a stride starts from the beginning. */
    public boolean atStart(int id) {
	if ( id <= 0 ) return true;
	return false;
    }

    /** If the window ends at the end of strides. */
    public boolean reachEnd() {
	if ( winEnd >= maxStride ) return true;
	return false;
    }

    /** If a stride ends at the end of strides. */
    public boolean reachEnd(int id) {
	if ( id >= maxStride ) return true;
	return false;
    }

    public int start() {
	return winStart;
    }

    public void start(int s) {
	winStart = s;
    }

    public int end() {
	return winEnd;
    }

    public void end(int e) {
	winEnd = e;
    }

    /** Mark the end of the window. */
    public void mark() {
	winMark = winEnd;
    }

    /** If mark is valid: between window's start and end. */
    public boolean markValid() {
	if ( winMark >= winStart && winMark <= winEnd ) return true;
	return false;
    }

    /** Reset mark. */
    public void unmark() {
	winMark = -1;
    }

    /** Reset the short window to the first stride and copy it to dst. */
    public int resetWindow(CharBuffer dst) {
	winEnd = 0;
	winStart = 0;
	winMark = -1;
	return copyWindow(dst);
    }

    /**
     * Char position of the closing bracket the scan waits for, or -1 when none.
     */
    private int waitForSkip = -1;

    /** Buffer the whole sentence and reset the short window. */
    public int resetWindow(CharSequence sen, CharBuffer dst) {
	original = sen;
	// Starts at -1 so the first opening bracket is counted as 0.
	int leftCount = -1;
	toSkip.clear();
	// Only strides used by the previous sentence need clearing.
	for ( int i = 0; i <= maxStride; i++ ) strides[i].clear();
	maxStride = -1;

	parenFinder.reset(original);
	int preType = SPACE, postType = -1;

	int n = original.length();
	// Runs to n inclusive so the position past the last char can close a stride still open.
	for ( int i = 0; i <= n; i++ ) {
	    int type = charType.getType(original, i);
	    switch (type) {
		case DIGIT:
		    // With splitDigit, "HSD1" gives "HSD" and "1"; a letter after a digit never splits, so
		    // "11beta" stays whole.
		    if ( preType == RIGHT || preType == SPACE ||
			(splitDigit&&preType == LETTER) ) {
			if ( preType == RIGHT || (splitDigit&&preType == LETTER) )
			    markEnd(i);
			markStart(i);
		    }
		    preType = type;
		    break;
		case LEFT:
		    leftCount++;
		    // A bracket glued to a word ends it, so "NAD(2)" gives "NAD" and "(2)".
		    if ( preType != SPACE ) {
			markEnd(i);
		    }
		    // Consecutive opening brackets share one stride.
		    if ( preType != LEFT ) {
			markStart(i);
		    }
		    // Only a bracket group after a space, outside the first stride, can be skipped; skipTo
		    // holds the closing char position until markSkip replaces it with a stride index.
		    if ( preType == SPACE && maxStride > 0 ) {
			int pairedRight = parenFinder.getRightPosition(leftCount);
			if ( pairedRight > 0 ) {
			    waitForSkip = pairedRight;
			    strides[maxStride].setSkipTo(pairedRight);
			    toSkip.push(skipIndexes[maxStride]);
			}
		    }
		    preType = type;
		    break;
		case RIGHT:
		    if ( preType == SPACE ) {
			markStart(i);
		    }
		    if ( i == waitForSkip ) {
			markSkip(i);
		    }
		    preType = type;
		    break;
		case DASH:
		    postType = charType.getType(original,i+1);
		    // A dash inside a word separates it and belongs to neither stride: "high-grade" gives
		    // "high" and "grade".
		    if ( preType != SPACE && preType != LEFT &&
			postType != SPACE && postType != RIGHT ) {
			markEnd(i);
			preType = SPACE;
			break;
		    }
		    if ( preType == SPACE ) markStart(i);
		    // OTHER matches none of the tests above, so a leading dash stays in the token that follows.
		    preType = CharType.OTHER;
		    break;
		case PUNC:
		    // Punctuation after a word stays in that word's stride, e.g. "2002;".
		    if ( preType == SPACE ) {
			markStart(i);
		    }
		    preType = type;
		    break;
		case SPACE:
		    if ( preType != SPACE ) markEnd(i);
		    preType = type;
		    break;
		case CharType.EOL:
		    if ( preType != SPACE ) markEnd(i);
		    break;
		default:
		    if ( preType == RIGHT || preType == SPACE ) {
			if ( preType == RIGHT ) {
			    markEnd(i);
			}
			markStart(i);
		    }
		    preType = type;
		    break;
	    }
	}

	return resetWindow(dst);
    }

    /** Point the short window to the first token. */
    public void resetSize() {
	winEnd = winStart;
    }

    /** Point the short window to the mark. */
    public void resetSizeToMark() {
	if ( markValid() ) winEnd = winMark;
    }

    /** Expand the short window with adjacent stride.
     *  Returns number of chars copied.
     */
    public int expandWindow(CharBuffer dst, boolean skipParen, 
	    boolean skipSpace) {

	if ( reachEnd() )return 0;

	// The old end stride gives the copy start when skipSpace is false, so the gap before the new
	// stride is copied too.
	Stride currentEndStride = strides[winEnd++];
	Stride newEndStride = strides[winEnd];

	if ( skipParen ) {
	    int skipTo = newEndStride.getSkipTo();
	    if ( skipTo >= 0 ) {
		// Jump to the stride holding the closing bracket, then take the stride after it; the
		// bracket text is not copied here.
		winEnd = skipTo;
		// winEnd stays moved even when this returns 0.
		if ( reachEnd() )return 0;
		currentEndStride = strides[winEnd++];
		newEndStride = strides[winEnd];
	    }
	}

	int from = 0;
	if ( skipSpace )
	    from = newEndStride.getStart();
	else
	    from = currentEndStride.getEnd();
	return copyFromTo(dst, from, newEndStride.getEnd());
    }

    /**
     * Slide the short window forward.
     *	@param dst  destination to host the copied chars.
     *	@param skipParen if paren contains a non-space stride.
     *	@param skipSpace whether to copy the space between the strides.
     *	@return number of chars copied.
     */
    public int slideWindow(CharBuffer dst, boolean skipParen, 
	    boolean skipSpace) {
	int copied = expandWindow(dst, skipParen, skipSpace);
	// The start moves only when something was copied, so a failed expand leaves it in place.
	if ( copied > 0 ) winStart++;
	return copied;
    }

    /**
     * Walk the short window forward.
     *	@param dst  destination to host the copied chars.
     *	@param skipParen if paren wraps a non-space stride.
     *	@param skipSpace whether to copy the space between the strides.
     *	@return number of chars copied.
     */
    public int walkWindow(CharBuffer dst, boolean skipParen, 
	    boolean skipSpace) {
	int copied = expandWindow(dst, skipParen, skipSpace);
	winStart = winEnd;
	return copied;
    }

    /** Skip the parentheses immediately following the short window. 
     *  @return number of chars copied.
     */
    public int skip(CharBuffer content) {
	if ( !reachEnd() ) {
	    // Copies only the bracket contents: brackets at 10 and 14 copy positions 11 to 13.
	    int skipTo = strides[winEnd+1].getSkipTo();
	    if ( skipTo >= 0 ) {
		int skipId = parenFinder.getLeftId(strides[winEnd+1].getStart());
		int skipLeft = parenFinder.getLeftPosition(skipId)+1;
		int skipRight = parenFinder.getRightPosition(skipId);
		winEnd = skipTo;
		return copyFromTo(content, skipLeft, skipRight);
	    }
	}
	return 0;
    }

    public int getSkipTo(int i) {
	return strides[i].getSkipTo();
    }

    /** Copy window to char bufer dst.
     *  @return number of chars copied.
     */
    public int copyWindow(CharBuffer dst) {
	return copyFromTo(dst, getWindowStartPosition(),
	    getWindowEndPosition());
    }

    /** Get the string of short window. */
    public String getWindowText() {
	return getFromTo(getWindowStartPosition(),
	    getWindowEndPosition());
    }

    /** Get the whole sentence window. */
    public String getAllText() {
	return original.toString();
    }

    public int length() {
	return original.length();
    }

    public int getWindowStartPosition() {
	return strides[winStart].getStart();
    }

    public int getWindowEndPosition() {
	return strides[winEnd].getEnd();
    }

    /** Copy buffered chars from window start to mark into char bufer dst.
     *  @return number of chars copied.
     */
    public int copyToMark(CharBuffer dst) {
	if ( !markValid() ) return -1;
	Stride startStride = strides[winStart];
	Stride markedStride = strides[winMark];
	return copyFromTo(dst, startStride.getStart(), markedStride.getEnd());
    }

    /** Copy buffered chars from mark to the end into char buffer dst.
     *  @return number of chars copied, 0 if not.
     */
    public int copyFromMark(CharBuffer dst) {
	if ( !markValid() ) return -1;
	if ( winMark == winEnd ) return 0;
	Stride nextStride = strides[winMark+1];
	Stride endStride = strides[winEnd];
	return copyFromTo(dst, nextStride.getStart(), endStride.getEnd());
    }

    public int copyFromTo(CharBuffer dst, int from, int to) {
	int length = to - from;
	// The length is returned even when nothing is put, e.g. for a null dst or an empty or reversed
	// range.
	if ( length > 0 && dst != null && original != null ) {
	    // Stride positions are relative to the buffer position, as CharSequence access on a
	    // CharBuffer is, so the array index adds it and the array offset.
	    if ( original instanceof CharBuffer && ((CharBuffer) original).hasArray() ) {
		CharBuffer buffer = (CharBuffer) original;
		char[] array = buffer.array();
		int start = buffer.arrayOffset() + buffer.position() + from;
		dst.put(array, start, length);
	    }
	    else {
		dst.put(original.subSequence(from,to).toString());
	    }
	}
	return length;
    }

    public boolean nextSkippable() {
	if ( !reachEnd() ) {
	    if ( strides[winEnd+1].getSkipTo() >= 0 )
		return true;
	    else
		return false;
	}
	return false;
    }

    private String getFromTo(int from, int to) {
	int length = to - from;
	if ( length > 0 ) {
	    return original.subSequence(from, to).toString();
	}
	// An empty or reversed range yields null, not an empty string.
	return null;
    }

    public void printStrides() {
	for ( int i = 0; i <= maxStride; i++ ) {
	    System.out.println("Stride #" + i + "-->" + strides[i].toString());
	}
    }

    /** Maintain the stride collection for positions. */
    public class Stride { // inner class for SlidingWindow, initialized there
	
	private int start;
	private int end;
	private int skipTo = -1;

	public Stride() {
	}

	public Stride(int s) {
	    start = s;
	}

	public Stride(int s, int e) {
	    start = s;
	    end = e;
	}

	public void clear() {
	    skipTo = -1;
	    end = -1;
	    start = -1;
	}

	public void setStart(int s) {
	    start = s;
	}

	public int getStart() {
	    return start;
	}

	public void setEnd(int e) {
	    end = e;
	}

	public int getEnd() {
	    return end;
	}

	public void setSkipTo(int s) {
	    skipTo = s;
	}

	public int getSkipTo() {
	    return skipTo;
	}

	public int copyText(CharBuffer dst) {
	    return copyFromTo(dst, start, end);
	}

	public String getText() {
	    return getFromTo(start, end);
	}

	public String toString() {
	    return getText() + "  {" + start + ", " + end + ", " + skipTo + "}";
	}
    }

    private void markStart(int position) {
	// A new stride cannot open while the current one is still marked open (end -1 after clear).
	if ( maxStride >= 0 && strides[maxStride].getEnd() < 0 ) {
	    quitMarking(position);
	    return;
	}
	if ( maxStride == capacity-1 ) {
	    doubleCapacity();
	}
	strides[++maxStride].setStart(position);
    }

    private void markEnd(int position) {
	if ( strides[maxStride].getStart() < 0 ) {
	    quitMarking(position);
	    return;
	}
	strides[maxStride].setEnd(position);
    }

    private int markSkip(int position) {
	// quitMarking throws, so pop is never reached on an empty stack.
	if ( toSkip.isEmpty() ) {
	    quitMarking(position);
	}
	int skipId = ((Integer) toSkip.pop()).intValue();
	// From here skipTo of the opening stride is a stride index, not a char position.
	strides[skipId].setSkipTo(maxStride);
	if ( toSkip.isEmpty() ) {
	    waitForSkip = -1;
	}
	else {
	    // The outer bracket's skipTo is still its closing char position.
	    waitForSkip = strides[((Integer) toSkip.peek()).intValue()].getSkipTo();
	}
	return skipId;
    }

    private void quitMarking(int index) {
	System.err.println("Unexpected char sequence at: " + index);
	System.err.println("In sentence: " + original.toString());
	throw new RuntimeException("Unrecoverable error in SlidingBuffer.");
    }

    // Unit Test
    public static void main(String[] args) {
	CharBuffer big = CharBuffer.allocate(2000);
	CharBuffer small = CharBuffer.allocate(500);
	RunningBuffer rb = new RunningBuffer(small);
	SlidingWindow sw = new SlidingWindow();
	String[] sample = {
	    "1-amino-2-propanol dehydrogenase",
	    "in the 11beta-HSD1 or 11beta-HSD2 genes",
            "(-)-(1S,5S)-pinene synthase",
            "D-(-)-butanediol dehydrogenase",
            "D-1-amino-2-propanol:NAD(2) oxidoreductase",
	    "(J Biol Inorg Chem 2002; 7:704-712), are carried out for "+
		"both the free and the complexed enzyme.",
	    "We studied the usefulness of a p63/P504S immunostain \"cocktail\" "+
		"in evaluation of prostate biopsy specimens containing "+
		"atypical acini suspicious for adenocarcinoma (AASA), "+
		"high-grade prostatic intraepithelial neoplasia (HPIN), and "+
		"small foci of adenocarcinoma and tested the sensitivity and "+
		"specificity of the immunostain with tissue microarrays "+
		"(TMAs) constructed from prostatectomy and lymphadenectomy "+
		"specimens.",
            "Liver enzyme elevations are common in human immunodeficiency "+
		"virus (HIV)-infected patients, and their diagnosis or "+
		"management may be difficult because of the intricacies of "+
		"the pathogenic mechanisms involved.",
            "A unique feature of fatty acid synthase (FAS), type II of "+
		"higher plants and bacteria is 3-oxoacyl-[acyl-carrier-protein "+
		"(ACP)] synthase III (KAS III), which catalyses the committing "+
		"condensing reaction."
	};
	if ( args.length > 0 ) {
	    sample = args;
	}

	int n = sample.length;
	for ( int i = 0; i < n; i++ ) {
	    big.put(sample[i]);
	    // flip makes position 0 and limit the sentence length, matching the stride offsets.
	    big.flip();
	    sw.resetWindow(big, small);
	    System.out.println(rb.getString(true));
	    sw.printStrides();
	    while ( !sw.reachEnd() ) {
		System.out.println(sw.getWindowText());
		sw.expandWindow(small, true, true);
		System.out.println(rb.getString(true));
	    }
	    System.out.println(sw.getWindowText());
	    big.clear();
	}
    }
}
