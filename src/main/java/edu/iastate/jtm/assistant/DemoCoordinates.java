package edu.iastate.jtm.assistant;

import java.awt.Point;

import javax.swing.JComboBox;
import javax.swing.JTree;

/**
 * <code>DemoCoordinates</code> stores the coordinates of
 * all components related to visual query builder demonstration.
 */
public class DemoCoordinates {
    /** coordinates of the center of visual query builder */
    Point builderCenter;

    /** the query template buttons */
    Point queryTemp;
    /**
     * All points are pointer targets for DemoBot. They are refilled in place by
     * QueryBuilder.getCoordinates whenever the builder moves or resizes.
     */
    Point querySave;
    Point queryOpen;
    Point queryApply;
    Point queryHelp;

    /** the boolean operator buttons */
    Point operatorAdd;
    Point operatorEdit;
    Point operatorDel;
    Point operatorAnd;
    Point operatorOr;
    Point operatorNot;

    /** the buttons and fields related to search terms */
    Point termText;
    Point termField;
    Point termAddEdit;
    Point termDel;

    /** the upperleft corner of the query tree */
    Point treeOrigin;

    /** the dropdown combo boxes */
    JComboBox termBox;
    /**
     * These boxes are driven by index through DemoBot.selectCombo, not by mouse clicks on their
     * entries.
     */
    JComboBox fieldBox;
    JComboBox templateBox;

    /** the query tree */
    JTree queryTree;
}
