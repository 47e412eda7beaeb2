/*
 * Draws query tree nodes. After the base renderer sets up the label, each child other than the
 * first under a parent gets the icon of that parent's operator, so the siblings read like the
 * Boolean expression. Composite nodes that fail isValid turn red. Expanded, they show either blank
 * text or how many more children they need; collapsed, they show their whole query string.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.DnDTree;
import edu.iastate.jtm.gui.IconLib;
import edu.iastate.jtm.jmed.Query;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class QueryTreeCellRenderer extends DnDTree.DnDTreeCellRenderer
{
  private static Icon invalidOpen = IconLib.getIcon("invalidtreefolderopen.gif");
  private static Icon invalidClose = IconLib.getIcon("invalidtreefolderclosed.gif");
  private static Icon andIcon = IconLib.getIcon("and.gif"), notIcon = IconLib.getIcon("not.gif"),
    orIcon = IconLib.getIcon("or.gif");

  public Component getTreeCellRendererComponent(
    JTree tree,
    Object node,
    boolean sel,
    boolean expanded,
    boolean leaf,
    int row,
    boolean focus)
  {
    super.getTreeCellRendererComponent(tree, node, sel, expanded, leaf, row, focus);

    // every child after the first shows its parent's operator as icon
    Query.CompositeTerm parent = (Query.CompositeTerm) ((TreeNode) node).getParent();
    // A node without a parent keeps the icon set by the base renderer.
    if (parent != null)
    {
      Query.Operator op = parent.operator();
      int myId = parent.getIndex((TreeNode) node);
      if (myId > 0)
      {
        // Any operator other than AND or OR gets the NOT icon.
        if (op == Query.Operator.AND)
          setIcon(andIcon);
        else if (op == Query.Operator.OR)
          setIcon(orIcon);
        else
          setIcon(notIcon);
      }
    }

    if (node instanceof Query.CompositeTerm)
    {
      Query.CompositeTerm t = (Query.CompositeTerm) node;
      if (!t.isValid())
        setForeground(Color.RED);
      if (expanded)
      {
        if (t.isValid())
          setText("   ");
        else
        {

          // Counts up to two children: with one child, needMore is 1, and with none it is 2.
          int needMore = 2 - t.getChildCount();
          setText(
            "Need at least " + needMore + " more terms or operators");
        }
      }
      else
      {
        // Collapsed, the node stands in for its whole subtree, so it shows the full expression.
        setText(t.getQueryString());
      }
    }

    return this;
  }
}
