/*
 * Swing panel for editing the boolean operator of whichever composite term is selected in a query.
 * As a QueryListener it gets the current query through queryUpdated and the selection through
 * termSelected. The controls are enabled only while a composite term is selected, and the radio
 * buttons then show that term's operator. Mod changes the selected term's operator, Add attaches a
 * new composite term to it, and Del removes it, all through calls on the stored query.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.ScreenUtil;
import edu.iastate.jtm.jmed.Query;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class CompositeTermPanel extends JPanel implements QueryListener {
	private JRadioButton andButton = new JRadioButton("AND", true);
	private JRadioButton orButton  = new JRadioButton("OR");
	private JRadioButton notButton = new JRadioButton("NOT");
	private JButton updateButton = new JButton("Mod");
	private JButton createButton = new JButton("Add");
	private JButton deleteButton = new JButton("Del");
	private Query query;
	private Query.CompositeTerm term;
	
	public CompositeTermPanel() {
		ButtonGroup opGroup = new ButtonGroup();
		opGroup.add(andButton);
		opGroup.add(orButton);
		opGroup.add(notButton);
		
		// The panel starts disabled because nothing is selected yet; termSelected turns it on once
		// a composite term is chosen.
		enablePanel(false);

		updateButton.setMargin(Controller.slimButtonSize);
		createButton.setMargin(Controller.slimButtonSize);
		deleteButton.setMargin(Controller.slimButtonSize);
		
		updateButton.setToolTipText("Modify selected operator");
		createButton.setToolTipText("Add an operator to the selected one");
		deleteButton.setToolTipText("Delete selected operator");
		
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// term is null whenever the last selection was not a composite term, so Mod does
				// nothing then.
				if(term==null)
					return;
				
				if(andButton.isSelected()) 
					term.operator(Query.Operator.AND);
				else if(orButton.isSelected()) 
					term.operator(Query.Operator.OR);
				else
					term.operator(Query.Operator.NOT);
				// The query is told about the change so its listeners can refresh.
				query.termChanged(term);
			}
		});
		
		createButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(term==null)
					return;
				
				// The chosen radio button sets the new term's operator; NOT is the fallback when
				// neither AND nor OR is selected.
				Query.Operator op=null;
				if(andButton.isSelected()) 
					op = Query.Operator.AND;
				else if(orButton.isSelected()) 
					op = Query.Operator.OR;
				else
					op = Query.Operator.NOT;
				
				// The new composite term is handed to the query together with the selected term,
				// so the query decides where it goes.
				query.addTerm(term, new Query.CompositeTerm(op));
			}
		});
		
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When deleteTerm returns false, the user is shown a message saying that the root
				// term cannot be deleted.
				if(!query.deleteTerm(term)) {
					JOptionPane.showMessageDialog(null,"Root term cannot be deleted.");
				}
			}
		});
		
		setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.RAISED, Color.BLUE, Color.GRAY), 
				"Boolean operator"));
		
		Box box = Box.createHorizontalBox();
		box.add(andButton);
		box.add(orButton);
		box.add(notButton);
		box.add(createButton);
		box.add(updateButton);
		box.add(deleteButton);

		setLayout(new BorderLayout());
		add(box, BorderLayout.NORTH);
	}

	public void termSelected(Query.Term term) {
		if(term instanceof Query.CompositeTerm) {
			this.term = (Query.CompositeTerm)term;
			enablePanel(true);
			// Any operator other than AND or OR selects the NOT button.
			if(this.term.operator()==Query.Operator.AND)
				andButton.setSelected(true);
			else if(this.term.operator()==Query.Operator.OR)
				orButton.setSelected(true);
			else
				notButton.setSelected(true);
		}
		else {
			// Clearing term keeps Mod and Add from acting on a stale selection.
			this.term = null;
			enablePanel(false);
		}
	}
	
	/**
	 * All three button handlers use this query directly, so it must be set before any button is
	 * pressed.
	 */
	public void queryUpdated(Query query) {
		this.query = query;
	}
	
	private void enablePanel(boolean enable) {
		andButton.setEnabled(enable);
		notButton.setEnabled(enable);
		orButton.setEnabled(enable);
		updateButton.setEnabled(enable);
		createButton.setEnabled(enable);
		deleteButton.setEnabled(enable);
	}
	
	/**
	 * Stores each button's center, as given by ScreenUtil.componentCenter, in the matching
	 * DemoCoordinates field.
	 */
	public void getCoordinates(DemoCoordinates coordinates) {
		coordinates.operatorAnd=ScreenUtil.componentCenter(andButton);
		coordinates.operatorOr=ScreenUtil.componentCenter(orButton);
		coordinates.operatorNot=ScreenUtil.componentCenter(notButton);
		coordinates.operatorAdd=ScreenUtil.componentCenter(createButton);
		coordinates.operatorEdit=ScreenUtil.componentCenter(updateButton);
		coordinates.operatorDel=ScreenUtil.componentCenter(deleteButton);
	}
}
