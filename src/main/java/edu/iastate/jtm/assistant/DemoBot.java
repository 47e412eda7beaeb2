package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.KeyCoder;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.JComboBox;

/**
 * <code>DemoBot</code> generates mouse and key events to control 
 * visual query builder demonstration.
 */
public class DemoBot {
    private Robot bot;
    private DemoCoordinates coordinates;
    private QueryBuilder queryBuilder;

    /**
     * A move is split into step segments with an interval-millisecond pause after each, so one
     * move takes about 10 × 100 = 1000 ms.
     */
    private int step = 10;
    private int interval = 100;

    public DemoBot (QueryBuilder builder) throws AWTException {
        bot = new Robot ();
        queryBuilder = builder;
    }

    public void setCoordinates (DemoCoordinates coor) {
        coordinates = coor;
        // The shared coordinates object is refilled from the builder here, so the bot starts from
        // the builder's current layout.
        queryBuilder.getCoordinates (coordinates);
    }
    
    /**
     * Move mouse gradually from a starting point to an ending point.
     * If <code>click</code>, mouse button is pressed at the ending point
     * and released (e.g. click mouse).
     */ 
    public void mouseFromTo (Point from, Point to, boolean click) {
        // Robot.waitForIdle throws if called on the event dispatch thread, so every public method
        // here must run on a worker thread.
        bot.waitForIdle ();
        // Deltas are kept as doubles so short distances do not round to zero per segment. For
        // example, 25 pixels over 10 steps moves 2.5 pixels each time, and at i == step the point
        // lands exactly on the target.
        double deltaX = ((double) (to.x-from.x))/step;
        double deltaY = ((double) (to.y-from.y))/step;
        bot.mouseMove (from.x, from.y);

        for (int i=1; i<=step; i++) {
            int x = (int) (from.x + deltaX * i);
            int y = (int) (from.y + deltaY * i);
            bot.mouseMove (x, y);
            bot.delay (interval);
        }
        if (click) {
            bot.mousePress (InputEvent.BUTTON1_MASK);
            bot.delay (interval);
            bot.mouseRelease (InputEvent.BUTTON1_MASK);
        }
    }


    /**
     * Simulate drag and drop of tree nodes.
     *
     * @param fromRow row id of the dragged node
     * @param toRow row id of the destination node
     */
    public void dragAndDrop (int fromRow, int toRow) {
        Point from = getNodeCenter (fromRow);
        Point to = getNodeCenter (toRow);

        double deltaX = ((double) (to.x-from.x))/step;
        double deltaY = ((double) (to.y-from.y))/step;

        // The button is pressed on the source node before any movement, so the tree sees a drag
        // that starts on that node.
        bot.waitForIdle ();
        bot.mouseMove (from.x, from.y);
        bot.mousePress (InputEvent.BUTTON1_MASK);

        for (int i=1; i<=step; i++) {
            int x = (int) (from.x + deltaX * i);
            int y = (int) (from.y + deltaY * i);
            bot.mouseMove (x, y);
            bot.delay (interval);
        }
        bot.mouseRelease (InputEvent.BUTTON1_MASK);

    }

    /**
     * Generates key events to input <code>content</code> into
     * term text field.
     */
    public void typeIn (String content) {
        bot.waitForIdle ();
        // Nothing is typed unless the term box actually takes focus. Otherwise the key events
        // would go to whatever component holds focus.
        if (coordinates.termBox.requestFocusInWindow ()) {
            // Clearing the box first makes the typed characters replace any earlier term.
            coordinates.termBox.setSelectedItem ("");
            int n = content.length ();
            for (int i=0; i<n; i++) {
                bot.delay (interval);
                int code = KeyCoder.getCode (content.charAt (i));
                bot.keyPress (code);
                bot.keyRelease (code);
            }
        }
        else {
            System.err.println ("Term text field can't get focus.");
        }
    }

    public void selectCombo (JComboBox combo, int id) {
        bot.waitForIdle ();
        // The combo index is set directly rather than by clicking a list entry. The earlier mouse
        // click only shows the user where it is.
        combo.setSelectedIndex (id);
    }


    /**
     * Select a tree node starting from a specified location
     *
     * @param from mouse location to start moving
     * @param row id of the tree node to be selected
     */
    public void selectTreeNode (Point from, int row) {
        bot.waitForIdle ();
        mouseFromTo (from, getNodeCenter (row), true);
    }


    /**
     * Move from a tree node to the specified location
     * and optionally click there.
     *
     * @param row id of the tree node to start moving from
     * @param to mouse location to move to
     */
    public void mouseFromTreeTo (int row, Point to, boolean click) {
        bot.waitForIdle ();
        mouseFromTo (getNodeCenter (row), to, click);
    }


    /**
     * Returns the location of a given tree node in the
     * root coordinates.
     *
     * @param row id of the tree node
     */
    private Point getNodeCenter (int row) {
        // row must be a row currently shown in the tree. JTree.getRowBounds returns null for any
        // other row.
        Rectangle rec = coordinates.queryTree.getRowBounds (row);
        // Row bounds are relative to the tree, so treeOrigin is added. For example, origin
        // (100,200) and bounds x=20, y=36, w=80, h=18 give the point (160,245).
        int x = coordinates.treeOrigin.x + rec.x +rec.width/2;
        int y = coordinates.treeOrigin.y + rec.y +rec.height/2;
        return new Point (x, y);
    }
}
