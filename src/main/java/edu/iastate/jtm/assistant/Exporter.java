/*
 * A file chooser that starts in the working directory and carries three mutually exclusive format
 * radio buttons as its accessory; getFormat maps the selected button to one of the three integer
 * constants.
 */
package edu.iastate.jtm.assistant;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * <code>Exporter</code> is a file chooser to export
 * citations in a selectable format (BibTex, EndNote or Procite).
 */
public class Exporter extends JFileChooser {
    private JRadioButton bibTexButton = new JRadioButton ("BibTex");
    private JRadioButton endNoteButton = new JRadioButton ("EndNote");
    /**
     * Procite starts selected, so getFormat returns PROCITE until the user picks another button.
     */
    private JRadioButton proCiteButton = new JRadioButton ("Procite/RM", true);

    public static final int BIBTEX = 0;
    public static final int PROCITE = 1;
    public static final int ENDNOTE = 2;

    public Exporter () {
        super (System.getProperty ("user.dir"));

        // The group lets only one of the three buttons be selected at a time.
        ButtonGroup formatGroup = new ButtonGroup ();
        formatGroup.add (bibTexButton);
        formatGroup.add (endNoteButton);
        formatGroup.add (proCiteButton);

        Box formBox = Box.createVerticalBox ();
        formBox.add (new JLabel ("   Export to: "));
        formBox.add (bibTexButton);
        formBox.add (endNoteButton);
        formBox.add (proCiteButton);
        setAccessory (formBox);
    }

    /**
     * Any state other than BibTex or Procite selected, including EndNote, falls through to
     * ENDNOTE.
     */
    public int getFormat () {
        if (bibTexButton.isSelected ()) {
            return BIBTEX;
        }
        else if (proCiteButton.isSelected ()) {
            return PROCITE;
        }
        else {
            return ENDNOTE;
        }
    }
}
