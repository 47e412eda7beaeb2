package edu.iastate.jtm.util;

/**
 * A character-to-type mapping used to examine an input string (character
 * sequence).
 */
public class CharType {
	
	/**
	 * Unspecified character type (default).
	 */
	public static final int OTHER = 0;
	
	/**
	 * Returned type of ends of strings, negative infinite pointer, etc.
	 */
	public static final int EOL = -1;

	/**
	 * Character-to-type mapping table.
	 */
	private int[] typeTable;
	
	/**
	 * Constructor. Initialize the type mapping table.
	 */
	public CharType () {
		// The table covers codes 0 to 127 only. Every entry starts at 0, which is OTHER, until
		// reset() sets it.
		typeTable = new int[128];
		// Overrides of reset() run here, before a subclass's own instance fields are initialised.
		// So reset() should rely only on constants or on captured final values.
		reset();
	}
	
	/**
	 * Reset the character-to-type mapping table. This function could be
	 * overridden to change the table.
	 */
	public void reset () {
		// No action performed.
	}
	
	/**
	 * Get the type of a character in the ASCII range.
	 * 
	 * @param c
	 *            the character specified
	 * @return the type of the character, or 0 (as {@link #OTHER}) if it is not
	 *         in the ASCII range or not defined
	 */
	public int getType (char c) {
		// A char is never negative, so only the upper bound filters. Non-ASCII characters give
		// OTHER, never EOL.
		return (c >= 0 && c <= 127) ? typeTable[c] : OTHER;
	}
	
	/**
	 * Get the type of a character in a string specified by an index. The return
	 * value returns the type of the character, notwithstanding that whether it
	 * is located in the ASCII range, or defined in the mapping table. For IO
	 * purpose, the function returns {@link #EOL} when the index has reached the
	 * end of the string.
	 * 
	 * @param str
	 *            the content of the string specified
	 * @param index
	 *            the index of the character
	 * @return the type of the character, or {@link #EOL} if it reaches the end
	 *         of the string
	 */
	public int getType (CharSequence str, int index) {
		// Only an index at or past the end gives EOL. A negative index reaches charAt and throws.
		return (index >= str.length()) ? EOL : getType(str.charAt(index));
	}
	
	/**
	 * Get the type of a character in a string specified by an index. The return
	 * value returns the type of the character, notwithstanding that whether it
	 * is located in the ASCII range, or defined in the mapping table. For IO
	 * purpose, returns {@link #EOL} when the index has reached the end of the
	 * string. This function parallels the previous function, with respect to
	 * character strings (arrays).
	 * 
	 * @param str
	 *            the content of the string specified
	 * @param index
	 *            the index of the character
	 * @param limit
	 *            the maximum of the index
	 * @return the type of the character, or {@link #EOL} if it reaches the end
	 *         of the string
	 */
	public int getType (char[] str, int index, int limit) {
		// The limit can cut the array short. For example, index 5 with limit 5 on a 10-char array
		// gives EOL.
		return (index >= limit || index >= str.length) ? EOL : getType(str[index]);
	}
	
	/**
	 * Set the type of a character in the ASCII range. If the input character is
	 * not located in the ASCII range, this function simply returns without
	 * action.
	 * 
	 * @param c
	 *            the character specified
	 * @param type
	 *            the type to be set
	 */
	public void setType (char c, int type) {
		// Characters outside 0 to 127 are silently ignored.
		if (c >= 0 && c <= 127) typeTable[c] = type;
	}
}
