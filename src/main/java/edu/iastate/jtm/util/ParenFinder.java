package edu.iastate.jtm.util;

import java.util.Stack;

/**
 * A parenthesis processor that traverses the parentheses present in a character
 * sequence (such as a sentence) with respect to their relative positions (and 
 * relationships) in the character sequence.
 * 
 * A parenthesis is a pair of delimiters (usually left first then right) used to
 * list earlier in any written text items which are to be regarded as a
 * subordinate or parenthetical part of the text. This class is designed to deal
 * with nested parentheses. The default delimiters are "()", "[]" and "{}". The
 * user can specify which character is taken as left, which is taken as right, by a
 * {@link CharType}, and thus it is so simple to include other delimiters for
 * parenthesis matching.
 *
 * @see ParenParser
 */
public class ParenFinder {

	/**
	 * An integer that denotes the left-parenthesisized.
	 */
	public static final int LEFT = 1001;
	
	/**
	 * An integer that denotes the right-parenthesisized.
	 */
	public static final int RIGHT = 1002;

	/**
	 * A type map that defines a set of delimiters for parenthesis in a strict
	 * sense. There might be six delimiters as the left or right parenthesis.
	 */
	public static final CharType DEF_PAREN_TYPE = new CharType() {
		// These are the same six delimiters, with the same 1001/1002 values, as
		// ParenParser.STRICT_TYPE, so either table works with both classes.
		public void reset() {
			setType('(', ParenFinder.LEFT);
			setType('[', ParenFinder.LEFT);
			setType('{', ParenFinder.LEFT);
			setType(')', ParenFinder.RIGHT);
			setType(']', ParenFinder.RIGHT);
			setType('}', ParenFinder.RIGHT);
		}
	};
	
	/**
	 * Initial capacity of total number of stored parentheses.
	 */
	private int capacity;
	
	/**
	 * Storage of the left positions.
	 */
	private int[] leftPos;

	/**
	 * Storage of the right positions.
	 */
	private int[] rightPos;
	
	/**
	 * Stack of the unpaired left parentheses during traverse. When a parenthesis
	 * is found a right, the latest unpaired left is paired and thus removed from
	 * the unpaired stack.
	 */
	private Stack unpaired;
	
	/**
	 * List of the indexes of the parentheses. It could be considered as a 
	 * mapping between the internal ID (index) and the public ID (order).
	 */
	private Integer[] indexes;
	
	/**
	 * Total number of the parentheses found.
	 */
	private int parenCount;
	
	/**
	 * The character mapping scheme identifying the parentheses.
	 */
	private CharType parenType = DEF_PAREN_TYPE;
	
	public ParenFinder () {
		// Storage starts with 20 pairs and doubles whenever it fills.
		this.capacity = 20;
		leftPos = new int[capacity];
		rightPos = new int[capacity];
		unpaired = new Stack();
		indexes = new Integer[capacity];
		// Each indexes[i] holds the boxed value i. IDs are boxed once here, not on every push.
		for (int i = 0; i < capacity; i ++) indexes[i] = new Integer(i);
	}

	/**
	 * Constructor. User-defined delimiters for left and right parentheses are
	 * used instead of the default delimiters.
	 * 
	 * @param pt the character type of the delimiters
	 */
	public ParenFinder (CharType pt) {
		this();
		// this() runs first, so the default table is replaced here.
		this.parenType = pt;
	}

	/**
	 * Constructor. This function is a simplified version of
	 * {@link #ParenFinder(CharType)} for processing monosyllabic parentheses.
	 * 
	 * @param left the left delimiter
	 * @param right the right delimiter
	 */
	public ParenFinder (char left, char right) {
		this();
		// Characters outside ASCII are ignored by setType, so they never match. If left equals
		// right, the later RIGHT setting wins.
		setParenChar(left, right);
	}

