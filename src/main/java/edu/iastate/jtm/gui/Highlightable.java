package edu.iastate.jtm.gui;

import edu.iastate.jtm.assistant.Highlighter;

/** 
 * The Highlightable interface represents a JTextComponent that can highlight 
 * the text it contains according to the Highlighter hits.
 * 
 **/

public interface Highlightable {
	
	/** Returns true if the highlighter hasn't seen the entire text yet. */
	boolean hasMoreText();
	
	/** Returns the next string to highlight. */
	String nextText();
	
	/** 
	 * Tells the implementer to take the hits from the text and highlight it.
	 **/
	void highlight(Highlighter highlighter);
	
	/** Resets the highlighter for reuse with a new document */
	void reset();
	
}
