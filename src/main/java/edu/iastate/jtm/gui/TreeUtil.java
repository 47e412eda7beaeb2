package edu.iastate.jtm.gui;

import java.util.LinkedList;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Helper functions for dealing with tree expansion and contraction.
 */

public class TreeUtil {
	
	
	
	/**
	 * Expand a tree down from a path
	 */

	public static void expandFrom (JTree tree, TreePath parent) {
		// Traverse children 
		TreeNode node = (TreeNode)parent.getLastPathComponent();
		int n = node.getChildCount();
		for (int i=0; i<n; i++) {
			Object aChild = node.getChildAt(i);
			TreePath path = parent.pathByAddingChild(aChild);
			expandFrom(tree, path);
		}

		// Expansion has to be in post-order, because otherwise
		// the tree starts from the top and slowly expands down,
		// which is unpleasant.

		tree.expandPath(parent);
	}



	/**
	 * Expands all nodes up to and including the given node.
	 */
	public static void expandTo(JTree tree, TreeNode node, boolean select) {
		// node must lie under the model root, because getPathTo climbs parents until it reaches
		// it.
		TreePath path = getPathTo(tree, node);
		// makeVisible opens every ancestor, also of a leaf, which expandPath leaves untouched; a
		// node with children is then expanded itself.
		tree.makeVisible(path);
		tree.expandPath(path);
		if (select)
			tree.setSelectionPath(path);
	}



	/**
	 * Expands all of the nodes in a tree.
	 */
	public static void expandAll(JTree tree) {
		// getRowCount grows as rows open, so rows revealed by earlier expansions are reached by
		// later passes of this same loop.
		for (int i=0; i<tree.getRowCount(); i++)
			tree.expandRow(i);
	}



	/**
	 * Expands all of the nodes in a tree up to and including a given 
	 * level, counting the root node as level 0.
	 */
	public static void expandToLevel(JTree tree, int level) {
		// Level 0 or below returns without expanding anything, not even the root.
		if (level<=0) return;

		LinkedList pList= new LinkedList();
		LinkedList cList= new LinkedList();

		pList.add(tree.getModel().getRoot());

		// Breadth-first by depth: after pass i, pList holds every node at depth i+1. For level 2
		// that is the root, then its children, then its grandchildren.
		for (int i=0; i<level; i++) {
			while (!pList.isEmpty()) {
				TreeNode parent= (TreeNode)pList.removeFirst();
				int n = parent.getChildCount();
				for (int j=0; j<n; j++)
					cList.addLast(parent.getChildAt(j));
			}
			// Swap the lists
			LinkedList tmp= cList;
			// The drained list becomes the next child buffer, so both lists are reused on every
			// pass.
			cList= pList;
			pList= tmp;
		}

		// Each node at depth level is expanded, which also opens all its ancestors. Leaves at that
		// depth stay closed.
		while (!pList.isEmpty()) {
			TreeNode node= (TreeNode)pList.removeFirst();
			expandTo(tree, node, false);
		}
	}



	private static void collapseChildren(JTree tree, TreePath path) {
		TreeNode last = (TreeNode)path.getLastPathComponent();
		int n = last.getChildCount();
		for (int i=0; i<n; i++) {
			tree.collapsePath(path.pathByAddingChild(last.getChildAt(i)));
		}
	}



	/**
	 * Returns a TreePath to the given node.
	 */
	public static TreePath getPathTo(JTree tree, TreeNode node) {
		Object root= tree.getModel().getRoot();
		LinkedList path= new LinkedList();

		// Compares by identity. node must descend from the model root, since the climb stops only
		// on reaching it.
		while (node!=root) {
			path.addFirst(node);
			node= node.getParent();
		}
		path.addFirst(root);

		// The path runs from the root down to node, for example [root, a, b].
		return new TreePath(path.toArray());
	}
}