	/**
	 * Set the parenthesis delimiters with a specified CharType object.
	 * 
	 * @param pt characters corresponding to the parentheses.
	 */
	public void setParenType (CharType pt) {
		parenType = pt;
	}

	/**
	 * Get the parenthesis delimiters.
	 * 
	 * @return pt in use (for parenthesis).
	 */
	public CharType getParenType () {
		return parenType;
	}
	
	/**
	 * Set the user-defined parentheses delimiters. Note only two characters used for
	 * the left and right parenthesis are accepted in this simplified version. To
	 * include more in a more complicated case, a separate CharType object is required.
	 * 
	 * @param left the left delimiter
	 * @param right the right delimiter
	 */
	public void setParenChar(final char left, final char right) {
		// The anonymous class's reset() runs from the CharType constructor and fills the table
		// with the captured final parameters.
		parenType = new CharType() {
			public void reset() {
				setType(left, ParenFinder.LEFT);
				setType(right, ParenFinder.RIGHT);
				// Only these two chars are considered parentheses.
			}
		};
	}

	/**
	 * Double the capacity initiated for the parentheses structure. Moving the data
	 * into the extended arrays and reallocation is inevitable.
	 */
	private void doubleCapacity () {
		// n is the old capacity. All n slots are copied, and the new slots get fresh boxed IDs and
		// -1 positions, as reset gives the first ones.
		int n = capacity;
		capacity *= 2;
		int[] newLeftPos = new int[capacity];
		int[] newRightPos = new int[capacity];
		Integer[] newIndexes = new Integer[capacity];
		for (int i = 0; i < n; i ++) {
			newLeftPos[i] = leftPos[i];
			newRightPos[i] = rightPos[i];
			newIndexes[i] = indexes[i];
		}
		for (int i = n; i < capacity; i ++) {
			newIndexes[i] = new Integer(i);
			newLeftPos[i] = newRightPos[i] = -1;
		}
		leftPos = newLeftPos;
		rightPos = newRightPos;
		indexes = newIndexes;
	}
	
	/**
	 * Reset the parentheses structure with a character sequence.
	 * 
	 * @param sen the character sequence to be processed
	 */
	public void reset (CharSequence sen) {
		// All earlier state is cleared, so each sequence is analysed on its own.
		reset();
		for (int i = 0, n = sen.length(); i < n; i ++) {
			// Any type other than LEFT or RIGHT is ignored.
			switch (parenType.getType(sen.charAt(i))) {
				case LEFT : processLeft(i); break;
				case RIGHT: processRight(i);
			}
		}
	}

	/**
	 * Process the right parenthesis at a specified position. If it has a counterpart,
	 * then the left parenthesis and this right parenthesis are paired.
	 * 
	 * @param i position of a sentence that this parenthesis is found. 
	 */
	public void processRight (int i) {
		// A right with no open left is dropped and leaves no record.
		if (unpaired.isEmpty()) return; // No unpaired parentheses exists.
		Integer id = (Integer) unpaired.pop();
		// The innermost open left gets this position. In "(a[b])", ID 1 (left 2) gets 4 and ID 0
		// (left 0) gets 5. Any right closes any left, so "(]" still pairs.
		rightPos[id.intValue()] = i; // This right parenthesis pairs with the last left.
	}

	/**
	 * Process the left parenthesis at a specified position. The parenthesis is added to
	 * stack before the next right one is found, i.e. before the parentheses getting
	 * paired.
	 * 
	 * @param i position of a sentence that this parenthesis is found. 
	 */
	public void processLeft (int i) {
		// IDs are given in order of left position, so leftPos rises with the ID. getLeftId relies
		// on this.
		leftPos[parenCount] = i; // A new left parenthesis occurs.
		unpaired.push(indexes[parenCount]); // Push this parenthesis (as id) into the stack.
		parenCount ++; // Increment the number of parentheses.
		// Growth happens as soon as the last slot is used, so the next left always has room. The
		// 20th left grows capacity to 40.
		if (parenCount == capacity) doubleCapacity(); // Storage is full, double the capacity.
	}
	
