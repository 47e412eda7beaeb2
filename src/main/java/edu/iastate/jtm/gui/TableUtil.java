package edu.iastate.jtm.gui;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class TableUtil {
   
    /**
     * Values for the behavior array of initColumnWidths, choosing which width each column gets set
     * to.
     */
    public static final int WIDTH_MAX = 0;
    public static final int WIDTH_MIN = 1;
    public static final int WIDTH_PREFER = 2;



    /**
     * Pack the column widths for a table according to rendered widths
     * of content in the columns.
     *
     * Description:
     * Sets the max, min or preferred width of each column (per behavior)
     * to fit the header and the sample row content.
     */

    public static void initColumnWidths(JTable table, Object[] sampleRow, int[] behavior){
       
        TableModel model = table.getModel();
        TableColumn column=null;
        TableCellRenderer render=null;
	Component comp=null;
        int headerWidth = 0, cellWidth = 0, wid=0;


	//  Get the renderer for headers
        TableCellRenderer defaultRenderer = table.getTableHeader().getDefaultRenderer();
	

	// sampleRow's length sets how many columns are sized. behavior and the table need at least
	// that many entries, and any later columns are untouched.
	for(int i=0; i<sampleRow.length; i++){ 
	    column = table.getColumnModel().getColumn(i);
	    render = column.getHeaderRenderer();

            if (render==null){
		render = defaultRenderer;
            }
	    
            comp = render.getTableCellRendererComponent(
							table, column.getHeaderValue(),
							false, false, 0, 0);
	    
	    // Adds 4 pixels to the header's preferred width. For example, a header 60 wide gives 64,
	    // and a 50-wide sample cell leaves the column at 64.
	    headerWidth = comp.getPreferredSize().width + 4;

            // The sample is rendered as row 0, unselected and unfocused, with the renderer for the
            // model's column class.
            comp = table.getDefaultRenderer(model.getColumnClass(i)).
                getTableCellRendererComponent(
					table, sampleRow[i],
					false, false, 0, i);

	    cellWidth = comp.getPreferredSize().width;

	    wid = Math.max(headerWidth, cellWidth);

	    // A behavior value other than the three constants leaves the column's widths unchanged.
	    switch (behavior[i]) {
		case WIDTH_MAX: column.setMaxWidth(wid); break;
		case WIDTH_MIN: column.setMinWidth(wid); break;
		case WIDTH_PREFER: column.setPreferredWidth(wid); break;
	    }
	}
    }
    
}
