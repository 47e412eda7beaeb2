/*
 * Watches pointer motion over CitationPanel's MeSH list. When the row under the pointer holds a
 * MeshDescriptor, the panel's cursor becomes a hand, marking rows whose selection opens a browser
 * search. Over qualifier rows or an empty list, the panel's cursor is set to cursorEntered.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.MeshDescriptor;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/*
 * Listener to change cursor for MeshCells.
 */
final class MeshCursorListener extends MouseMotionAdapter {
    private Cursor cursorEntered;
    final CitationPanel owner;

    MeshCursorListener(CitationPanel panel) {
        owner = panel;
    }
    
    public void mouseMoved(MouseEvent e) {
        
        Point pos = e.getPoint();
        // locationToIndex returns the nearest row, or -1 for an empty list, so a point below the
        // last row still maps to that row.
        int row = owner.meshList.locationToIndex(pos);
        if (row >= 0) {
            Object obj = owner.meshList.getModel().getElementAt(row);
            if (obj instanceof MeshDescriptor) {
                owner.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return;
            }
        }
        owner.setCursor(cursorEntered);
        
    }
    
    public void mouseEntered(MouseEvent event) {
        cursorEntered = owner.getCursor();
    }

    public void mouseExited(MouseEvent event) {
        owner.setCursor(cursorEntered);
    }
}
