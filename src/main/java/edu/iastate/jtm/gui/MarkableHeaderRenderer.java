/*
 * Draws a table header cell whose icon and tooltip show how much of a Markable is marked. It
 * stores the latest status from mark-change callbacks and applies that status whenever Swing
 * renders the header.
 */
package edu.iastate.jtm.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class MarkableHeaderRenderer extends DefaultTableCellRenderer
implements MarkListener
{
	Icon allIcon=IconLib.getIcon("mark_all.gif");
	Icon noneIcon=IconLib.getIcon("mark_none.gif");
	Icon someIcon=IconLib.getIcon("mark_some.gif");
	/**
	 * Until markChanged is first called, the header shows the none icon with an empty tooltip.
	 */
	private int status = Markable.EMPTY;
	
	
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int col) {

		switch(status){
		case Markable.ALL_MARKED:
			setIcon(allIcon);
			setToolTipText("Click to unmark all");
			break;
		case Markable.SOME_MARKED:
			setIcon(someIcon);
			setToolTipText("Click to mark all");
			break;
		case Markable.NONE_MARKED:
			setIcon(noneIcon);
			setToolTipText("Click to mark all");
			break;
		// EMPTY reuses the none icon but clears the tooltip.
		case Markable.EMPTY:
			setIcon(noneIcon);
			setToolTipText("");
			break;
		}
		setHorizontalAlignment(SwingConstants.CENTER);
		return this;
	}

	/**
	 * This only records the status; the header shows it the next time the cell is rendered.
	 */
	public void markChanged(Markable m) {
		status = m.markStatus();
	}

}
