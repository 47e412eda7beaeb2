package edu.iastate.jtm.assistant;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/*
 * Listener to allow authors to be copied to query box.
 */
final class AuthorPopupListener extends MouseAdapter {
    final BiblioPanel owner;
    AuthorPopupListener(BiblioPanel panel) {
        owner = panel;
    }
    
    public void mouseClicked(MouseEvent e) {
        // only respond to right clicks
        if(SwingUtilities.isRightMouseButton(e) ) {
            // The cast relies on this listener being attached only to the author labels.
            owner.toCopy = (JLabel)e.getComponent();
            // toCopy must be set before the popup shows; the menu items read its text.
            owner.popup.show(owner.toCopy, e.getX(), e.getY());
        }
    }
}
