/*
 * Builds a control window that lists scripted steps for driving the query builder with a DemoBot,
 * shows the selected step's long description, and runs either one step or a whole demo. Steps live
 * in the demos table, one array per entry of demoCombo, and each array is wrapped in a list model
 * so that choosing a demo swaps stepList's contents. One DemoCoordinates object is shared by the
 * frame, the bot and the builder; it is refreshed when the builder moves or resizes, and each step
 * reads its screen points from it at run time.
 */
package edu.iastate.jtm.assistant;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import edu.iastate.jtm.gui.SwingWorker;

/**
 * <code>DemoFrame</code> shows a list of steps for visual
 * query builder demonstration and a description to specific 
 * step in plain english.
 */
public class DemoFrame extends JFrame {
    /** generate mouse clicks and key strokes */
    DemoBot demoBot;
    /**
     * Shared with demoBot and filled by builder.getCoordinates; the steps in demos read it each
     * time they run, so it has to stay this same instance rather than be replaced.
     */
    private DemoCoordinates coordinates = new DemoCoordinates ();
    /**
     * Pause in milliseconds that autoRun sleeps after each step, on top of the delays DemoBot adds
     * inside each movement.
     */
    long stepInterval = 1000; // time delay between two steps

    private QueryBuilder builder;
    JList stepList = new JList ();
    private JTextArea descArea = new JTextArea (10, 50);
    private JButton execButton = new JButton ("Run selected step");
    private JButton autoButton = new JButton ("Autorun");
    private JComboBox demoCombo = new JComboBox (new String[] {
                                                    "Create a query from scratch",
                                                    "Modify from a template query"});
    /**
     * One list model per row of demos, at the same index as demoCombo's entries, built once in the
     * constructor.
     */
    private ListModel[] demoModels;

