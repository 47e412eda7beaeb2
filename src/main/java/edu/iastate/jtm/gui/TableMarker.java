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
		// ALL_MARKED makes the next click clear all marks, and SOME_MARKED or NONE_MARKED make it
		// mark all. EMPTY leaves toMark as it was.
		switch (m.markStatus() ) {
		case Markable.ALL_MARKED:
			toMark = false;
			break;
		case Markable.SOME_MARKED:
			toMark = true;
			break;
		case Markable.NONE_MARKED:
			toMark=true;
			break;
		}
		// Repaint so the header renderer shows the new mark state.
		table.getTableHeader().repaint();

	}
}
