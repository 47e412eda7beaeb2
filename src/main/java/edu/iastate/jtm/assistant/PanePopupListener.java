/*
 * Opens CitationPanel's shared copy/append popup where either text pane is right-clicked, and
 * gives the pane a text cursor when the pointer enters it.
 */
package edu.iastate.jtm.assistant;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/*
 * Listener to allow word to be copied to query box.
 */
final class PanePopupListener extends MouseAdapter {
    final CitationPanel owner;

    PanePopupListener(CitationPanel panel) {
        owner = panel;
    }
    
    public void mouseClicked(MouseEvent e) {
        if(SwingUtilities.isRightMouseButton(e) ) 
            owner.popup.show(e.getComponent(), e.getX(), e.getY());
    }
    
    public void mouseEntered(MouseEvent e) {
        e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }

}
