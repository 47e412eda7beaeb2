/*
 * Draws sortable table header cells: it centers the column name and picks an icon and tooltip from
 * the sort status that a TableSorter reports for that column. One component is reused for every
 * header cell, so its state carries over from cell to cell.
 */
package edu.iastate.jtm.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class SortableHeaderRenderer extends DefaultTableCellRenderer
{
	Icon srtIcon=IconLib.getIcon("sortable.gif");
	Icon ascIcon=IconLib.getIcon("ascend.gif");
	Icon dscIcon=IconLib.getIcon("descend.gif");
	TableSorter sorter;

	public SortableHeaderRenderer(TableSorter sorter) {
		super();
		this.sorter=sorter;
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int col) {
		setHorizontalAlignment(SwingConstants.CENTER);
		// The header value serves both as the text and as the column identifier looked up below,
		// so it must not be null.
		setText(value.toString());
		// getColumnIndex finds the column whose identifier equals the value and returns its index
		// in the column model's current order. That index is what the sorter is asked about.
		int column=table.getColumnModel().getColumnIndex(value);
		int sortDirection=sorter.getColumnStatus(column);
		// An unsortable column leaves the previous icon and tooltip on the shared component.
		switch(sortDirection) {
		case TableSorter.SORTABLE:
			setIcon(srtIcon);
			// Both the unsorted and the ascending state offer a descending sort.
			setToolTipText("Click to sort descendingly");
			break;
		case TableSorter.ASCENDING:
			setIcon(ascIcon);
			setToolTipText("Click to sort descendingly");
			break;
		case TableSorter.DESCENDING:
			setIcon(dscIcon);
			setToolTipText("Click to sort ascendingly");
			break;
		}
		return this;
	}
}
