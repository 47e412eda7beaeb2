package edu.iastate.jtm.gui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Model for XML tree
 *
 */
  

public class XmlTreeModel extends DefaultTreeModel  {
  Element root;
  /**
   * Maps each dom4j node shown in the tree to its XmlTreeNode. insertNodeInto and
   * removeNodeFromParent keep it in step.
   */
  Hashtable nodeTable;
  /**
   * Work queue for addSubTree. Being a field, it is cleared at the start of each call.
   */
  LinkedList toAdd= new LinkedList();

  /**
   * Constructor that just inits the root to something empty.
   */
    private XmlTreeModel(){
	// Leaves root and nodeTable unset. Only EMPTY_TREE is built this way.
	super(XmlTreeNode.EMPTY_ROOT);
    }

  /**
   * Shared model with only an empty root.
   */
  public static final XmlTreeModel EMPTY_TREE= new XmlTreeModel();

  /**
   * Builds a tree structure from an XML element and its subtree.
   */
  public XmlTreeModel(Element root) {
      super( new XmlTreeNode(root) );
      this.root = root;
      nodeTable= new Hashtable();
      // The root goes to the super constructor instead of through insertNodeInto, so it is put in
      // the table here.
      nodeTable.put(root, getRoot());
      addSubTree((XmlTreeNode) getRoot());

  }
  public XmlTreeModel(Document doc) {
      this(doc.getRootElement());
  }

    private void addSubTree(XmlTreeNode root){
	// traverse the tree basically in order, left node's children get added first
	// but traverse down one level at a time, so left node won't get fully
	// expanded down before we reach right node.
	toAdd.clear();
	toAdd.add(root);
	
	while ( !toAdd.isEmpty() ){
	    XmlTreeNode parentNode = (XmlTreeNode) toAdd.removeFirst();
	    Element parent=(Element) parentNode.getUserObject();
	    
	    
	    // Attributes come first at indexes 0..n-1 and are not queued, since no children are added
	    // under them.
	    List attributes = parent.attributes();
	    int childIndex = 0;
	    int n = attributes.size();
	    for (; childIndex < n; childIndex++) {
		Node attr = (Node)attributes.get(childIndex);
		MutableTreeNode childNode = new XmlTreeNode(attr);
		insertNodeInto(childNode, parentNode, childIndex);
	    }

	    List children = parent.elements();
	    int elementCount = children.size();
	    for(int i=0; i<elementCount; i++) {
		Element child = (Element) children.get(i);
		MutableTreeNode childNode = new XmlTreeNode(child);
		// Elements follow the attributes. For example, 2 attributes and 3 child elements take
		// indexes 0-1 and 2-4. Text and other node types are not added.
		insertNodeInto(childNode, parentNode, childIndex++);
                            toAdd.addLast(childNode);
	    }
        }
	

    }

    public void insertNodeInto(MutableTreeNode child,
                               MutableTreeNode parent,
                               int id) {
        // child must be an XmlTreeNode. It is registered before the super call, so the table
        // already holds it when listeners hear of the insert.
        nodeTable.put(  ( (XmlTreeNode) child).getUserObject(), child);
        super.insertNodeInto(child,parent,id);

    }

    public void addElementTo(Element child, Element parent) {
        // parent must already be in the table. The new child goes after all existing children,
        // then its own subtree is added.
        XmlTreeNode parentNode = (XmlTreeNode) nodeTable.get(parent);
        XmlTreeNode childNode = new XmlTreeNode(child);
        int childCount = parentNode.getChildCount();
        insertNodeInto(childNode, parentNode, childCount);
	addSubTree(childNode);
     }

     public XmlTreeNode getTreeNode(Node xmlNode) {
         return (XmlTreeNode) nodeTable.get(xmlNode);
     }

     public void removeNodeFromParent(MutableTreeNode child) {
         // The child must be an XmlTreeNode; its dom4j nodes are unmapped before it leaves the
         // model.
         unmapSubTree( (XmlTreeNode) child);
         super.removeNodeFromParent(child);
     }

     /** Removes the table entries of the node and all its descendants. */
     private void unmapSubTree(XmlTreeNode node) {
         for (Enumeration e = node.breadthFirstEnumeration(); e.hasMoreElements(); )
             nodeTable.remove( ( (XmlTreeNode) e.nextElement()).getUserObject());
     }

     public void removeNodeFromParent(Node child) {
         // child must already be mapped in nodeTable.
         XmlTreeNode childNode = (XmlTreeNode) nodeTable.get(child);
         removeNodeFromParent(childNode);
     }

     public void updateElement(Element changed) {
       XmlTreeNode changedNode = (XmlTreeNode) nodeTable.get(changed);
       // Rebuilds the subtree from the element's current attributes and child elements. The old
       // descendants leave the table, and the views hear of their removal.
       unmapSubTree(changedNode);
       nodeTable.put(changed, changedNode);
       changedNode.removeAllChildren();
       nodeStructureChanged(changedNode);
	       addSubTree(changedNode);
     }
   
}
