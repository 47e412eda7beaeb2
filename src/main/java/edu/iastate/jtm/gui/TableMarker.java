package edu.iastate.jtm.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;

/**
Mark header clicking functions for a markable table column.

*/
public class TableMarker implements MarkListener {
	
	JTable table;
	Markable markable;    
	int column;
	/**
	 * Decides what the next header click does: true calls markAll, false calls markNone. It stays
	 * false until the first markChanged.
	 */
	boolean toMark;

	/**
	 * Creates a tablemarker hooked up to the given column of the table
	 */
	public TableMarker (JTable t, Markable m, int col) {
		table= t;
		markable=m;
		column = col;

		// set a new header renderer on the column
		MarkableHeaderRenderer mhr = new MarkableHeaderRenderer();
		table.getColumnModel().getColumn(col).setHeaderRenderer(mhr);
		markable.addMarkListener(mhr);	 // header will paint marks
		markable.addMarkListener(this);  // this will change table on click
		
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event){
				// columnAtPoint gives a view index, and column was also used as a view index when
				// the renderer was installed, so both refer to the column's current position.
				int col = table.columnAtPoint(event.getPoint());
				if( col == column) {
					if (toMark)
						markable.markAll();
					else
						markable.markNone();
				}
			}
		});
	}

	public void markChanged(Markable m){
		// Status 0 makes the next click clear all marks, and 1 or 2 make it mark all. Any other
		// value leaves toMark as it was.
		switch (m.markStatus() ) {
		case 0:
			toMark = false;
			break;
		case 1:
			toMark = true;
			break;
		case 2:
			toMark=true;
			break;
		}
		// Repaint so the header renderer shows the new mark state.
		table.getTableHeader().repaint();

	}
}
