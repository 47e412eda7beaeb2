package edu.iastate.jtm.gui;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import org.dom4j.Element;
import org.dom4j.Node;

/**
TreeNode that can show Elements and Attributes
*/

public class XmlTreeNode extends DefaultMutableTreeNode {
  /**
   * Shared placeholder root for XmlTreeModel.EMPTY_TREE. Its node is null, so it prints "Empty".
   */
  public static final TreeNode EMPTY_ROOT = new XmlTreeNode();
  private Node node;

    private XmlTreeNode(){
	super("Empty");
    }

  public XmlTreeNode(Node n){
      super(n);
      node=n;
  }


    public String toString(){
        // Only the placeholder has no node; it shows its user object text.
        if(node==null) return super.toString();
        String text = null;
        //toString of Attribute or element or XPath gives whole subtree,
        // which is not what we want here -- just want one line
        short type = node.getNodeType();
        // if it is an element, it could have text and subelements, if so just
        // return the element text, not the Entire subtree
        if(type==Node.ELEMENT_NODE){
            // getTextTrim gives the element's own text with the ends trimmed, not the text of its
            // sub-elements.
            text = ((Element)node).getTextTrim();
        } else {
            text = node.getText();
        }

        // For example, element Year holding "1990" shows as "Year(1990)" and attribute
        // IdType="pubmed" as "IdType(pubmed)". With no text, only the name is shown.
        if(text!=null && text.length() > 0) {
           return node.getName() + "(" + text + ")";
        } else {
           return node.getName();
        }
    }
}
