/*
 * Draws query tree nodes with icons that mark NOT exclusions and invalid composites. A node is
 * flagged when its parent's operator is NOT and it is not that parent's first child. Composite
 * nodes show their operator name when expanded and their full query string when collapsed. Their
 * open or closed icon is chosen from isValid and the flag, while leaves change icon only when
 * flagged. Where no branch sets an icon, the one from the base DnDTree renderer stays.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.DnDTree;
import edu.iastate.jtm.gui.IconLib;
import edu.iastate.jtm.jmed.Query;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

public class QueryTreeCellRenderer2 extends DnDTree.DnDTreeCellRenderer
{
  private static Icon invalidOpen = IconLib.getIcon("open!.gif");
  private static Icon invalidClose = IconLib.getIcon("closed!.gif");
  private static Icon invalidNotOpen = IconLib.getIcon("open!Not.gif"), invalidNotClose = IconLib.getIcon("closed!Not.gif");

  private static Icon notOpenIcon = IconLib.getIcon("openNot.gif"), notCloseIcon = IconLib.getIcon("closedNot.gif");
  private static Icon notLeafIcon = IconLib.getIcon("leafNot.gif");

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

    TreeNode self = (TreeNode) node;
    // The cast treats every parent as a CompositeTerm; a node with no parent is never flagged.
    Query.CompositeTerm parent = (Query.CompositeTerm) self.getParent();
    // terms after the first under a NOT are the excluded ones
    boolean notIcon = false;
    if (parent != null &&
        parent.operator()==Query.Operator.NOT && parent.getIndex(self) > 0)
        notIcon=true;

    if (node instanceof Query.CompositeTerm)
    {
      Query.CompositeTerm t = (Query.CompositeTerm) node;
      if (expanded)
      {
        setText(t.operator().toString());
        // A valid composite outside a NOT keeps the base icon, while an invalid one always gets a
        // warning icon, in its NOT form when flagged.
        if (t.isValid())
        {
          if(notIcon) setIcon(notOpenIcon);
        }
        else
        {
          if(notIcon) setIcon(invalidNotOpen);
          else setIcon(invalidOpen);
        }
      }
      else
      {
        // Collapsed, the node shows the expression of its whole subtree; the icon choice below
        // follows the same rules as the expanded case.
        setText(t.getQueryString());
        if (t.isValid())
        {
          if(notIcon) setIcon(notCloseIcon);
        }
        else
        {
          if(notIcon) setIcon(invalidNotClose);
          else setIcon(invalidClose);
        }
      }
    }
    else if(notIcon) setIcon(notLeafIcon);
    return this;
  }
}
