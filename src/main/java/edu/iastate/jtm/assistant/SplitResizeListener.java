/*
 * Once CitationPanel is wider than 900 pixels, each resize puts the outer divider 200 pixels from
 * the left, fixing the MeSH list width; narrower sizes leave both dividers where they are.
 */
package edu.iastate.jtm.assistant;

import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JSplitPane;

/*
 * Detects change of panel size.
 */
final class SplitResizeListener extends ComponentAdapter {
    final CitationPanel owner;
    private final JSplitPane outerSplit;
    private final JSplitPane innerSplit;
    
    SplitResizeListener(CitationPanel panel, JSplitPane outer, JSplitPane inner) {
        owner = panel;
        outerSplit = outer;
        innerSplit = inner;
    }
    
    public void componentResized(ComponentEvent e) {
        Dimension dim = owner.getSize();
        int meshWidth = 200;
        if (dim.width > 900) {
            outerSplit.setDividerLocation(meshWidth);
            // The inner divider goes at the width minus twice meshWidth; for a width of 1200 that
            // is 1200 - 400 = 800 pixels into the inner split.
            innerSplit.setDividerLocation(dim.width - (meshWidth<<1));
        }
    }
}
