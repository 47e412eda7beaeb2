/*
 * Edits one term of a query tree: text in termBox, qualified by a field chosen in fieldBox. The
 * owner passes the query through queryUpdated and the current node through termSelected. Both must
 * be set before the buttons are used, since the handlers dereference them. For a composite node
 * the first button adds a new simple term beneath it. For a simple node it rewrites that term and
 * reports the change through query.termChanged. The chosen field decides, through checkField,
 * which list termBox offers and whether it accepts typed text.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.ScreenUtil;
import edu.iastate.jtm.jmed.Query;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * A panel that represents an atomic term in a complex expression
 * of a query.
 */
public class SimpleTermPanel extends JPanel implements QueryListener
{
    private JComboBox termBox;
    /**
     * The full and short field models are swapped into fieldBox by the Full listing check box. The
     * two publication type models are chosen the same way for termBox when the field is PT.
     */
    private ComboBoxModel fullFieldModel;
    private ComboBoxModel shortFieldModel;
    private ComboBoxModel fullPubTypeModel;
    private ComboBoxModel shortPubTypeModel;
    private ComboBoxModel languageModel;
    private JComboBox fieldBox;
    private JCheckBox fullBox;
    private JButton doButton;
    private JButton delButton;

    /**
     * Set by queryUpdated and termSelected; the button handlers assume both are non-null.
     */
    private Query query;
    private Query.Term term;

    /**
     * Mark whether the button on the top right is add or modify.
     */
    private boolean createMode;

    /**
     * Collects the terms entered so far; starts out empty.
     */
    private DefaultComboBoxModel emptyModel;


    public SimpleTermPanel()
    {
        termBox = new JComboBox();
        fullFieldModel = new DefaultComboBoxModel(Query.Field.getFullFieldList());
        shortFieldModel = new DefaultComboBoxModel(Query.Field.getShortFieldList());

        fullPubTypeModel = new DefaultComboBoxModel(Query.SimpleTerm.getFullPublicationTypes());
        shortPubTypeModel = new DefaultComboBoxModel(Query.SimpleTerm.getShortPublicationTypes());

        languageModel = new DefaultComboBoxModel(Query.SimpleTerm.getLanguages());
        emptyModel = new DefaultComboBoxModel();
	// The short field list is shown first, which matches fullBox starting unchecked.
	fieldBox = new JComboBox(shortFieldModel);
	fieldBox.setEditable(false);
        fieldBox.setSelectedItem(Query.Field.ALL);

	termBox.setEditable(true);

	fullBox = new JCheckBox("Full listing");
	doButton = new JButton("Mod");
        delButton = new JButton("Del");

        doButton.setMargin(Controller.slimButtonSize);
        delButton.setMargin(Controller.slimButtonSize);

	fullBox.addActionListener(new ActionListener(){
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
                // The old selection is read before the model swap, because the new model carries
                // its own selection. setField then restores it; if that field is missing from the
                // short list, setField switches back to the full list and re-checks the box.
                Query.Field currentSelection = (Query.Field) fieldBox.getSelectedItem();

		if (fullBox.isSelected())
		    fieldBox.setModel(fullFieldModel);
		else
		    fieldBox.setModel(shortFieldModel);

                setField(currentSelection);
	    }
     	});

	doButton.addActionListener(new ActionListener(){
	    @Override
	    public void actionPerformed(ActionEvent e)
	    {
		String t = (String) termBox.getSelectedItem();
                // The typed text is stored in emptyModel, the list termBox shows for fields other
                // than PT and LA, so earlier entries can be picked again.
                emptyModel.addElement(t);
                Query.Field f = (Query.Field) fieldBox.getSelectedItem();
		if (t == null || t.length() == 0 || f == null)	return;
                if (createMode) {
                    // In add mode term is a CompositeTerm, so the new SimpleTerm is added under
                    // it.
                    Query.Term nt = new Query.SimpleTerm(t, f);
                    query.addTerm( (Query.CompositeTerm) term, nt);
                }
		else {
                    ((Query.SimpleTerm)term).modify(t, f);

                    // notify query listeners
                    query.termChanged(term);
                }
            }
	});

        delButton.addActionListener(new ActionListener(){
	    @Override
            public void actionPerformed(ActionEvent e)
	    {
                // A false result from deleteTerm is reported as the root term, which stays in
                // place.
                if (!query.deleteTerm(term))
                    JOptionPane.showMessageDialog(null, "Root term cannot be deleted.");
            }
        });

