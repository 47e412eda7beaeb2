package edu.iastate.jtm.gui;

import java.util.regex.Matcher;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renders tables cells more like hyperlinks.
 * 
 **/

public class HyperLinkCellRenderer extends DefaultTableCellRenderer 
{
	private String tooltipTemplate;	// e.g. "<html>replace xxx with this</html>", used to rename xxx
	private static String htmlTemplate = "<html><a href=''>value</a></html>";

	public HyperLinkCellRenderer(String tooltip) { 
		tooltipTemplate = tooltip; 
		setHorizontalAlignment(RIGHT);
	}
	
	protected void setValue(Object value) { 
		// Quoting keeps '$' and '\' in the value literal. For example, "a$1" stays "a$1" instead
		// of being read as a group reference.
		// An empty cell (null) shows blank, as with the default renderer.
		String replacement = Matcher.quoteReplacement(value == null ? "" : value.toString());
		this.setText(htmlTemplate.replaceFirst("value", replacement));
		// Only the first "xxx" in the tooltip template is replaced.
		this.setToolTipText(tooltipTemplate.replaceFirst("xxx", replacement));
	}
	
}
