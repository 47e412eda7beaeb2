package edu.iastate.jtm.gui;

import edu.iastate.jtm.EntityFinder;
import edu.iastate.jtm.assistant.Highlighter;

import java.util.Iterator;
import java.util.Map;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyledDocument;

/**
 * A highlightable text pane which colors the text when it is highlighted
 * 
 **/

public class HighlightableTextPane extends JTextPane implements Highlightable
{
	private boolean highlighted;
	private Map stylesheet;
	
	public boolean hasMoreText() {
		// nextText hands over the whole text at once, so after one highlight pass there is nothing
		// more.
		if (highlighted) return false;
		return true;
	}
	
	/** 
	 * Sets the styles to use in highlighting, where each of the Map's keys 
	 * is a hit value and each value is the AttributeSet applied to hits 
	 * with that value.
	 **/
	public void setStylesheet(Map sheet) {
		stylesheet = sheet;
	}
	
	/** Returns the next string to highlight. */
	public String nextText() { return getText(); }
	
	/** 
	 * Tells the implementer to take the hits from the text and highlight it.
	 **/
	public void highlight(Highlighter hl) {
		System.out.println("Highlighting "+hl.getHitsCount()+" hits.");
		int n = hl.getHitsCount();
		for (int i=0; i<n; i++) {			
			EntityFinder.Hit hit = hl.getHit(i);
			// highlight hit with attributes described by the hit value
			AttributeSet as = (AttributeSet)stylesheet.get(hit.getValue());
			// The selection serves as the styling range, so after highlighting it sits on the last
			// hit.
			setSelectionStart(hit.getLeft());
			setSelectionEnd(hit.getRight());
			// false merges the hit's attributes into the existing ones instead of replacing them.
			setCharacterAttributes(as, false);
			System.out.println(getSelectedText());
		}
		highlighted = true;
	}
	
	/** This subclass automatically resets its highlighted status when text changes */
	public void setText(String text) {
		// Clear the flag before changing text so the new text is offered for highlighting again.
		highlighted = false;
		super.setText(text);
	}
	
	/** Resets the highlighter for reuse with a new document */
	public void reset() {
		highlighted = false;
		// Takes the highlight styles off the text again, keeping its other attributes.
		StyledDocument doc = getStyledDocument();
		for (int i = 0; i < doc.getLength(); ) {
			Element run = doc.getCharacterElement(i);
			MutableAttributeSet plain = new SimpleAttributeSet(run.getAttributes());
			for (Iterator it = stylesheet.values().iterator(); it.hasNext(); )
				plain.removeAttributes(((AttributeSet)it.next()).getAttributeNames());
			i = run.getEndOffset();
			doc.setCharacterAttributes(run.getStartOffset(), i - run.getStartOffset(), plain, true);
		}
	}
	
}