	// Each field change refreshes the term list to fit that field.
	fieldBox.addActionListener(new ActionListener(){
	    @Override
            public void actionPerformed(ActionEvent ae)
	    {
		checkField();
	    }
	});

	setBorder(new TitledBorder("Term"));
	Box combox = Box.createHorizontalBox();
	combox.add(termBox);
	combox.add(new JLabel(" in "));
	combox.add(fieldBox);
	Box butbox = Box.createHorizontalBox();
	butbox.add(fullBox);
	butbox.add(doButton);
        butbox.add(delButton);
	setLayout(new BorderLayout());
	add(combox, BorderLayout.CENTER);
	add(butbox, BorderLayout.EAST);
    }

    private void setFieldSize()
    {
	JTextField f = new JTextField("Consensus Development Conference, NIH");
	Dimension d = f.getPreferredSize();
	termBox.setMinimumSize(new Dimension(d.width+10, d.height));
	f.setText("Pharmacologic Action MeSH Terms");
	d = f.getPreferredSize();
	fieldBox.setMinimumSize(new Dimension(d.width+10, d.height));
    }

    /**
     * Composite nodes put the panel in add mode with delete disabled. Any other node is cast to
     * SimpleTerm, and its field and text are loaded into the boxes for editing.
     */
    @Override
    /**
     * Responds to manual selection by user.
     */
    public void termSelected(Query.Term t)
    {
	term = t;
	if (term instanceof Query.CompositeTerm) {
	    createMode = true;
            doButton.setText("Add");
            doButton.setToolTipText("Add a term to the selected Boolean operator");
            delButton.setEnabled(false);
            delButton.setToolTipText("");
        }
	else {
	    createMode = false;
            doButton.setText("Mod");
            doButton.setToolTipText("Modify selected term");
            Query.SimpleTerm st = (Query.SimpleTerm)t;
	    setField(st.field());
	    termBox.setSelectedItem(st.term());
            delButton.setEnabled(true);
            delButton.setToolTipText("Delete selected term");
        }
    }

    /**
     * Sets the field selection for this panel.
     * Switches to the full field listing if the field is not
     * found beyond the first entry of the current listing.
     */
    private void setField(Query.Field f)
    {
	DefaultComboBoxModel l = (DefaultComboBoxModel) fieldBox.getModel();
	// getIndexOf gives -1 for a field absent from the current model, so a field found only in the
	// full list loads the full list. setSelected fires no action event, so the fullBox listener
	// does not run again here.
	if (l.getIndexOf(f) <= 0) {
	    fieldBox.setModel(fullFieldModel);
	    fullBox.setSelected(true);
	}
	fieldBox.setSelectedItem(f);
	checkField();
    }

    private void checkField()
    {
	Query.Field f = (Query.Field) fieldBox.getSelectedItem();
	// Publication types come from a fixed list, so typing is turned off and Journal Article is
	// preselected; the Full listing box picks the full or short list.
	if (f == Query.Field.PT) {
            if (fullBox.isSelected()) {
		termBox.setModel(fullPubTypeModel);
            }
            else {
		termBox.setModel(shortPubTypeModel);
            }

            termBox.setEditable(false);
            termBox.setSelectedItem("Journal Article");
	}
	else if (f == Query.Field.LA) {
            // Languages can be picked from the list or typed, with English preselected.
            termBox.setModel(languageModel);
            termBox.setEditable(true);
            termBox.setSelectedItem("English");
	}
	else {
            // Any other field offers the terms entered so far and allows free typing.
            termBox.setModel(emptyModel);
            termBox.setEditable(true);
	}
    }

    @Override
    public void queryUpdated(Query query)
    {
	// Keeps the query that the add, modify and delete handlers act on.
	this.query = query;
    }

    public void getCoordinates(DemoCoordinates coordinates)
    {
        // get the screen coordinates of the panel components to facilitate
        // automatic operation

        coordinates.termText = ScreenUtil.componentCenter(termBox);
        coordinates.termField = ScreenUtil.componentCenter(fieldBox);
        coordinates.termAddEdit = ScreenUtil.componentCenter(doButton);
        coordinates.termDel = ScreenUtil.componentCenter(delButton);

        coordinates.termBox = termBox;
        coordinates.fieldBox = fieldBox;
    }
}
