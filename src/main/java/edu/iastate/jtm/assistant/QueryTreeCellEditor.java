/*
 * Edits query tree nodes in place. Composite nodes get a drop-down of AND, OR and NOT, preselected
 * to their current user object, and every other node gets a text field holding its user object's
 * string. A new component is built for each edit, and a value is stored only when that component
 * fires an action. Editing then stops, and the tree reads the stored value through
 * getCellEditorValue.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.Query;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;

public class QueryTreeCellEditor extends DefaultTreeCellEditor
{
  private Component comp;
  /**
   * Holds the last value stored by any editor this instance built; it is not reset when a new edit
   * starts.
   */
  private Object value;

  public QueryTreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer)
  {
    super(tree, renderer);
  }

  public Object getCellEditorValue()
  {
    return value;
  }

  public Component getTreeCellEditorComponent(
    JTree tree,
    Object node,
    boolean isSelected,
    boolean expanded,
    boolean leaf,
    int row)
  {
    if (node instanceof Query.CompositeTerm)
    {
      comp = new JComboBox(new Object[] {Query.Operator.AND, Query.Operator.OR, Query.Operator.NOT });
      ((JComboBox) comp).setSelectedItem(((Query.Term) node).getUserObject());
      ((JComboBox) comp).addActionListener(new ActionListener()
        {
          public void actionPerformed(java.awt.event.ActionEvent e)
          {
            value = ((JComboBox) comp).getSelectedItem();
            stopCellEditing();
          }
        });
    }
    else 
    {
      comp = new JTextField(((Query.Term) node).getUserObject().toString());
      ((JTextField) comp).addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Pressing Enter stores the raw text as the value; leaving the field without Enter
          // stores nothing.
          value = ((JTextField) comp).getText();
          stopCellEditing();
        }
      });
    }
    return comp;
  }
}
