/*
 * Pairs a short label, returned by toString for list display, with a long description, and leaves
 * the actions of run to each subclass.
 */
package edu.iastate.jtm.assistant;

public abstract class DemoStep {
    private String shortDescription;
    private String longDescription;

    public DemoStep (String shortDesc, String longDesc) {
        shortDescription = shortDesc;
        longDescription = longDesc;
    }

    public String toString () {
        return shortDescription;
    }

    public String getLongDescription () {
        return longDescription;
    }

    public abstract void run (DemoBot bot);
}
