package edu.iastate.jtm.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.BorderFactory;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Extends the behavior of an ordinary JTree, providing support for user 
 * drag and drop actions on the tree and linking the JComponent visually to the 
 * underlying TreeModel. Construct a <code>DnDTree</code> with its model.
 * 
 */
public class DnDTree extends JTree
{
	// global link to our model and source/target components
	private DropTarget dropTarget;
	private DragSource dragSource;
	DefaultTreeModel treemodel;
	DragSourceContext dsc;
	
	/**
	 * -1 means no row is highlighted. No real row has that index, so the renderer frames nothing.
	 */
	int highlightRow = -1;
	
	// the item currently being dragged
	DefaultMutableTreeNode dragnode;
	
	// an empty transferable to start the drag operation with
	private static Transferable dummy = new StringSelection("");

	/**
	 * Drag gesture listeners
	 */
	private DragGestureListener dgListener = new DragGestureListener() {

		// The dragged node comes from the current selection, not from the pointer position. The
		// root can be dragged as well.
		public void dragGestureRecognized(DragGestureEvent event) {
			
			// Can drag the root of the tree
			TreePath selectedPath = getSelectionPath();
            
            //I don't know if it is ever null, but just in case!
            if (selectedPath != null) {
				dragnode = (DefaultMutableTreeNode)selectedPath.getLastPathComponent();
                
                //Initiate the drag
                dragSource.startDrag(event, DragSource.DefaultMoveDrop, dummy, dsListener);
            }
        }
    };
		
	/**
	 * Drag source listeners
	 */
	 
	private DragSourceListener dsListener = new DragSourceAdapter() {
        
        public void dragEnter(DragSourceDragEvent event) {
            // The context is kept so the drop-target listener can switch the cursor during
            // dragOver.
            dsc = event.getDragSourceContext();
        }

        public void dragDropEnd(DragSourceDropEvent event) {
            dsc = null;
        }
    };

    /**
	 * Drop target listeners
	 */
	private DropTargetListener dtListener = new DropTargetAdapter() {
        
        public void dragOver(DropTargetDragEvent event) {
            // A drag that this tree did not start, e.g. a file from another program, is refused.
            if (dsc == null) {
                event.rejectDrag();
                return;
            }

            // figure out which cell it's over, no drag to self
			DefaultMutableTreeNode n = mouseOnNode(event);
            // A target must allow children. It must also not be the dragged node or one of its
            // descendants, since moving a node under itself would cut that branch out of the tree.
            if (n != null && n.getAllowsChildren() && !n.isNodeAncestor(dragnode)) {
                dsc.setCursor(DragSource.DefaultMoveDrop);
                event.acceptDrag(event.getDropAction());
				highlight(event);
            } else {
                dsc.setCursor(DragSource.DefaultMoveNoDrop);
                event.rejectDrag();
				highlightRow = -1;
            }
			// Repaint so the renderer picks up the new or cleared highlightRow.
			repaint();
        }
        
        public void drop(DropTargetDropEvent event) {
			
			// drop into the node we are over
			DefaultMutableTreeNode parent = mouseOnNode(event);
			
			System.err.println(dragnode + " dropped on " + parent);
			
            // if it's not rejected, do the model manipulation
			if (parent != null) {
				try {
					// clean up and move the dragged node under its new parent
					highlightRow = -1;
					// The node leaves its old parent through the model, so views receive the
					// removal event before the insert event. It is then appended as the target's
					// last child.
					treemodel.removeNodeFromParent(dragnode);
					treemodel.insertNodeInto(dragnode, parent, parent.getChildCount());
					event.dropComplete(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Nothing lies under the pointer, so there is no parent to drop into.
				event.rejectDrop();
			}
        }
    };	
	
	/** 
	 * Construct the DnDTree and initiate Dragging, Dropping and Moving actions. 
	 * @param model the Swing DefaultTreeModel to link the DnDTree with visually.
	 */
    public DnDTree(DefaultTreeModel model) {
        super(model);
		// super(model) goes through JTree.setModel(TreeModel), not the overload below, so the
		// field must be set here.
		treemodel = model;
        dropTarget = new DropTarget(this, dtListener);
        dragSource = DragSource.getDefaultDragSource();
        // Only move gestures start a drag. Copy and link are not recognized.
        dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, dgListener);
		setCellRenderer(new DnDTreeCellRenderer());
	}
	
	/** Sets the model for this DnDTree */
	public void setModel(DefaultTreeModel model) {
		// Only calls typed as DefaultTreeModel reach this overload. Calls to setModel(TreeModel)
		// leave treemodel pointing at the old model.
		treemodel = model;	
		super.setModel(model);
	}
	
	/** Gets the currently highlighted row */
	public int getHighlightedRow() {
		return highlightRow;
	}
	
	/** Highlight the row located at the event position; call repaint afterwards. */	
	final void highlight(DropTargetDragEvent event) {
		Point loc = event.getLocation();
		// getRowForLocation gives -1 between rows, which clears the highlight.
		highlightRow = getRowForLocation(loc.x, loc.y);
	}
	
	/** Returns the DefaultMutableTreeNode at the location of the DnD event. */	
	private DefaultMutableTreeNode mouseOnNode(DropTargetDropEvent event) {
		// Drag and drop events share no supertype with getLocation, hence the two identical
		// overloads.
		Point loc = event.getLocation();
		TreePath path = getPathForLocation(loc.x, loc.y);
		if (path != null) 
			return (DefaultMutableTreeNode)path.getLastPathComponent();
		return null;
	}
	
	/** Returns the DefaultMutableTreeNode at the location of the DnD event. */	
	private DefaultMutableTreeNode mouseOnNode(DropTargetDragEvent event) {
		Point loc = event.getLocation();
		TreePath path = getPathForLocation(loc.x, loc.y);
		if (path != null) 
			return (DefaultMutableTreeNode)path.getLastPathComponent();
		return null;
	}
	
	/** 
	   Renderer to highlight the row currently being over during a DnD action.
	 */
	public static class DnDTreeCellRenderer extends DefaultTreeCellRenderer 
	{
		private Border highlightFrame, noFrame;
		
		public DnDTreeCellRenderer() {
			highlightFrame = new LineBorder(Color.RED);
			noFrame = BorderFactory.createEmptyBorder();
		}
		
		/** Gets the renderer component for a specific JTree cell. */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
			// The superclass sets text, icon and colors first. Only the border is decided below.
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, focus);
			// The cast requires this renderer to be installed on a DnDTree only.
			int highlightRow = ((DnDTree)tree).getHighlightedRow();
			if (row==highlightRow)
				setBorder(highlightFrame);
			else
				setBorder(noFrame);
			return this;
		}		
	}

}