    public DemoFrame (QueryBuilder builder, DemoBot bot) {
        super ("Visual query builder demo control");
        demoBot = bot;
        // demos is already filled here because field initializers run before the constructor body,
        // even though the field is declared further down.
        demoModels = new ListModel[demos.length];
        for (int i=0; i<demos.length; i++) {
            // The model serves only as a ListModel over the array; JList shows each DemoStep
            // through its toString, which is the short description.
            demoModels[i] = new DefaultComboBoxModel (demos[i]);
        }
        this.builder = builder;
        // Fill the shared coordinates before handing them to the bot; setCoordinates asks the
        // builder to fill the same object again.
        builder.getCoordinates (coordinates);
        bot.setCoordinates (coordinates);
        descArea.setWrapStyleWord (true);
        descArea.setLineWrap (true);
        // Screen positions go stale when the builder window moves or resizes, so both events
        // re-read them into the same object; show and hide are ignored.
        this.builder.addComponentListener (new ComponentListener () {
                public void componentResized (ComponentEvent event) {
                    DemoFrame.this.builder.getCoordinates (coordinates);
                }
                
                public void componentMoved (ComponentEvent event) {
                    DemoFrame.this.builder.getCoordinates (coordinates);
                }
                public void componentShown (ComponentEvent event) {}
                public void componentHidden (ComponentEvent event) {}
            });
        execButton.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    // Declared final so the anonymous worker below can read it; it is null when
                    // nothing is selected in stepList.
                    final DemoStep step = (DemoStep) stepList.getSelectedValue ();
                    if (step == null) {
                        JOptionPane.showMessageDialog (DemoFrame.this,
                                                       "please select a step");
                    }
                    else {
                        // The step runs in a SwingWorker's construct instead of inside this
                        // listener because DemoBot calls Robot.waitForIdle, which throws when
                        // called on the event dispatch thread, and its delays would also freeze
                        // the window.
                        new SwingWorker () {
                            public Object construct () {
                                step.run (demoBot);
                                return null;
                            }
                        }.start ();
                    }
                }
            });

        autoButton.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    autoRun ();
                }
            });

        stepList.addListSelectionListener (new ListSelectionListener () {
                public void valueChanged (ListSelectionEvent event) {
                    // The selection can become null, for example when demoCombo swaps the model;
                    // the description area then keeps its previous text.
                    DemoStep step = (DemoStep) stepList.getSelectedValue ();
                    if (step != null) {
                        descArea.setText (step.getLongDescription ());
                    }
                }   
            });

        demoCombo.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent e) {
                    int i = demoCombo.getSelectedIndex ();
                    // getSelectedIndex returns -1 when nothing is selected, which would index
                    // outside demoModels.
                    if (i >= 0) {
                        stepList.setModel (demoModels[i]);
                    }
                }
            });
        // Selecting index 0 after the listener is registered fires it, and that is what first
        // loads stepList with the first demo's steps.
        demoCombo.setSelectedIndex (0);
        
        buildGUI ();
    }

    private void buildGUI () {
        JScrollPane upper = new JScrollPane (stepList,
                                             JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                             JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        
        upper.setBorder (new TitledBorder ("Demo steps"));
        // No horizontal scrollbar is needed because descArea wraps long lines at word boundaries,
        // as set in the constructor.
        JScrollPane lower = new JScrollPane (descArea,
                                      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        lower.setBorder (new TitledBorder ("Step description"));
        JSplitPane mainPane = new JSplitPane (JSplitPane.VERTICAL_SPLIT, upper, lower);
        // Glue before, between and after the two buttons keeps them evenly spread when the frame
        // is widened.
        Box butBar = Box.createHorizontalBox ();
        butBar.add (Box.createHorizontalGlue ());
        butBar.add (execButton);
        butBar.add (Box.createHorizontalGlue ());
        butBar.add (autoButton);
        butBar.add (Box.createHorizontalGlue ());
        Box topBar = Box.createHorizontalBox ();
        topBar.add (new JLabel (" Available demos: "));
        topBar.add (demoCombo);

        getContentPane ().add (topBar, BorderLayout.NORTH);
        getContentPane ().add (mainPane, BorderLayout.CENTER);
        getContentPane ().add (butBar, BorderLayout.SOUTH);
        // pack sizes the frame from the preferred sizes of its parts, such as descArea's 10 rows
        // by 50 columns.
        pack ();
    }

    /**
     * Runs every step of the chosen demo in order on one worker thread; with a stepInterval of
     * 1000, the second demo's 8 steps take at least 8 seconds of pauses plus each step's own
     * movement time.
     */
    private void autoRun () {
        final int demoId = demoCombo.getSelectedIndex ();
        // -1 means no demo is chosen in the combo box.
        if (demoId < 0) {
            JOptionPane.showMessageDialog (DemoFrame.this, "Please select a demo.");
        }
        else {
            final DemoStep[] demo = demos[demoId];
            new SwingWorker () {
                public Object construct () {
                    for (int i=0; i<demo.length; i++) {
                        // Copy of i that the Runnable below can capture, since a captured local
                        // must be final.
                        final int step = i;
                        // The loop runs on the worker, so the selection is changed on the event
                        // thread through invokeLater, and the selection listener then shows the
                        // description; the step itself runs at once, without waiting for that
                        // update.
                        SwingUtilities.invokeLater (new Runnable () {
                                public void run () {
                                    stepList.setSelectedIndex (step);
                                }
                            });
                        demo[i].run (demoBot);
                        // An interrupt only cuts this pause short; the loop goes on to the next
                        // step.
                        try {
                            Thread.sleep (stepInterval);
                        } catch (InterruptedException e) {};
                    }
                    return null;
                }
            }.start ();
        }
    }

    /**
     * Each inner array is one demo, indexed like demoCombo's entries. Each step usually begins its
     * first movement where the previous step ended, and relies on the builder being in the state
     * the earlier steps left it, so steps are meant to run in list order.
     */
    private DemoStep[][] demos = {
        {
            new DemoStep ("Create a new query without template",
                          "Select \"None\" in the template drop-down list.") {
                public void run (DemoBot bot) {
                    // The click only shows the pointer reaching the box; the choice itself is made
                    // by setting the index directly, so each index used with selectCombo must
                    // match the entry that the long description names.
                    bot.mouseFromTo (coordinates.builderCenter, coordinates.queryTemp,
                                     true);
                    bot.selectCombo (coordinates.templateBox, 0);
                }
            },
            new DemoStep ("Limit search in MeSH terms",
                          "Select \"MeSH Terms\" in the search field drop-down list.") {
                public void run (DemoBot bot) {
                    bot.mouseFromTo (coordinates.queryTemp, coordinates.termField,
                                     true);
                    // Indexes 7 and, further on, 10 are positions in fieldBox's item list;
                    // reordering that list changes which field these steps pick.
                    bot.selectCombo (coordinates.fieldBox, 7);
                }
            },

            new DemoStep ("Enter search term \"red blood cell\"",
                          "Type \"red blood cell\" in the search term textfield.") {
                public void run (DemoBot bot) {
                    bot.mouseFromTo (coordinates.termField, coordinates.termText, true);
                    // typeIn first clears termBox, then sends one key press and release per
                    // character through KeyCoder.
                    bot.typeIn ("RED BLOOD CELL");
                }
            },
            new DemoStep ("Select the Boolean operator to add the term",
                          "Click the root \"AND\" node.") {
                public void run (DemoBot bot) {
                    // Row 0 is the first visible row of the tree, whose screen point getNodeCenter
                    // finds from JTree.getRowBounds.
                    bot.selectTreeNode (coordinates.termText, 0);
                }
            },
            new DemoStep ("Add the term \"red blood cell\"",
                          "Click the Add/Edit term button.") {
                public void run (DemoBot bot) {
                    // Starts from row 0 because the previous step left the pointer on that node.
                    bot.mouseFromTreeTo (0, coordinates.termAddEdit, true);
                }
            },
            new DemoStep ("Add term \"rat[TI]\"",
                          "Select \"Title\" in the search field drop-down list.\n" +
                          "Type \"rat\" in the search term textfield.\n"+
                          "Click the Add/Edit term button.") {
                public void run (DemoBot bot) {
                    bot.mouseFromTo (coordinates.termAddEdit, coordinates.termField, true);
                    bot.selectCombo (coordinates.fieldBox, 10);
                    bot.mouseFromTo (coordinates.termField, coordinates.termText, true);
                    bot.typeIn ("RAT");
                    bot.mouseFromTo (coordinates.termText, coordinates.termAddEdit, true);
                }
            }
        },
        {
            new DemoStep ("Create a new query from a template",
                          "Select \"Not interested in these species\" in the query template drop-down list.") {
                public void run (DemoBot bot) {
                    bot.mouseFromTo (coordinates.builderCenter, coordinates.queryTemp,
                                     true);
                    bot.selectCombo (coordinates.templateBox, 6);
                }
            },
            new DemoStep ("Change the root Boolean operator from NOT to AND",
                          "Select the root Boolean operator NOT.\n" +
                          "Check AND radio button on the Boolean operator panel.\n" +
                          "Click the Modify button.") {
                public void run (DemoBot bot) {
                    bot.selectTreeNode (coordinates.queryTemp, 0);
                    bot.mouseFromTreeTo (0, coordinates.operatorAnd, true);
                    bot.mouseFromTo (coordinates.operatorAnd, coordinates.operatorEdit,
                                     true);
                }
            },
            new DemoStep ("Change term \"animal[MeSH terms]\" to \"rat[Title]\"",
                          "Select the term \"animal[MH]\" in the tree.\n" +
                          "Select \"Title\" in the search field drop-down list.\n" +
                          "Type \"rat\" in the search term textfield.\n" +
                          "Click the Add/Edit Term button.") {
                public void run (DemoBot bot) {
                    // Rows 6 and 5 here are visible rows of the tree as the template and the
                    // earlier steps leave it; expanding or collapsing nodes shifts them.
                    bot.selectTreeNode (coordinates.operatorEdit, 6);
                    bot.mouseFromTreeTo (6, coordinates.termField, true);
                    bot.selectCombo (coordinates.fieldBox, 10);
                    bot.mouseFromTo (coordinates.termField, coordinates.termText, true);
                    bot.typeIn ("RAT");
                    bot.mouseFromTo (coordinates.termText, coordinates.termAddEdit, true);
                }
            },
            new DemoStep ("Add a term \"chicken[Title]\"",
                          "Select the last OR Boolean operator.\n" +
                          "Type \"chicken\" in the search term textfield.\n" +
                          "Click the Add/Edit Term button.") {
                public void run (DemoBot bot) {
                    bot.selectTreeNode (coordinates.termAddEdit, 5);
                    bot.mouseFromTreeTo (5, coordinates.termText, true);
                    bot.typeIn ("CHICKEN");
                    bot.mouseFromTo (coordinates.termText, coordinates.termAddEdit, true);
                }
            },
            new DemoStep ("Move \"starch\" to the root AND Boolean operator",
                          "Click and hold the term \"starch\" on the tree.\n" +
                          "Drag and drop it onto the root AND operator.") {
                public void run (DemoBot bot) {
                    // The same drag from row 2 to row 0 repeats in the next two steps: after each
                    // drop, row 2 holds a different node, the one the next description names.
                    bot.dragAndDrop (2, 0);
                }
            },
            new DemoStep ("Move the first OR branch to the root AND operator",
                          "Click and hold the first OR Boolean operator.\n"+
                          "Drag and drop it onto the root AND operator.") {
                public void run (DemoBot bot) {
                    bot.dragAndDrop (2, 0);
                }
            },
            new DemoStep ("Move the term \"English[LA]\" to the root AND operator",
                          "Click and hold the term \"English [LA]\".\n"+
                          "Drag and drop it onto the root AND operator.") {
                public void run (DemoBot bot) {
                    bot.dragAndDrop (2, 0);
                }
            },
            new DemoStep ("Delete the second AND Boolean operator",
                          "Select the second AND Boolean operator on the tree.\n"+
                          "Click the Delete Operator button.") {
                public void run (DemoBot bot) {
                    // Begins the move at builderCenter, although the preceding drag ended over row
                    // 0.
                    bot.selectTreeNode (coordinates.builderCenter, 1);
                    bot.mouseFromTreeTo (1, coordinates.operatorDel, true);
                }
            }
        }


    };
}