	/**
	 * Reset the parentheses structure before the process can resume.
	 */
	public void reset () {
		parenCount = 0;
		unpaired.clear();
		// -1 marks a left with no right, so such a left never encloses a position in inParen.
		for (int i = 0; i < capacity; i ++) leftPos[i] = rightPos[i] = -1;
	}
	
	/**
	 * Get the total number of parentheses identified by the finder.
	 * 
	 * @return total number of parentheses found.
	 */
	public int getParenCount () {
		return parenCount;
	}
	
	/**
	 * Get the left position of the <i>i</i>-th parenthesis. The index starts with
	 * 0, not 1.
	 * 
	 * @param i specifying the index.
	 * @return the left position of the i-th parenthesis, or -1 if the index is
	 *         out of range.
	 */
	public int getLeftPosition (int i) {
		if (i < 0 || i >= parenCount) return -1;
		return leftPos[i];
	}

	/**
	 * Get the right position of the <i>i</i>-th parenthesis. The index starts with
	 * 0, not 1.
	 * 
	 * @param i specifying the index.
	 * @return the right position of the i-th parenthesis, or -1 if the index is
	 *         out of range.
	 */
	public int getRightPosition (int i) {
		if (i < 0 || i >= parenCount) return -1;
		return rightPos[i];
	}
	
	/**
	 * Given a position, get the ID of the parenthesis of which the scope (contents)
	 * contain the position.
	 * 
	 * @param pos the position to be checked
	 * @return the ID of the parenthesis considered enclosing the position, or -1 if
	 *         no parenthesis encloses the position
	 */
	public int inParen (int pos) {
		// IDs are scanned in left order, so the first hit is the outermost enclosing pair. In
		// "(a[b])", position 3 gives ID 0. The delimiter positions count as inside.
		for (int i = 0; i < parenCount; i ++)
			if (pos >= leftPos[i] && pos <= rightPos[i]) return i;
		return -1;
	}
	
	/**
	 * Judge whether a parenthesis encloses a given position.
	 * 
	 * @param pos the position to be checked
	 * @param id the ID of the parenthesis considered
	 * @return true if the text position falls into the parenthesis
	 */
	public boolean inParen (int pos, int id) {
		// id is not checked against getParenCount().
		if (pos >= leftPos[id] && pos <= rightPos[id]) return true;
		else return false;
	}

	/**
	 * Get the ID of the parenthesis which the specified position belongs to. If the
	 * position is the left position of any parenthesis, then the ID of that parenthesis
	 * is returned.
	 * 
	 * @param pos index specifying a character in the sequence.
	 * @return the ID of a parenthesis that has a left position coincides with this 
	 *         position. If the position is not a left, -1 is returned.
	 */
	public int getLeftId (int pos) {
		for (int i = 0; i < parenCount; i ++) {
			if (pos == leftPos[i]) return i;
			// Because leftPos rises with the ID, the scan can stop once it passes pos.
			if (pos < leftPos[i]) return -1;
		}
		return -1;
	}

	/**
	 * Get the right position which the specified position matches and pairs with. If
	 * the position is the left position of any parenthesis, then the right position of
	 * that parenthesis is returned.
	 * 
	 * @param pos index specifying a character in the sequence.
	 * @return the right position of a parenthesis that has a left position coincides
	 *         with this position. If the position is not a left, -1 is returned.
	 */
	public int getPairedRightPosition (int pos) {
		int pairId = getLeftId(pos);
		return (pairId >= 0) ? rightPos[pairId] : -1;
	}

