package edu.iastate.jtm.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model showing the rows of another model sorted by one column. Clicking a sortable
 * header sorts by that column, descending first, then flips the direction. The row map is rebuilt
 * on every change of the wrapped model.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener {
	public static final int SORTABLE = 0;
	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;
	public static final int UNSORTABLE = -1;

	private final TableModel model;
	private int[] status;
	private int sortColumn = -1;
	private Integer[] rowMap = new Integer[0];

	public TableSorter(TableModel model) {
		this.model = model;
		status = new int[model.getColumnCount()];
		model.addTableModelListener(this);
		reallocate();
	}

	public void setUnsortable(int column) {
		status[column] = UNSORTABLE;
	}

	/** SORTABLE, ASCENDING, DESCENDING or UNSORTABLE. */
	public int getColumnStatus(int column) {
		return status[column];
	}

	/** The wrapped model's row shown at the given view row. */
	public synchronized int mapRow(int viewRow) {
		return rowMap[viewRow].intValue();
	}

	/** Installs the sort icons and sorting by header click. */
	public void setupTableHeader(final JTable table) {
		table.getTableHeader().setDefaultRenderer(new SortableHeaderRenderer(this));
		table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int viewColumn = table.columnAtPoint(e.getPoint());
				if (viewColumn < 0)
					return;
				int column = table.convertColumnIndexToModel(viewColumn);
				if (status[column] < SORTABLE || status[column] > DESCENDING)
					return;
				sortBy(column, status[column] == DESCENDING ? ASCENDING : DESCENDING);
				table.getTableHeader().repaint();
			}
		});
	}

	/** Sorts by the column in the direction (ASCENDING or DESCENDING); other columns go unsorted. */
	public void sortBy(int column, int direction) {
		for (int i = 0; i < status.length; i++) {
			if (status[i] == ASCENDING || status[i] == DESCENDING)
				status[i] = SORTABLE;
		}
		status[column] = direction;
		sortColumn = column;
		reallocate();
		fireTableDataChanged();
	}

	private synchronized void reallocate() {
		int n = model.getRowCount();
		Integer[] map = new Integer[n];
		for (int i = 0; i < n; i++)
			map[i] = Integer.valueOf(i);
		if (sortColumn >= 0) {
			final int col = sortColumn;
			final int sign = status[col] == ASCENDING ? 1 : -1;
			Arrays.sort(map, new Comparator<Integer>() {
				public int compare(Integer a, Integer b) {
					return sign * compareValues(model.getValueAt(a.intValue(), col),
							model.getValueAt(b.intValue(), col));
				}
			});
		}
		rowMap = map;
	}

	/** Nulls come first; values of one class compare by their natural order. */
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return ((Comparable) a).compareTo(b);
	}

	public void tableChanged(TableModelEvent e) {
		reallocate();
		fireTableDataChanged();
	}

	public synchronized int getRowCount() {
		return rowMap.length;
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(mapRow(row), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(mapRow(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, mapRow(row), column);
	}
}
