package edu.iastate.jtm.gui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * An expandable label is a label that expands between long- and short-forms 
 * when clicked.
 * 
 **/

public class ExpandableLabel extends JLabel
{
	private String longForm, longTip;
	private String shortForm, shortTip;
	
	private boolean expanded;
	
	/**
	 * Mouse click listener for all expandable labels
	 */
	private static MouseListener expander = new MouseAdapter() {
		// One static listener serves every instance. The source cast means it may only be added to
		// ExpandableLabels.
		public void mouseClicked(MouseEvent e) {
			// Right clicks never toggle the form.
			if (SwingUtilities.isRightMouseButton(e)) return;
			ExpandableLabel self = (ExpandableLabel)e.getSource();
			self.expand(!self.expanded);
		}
		public void mouseEntered(MouseEvent e) {
			Component self = e.getComponent();
			self.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}		
	};
	
	/** 
	 * Constructs an expandable label.
	 * @param lf the long-form text of the label
	 * @param sf the short-form text of the label
	 * @param lt the long-form tool-tip text of the label
	 * @param st the short-form tool-tip text of the label
	 */
	public ExpandableLabel(String lf, String sf, String lt, String st) {
		longForm = lf; longTip = lt;
		shortForm = sf; shortTip = st;
		addMouseListener(expander);
		// Starting in short form ensures the text and tooltip are set even before the first click.
		expand(false);
	}
	
	/** 
	 * Constructs an expandable label.
	 * @param lf the long-form text of the label
	 * @param sf the short-form text of the label
	 */
	public ExpandableLabel(String lf, String sf) {
		this(lf, sf, null, null);
	}
	
	/** Expands/shrinks the label. */
	public void expand(boolean exp) {
		if (exp) {
			expanded = true;
			setText(longForm);
			// A null tooltip falls back to a prompt naming the other form.
			if (longTip!=null) setToolTipText(longTip);
			else setToolTipText("Click to show short format");	
		} else {
			expanded = false;
			setText(shortForm);
			if (shortTip!=null) setToolTipText(shortTip);
			else setToolTipText("Click to show long format");
		}
	}
	
}
