/*
 * Recomputes BiblioPanel's author cap from the panel width on each resize, allowing 65 pixels per
 * author after 300 pixels for the other fields; integer division gives (820-300)/65 = 8 for a
 * width of 820.
 */
package edu.iastate.jtm.assistant;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/*
 * Detects change of panel size.
 */
final class PanelResizeListener extends ComponentAdapter {
    final BiblioPanel owner;
    
    PanelResizeListener(BiblioPanel panel) {
        owner = panel;
    }
    
    public void componentResized(ComponentEvent e) {
        if (e.getComponent() == owner) {
            Dimension dim = owner.getSize();
            int overhead = 300;
            int perAuthor = 65;
            owner.maxAuthor = (dim.width - overhead) / perAuthor;
            System.out.println( "Max # of authors to show: " + owner.maxAuthor);
        }
    }
}