	/**
	 * Get the ID of the parenthesis which the specified position belongs to. If the
	 * position is the right position of any parenthesis, then the ID of that parenthesis
	 * is returned.
	 * 
	 * @param pos index specifying a character in the sequence.
	 * @return the ID of a parenthesis that has a right position coincides with this 
	 *         position. If the position is not a right, -1 is returned.
	 */
	public int getRightId (int pos) {
		for (int i = 0; i < parenCount; i ++) {
			// Right positions are not ordered by ID, so every pair is scanned.
			if (pos == rightPos[i]) return i;
		}
		return -1;
	}
	
	/**
	 * Get the left position which the specified position matches and pairs with. If
	 * the position is the right position of any parenthesis, then the left position of
	 * that parenthesis is returned.
	 * 
	 * @param pos index specifying a character in the sequence.
	 * @return the left position of a parenthesis that has a right position coincides
	 *         with this position. If the position is not a right, -1 is returned.
	 */
	public int getPairedLeftPosition (int pos) {
		int pairId = getRightId(pos);
		return (pairId >= 0) ? leftPos[pairId] : -1;
	}

	/**
	 * Does the parentheses structure come to a balance? It requires the left and right 
	 * parentheses paired perfectly in that the parentheses structure ends in a complete
	 * pairings of them.
	 * 
	 * @return whether the parentheses structure is balanced.
	 */
	public boolean isBalanced () {
		// Only open lefts count. Stray rights are dropped, so "a)b" reports balanced.
		return unpaired.isEmpty();
	}
	
	/**
	 * Is this parenthesis balanced? A balanced parenthesis is paired with a right, and
	 * the right is after the left. The return value effectively tells whether a position
	 * is nonnegative.
	 * 
	 * @param pid the ID of the parenthesis being checked
	 * @return true iff pid is no more than the current count and the position is both
	 *         left-paired and nonnegative 
	 */
	public boolean isPairBalanced (int pid) {
		if (pid < 0 || pid >= parenCount) return false;
		// A paired right always follows its left, so it is at least 1. Unpaired entries hold -1.
		return rightPos[pid] > 0; 
	}
	
	/**
	 * Is (one of) the parenthesis of this left position balanced? A balanced
	 * parenthesis is paired with a right, and the right is after the left. The return 
	 * value effectively tells whether a position is nonnegative.
	 * 
	 * @param leftPosition the specified left position.
	 * @return true if a parenthesis with this left position exists and is balanced.
	 */
	public boolean isLeftBalanced (int leftPosition) {
		for (int i = 0; i < parenCount; i ++) {
			// Left positions are distinct, so at most one ID matches.
			if (leftPosition == leftPos[i]) return (rightPos[i] > 0);
		}
		return false;
	}
	
	/**
	 * Is (one of) the parenthesis of this right position balanced? As the finder would
	 * not treat an unpaired right.
	 * 
	 * @param rightPosition the specified right position.
	 * @return true if a parenthesis with this right position exists. It is simply a
	 * pairing indicator.
	 */
	public boolean isRightBalanced (int rightPosition) {
		for (int i = 0; i < parenCount; i ++) {
			if (rightPosition == rightPos[i]	) return true;
		}
		return false;
	}
	
	/**
	 * Print out the structure of the parentheses.
	 */
	public void printParenthesesPositions () {
		for (int i = 0; i < parenCount; i ++) {
			System.out.println("Pair " + i + ": " + leftPos[i] + "  " + rightPos[i]);
		}		
	}
	
	public static void main (String args[]) {
		ParenFinder pf = new ParenFinder();
		String[] sample = {"java -cp lib/jargs.jar:lib/dom4j-full.jar:lib/Piccolo.jar:lib(/my(sql-connector-java)" +
				"-3.0).8-sta(bl[e]-bin.j(ar:class/ ChemicalFinder)2 -t 1 -d cleaned.dic -l $filename >>sLog.txt"};
		if (args.length > 0) sample = args;
		
		for (int i = 0, n = sample.length; i < n; i ++) {
			System.out.println(sample[i]);
			pf.reset(sample[i]); // process the string
			pf.printParenthesesPositions();
		}
	}
}
