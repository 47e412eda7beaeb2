package edu.iastate.jtm.util;

import java.util.List;
import java.util.Stack;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * A parenthesis parser that re-enforces the defined parentheses in a character
 * sequence (such as a sentence), with respect to their relative positions (and 
 * relationships) in the character sequence.
 * 
 * A parenthesis is a pair of delimiters (usually left first then right) used to
 * list earlier in any written text items which are to be regarded as a
 * subordinate or parenthetical part of the text. This class is designed to deal
 * with nested parentheses. The default delimiters are "(", "[", "{" and ")",
 * "]", "}". The user can specify which character is taken as left, which is taken
 * as right, by a {@link CharType}, and thus it is so simple to include other
 * delimiters for parenthesis matching.
 */
public class ParenParser {

	/**
	 * An integer that denotes the left-parenthesisized.
	 */
	public static final int LEFT = 1001;
	
	/**
	 * An integer that denotes the right-parenthesisized.
	 */
	public static final int RIGHT = 1002;

	/**
	 * A type map that defines a set of delimiters for parentheses in a strict
	 * sense. There might be six delimiters as the left or right parenthesis.
	 */
	public static final CharType STRICT_TYPE = new CharType() {
		// LEFT and RIGHT match ParenFinder's values, so this table and ParenFinder.DEF_PAREN_TYPE
		// give the same types.
		public void reset () {
			setType('(', ParenParser.LEFT);
			setType('[', ParenParser.LEFT);
			setType('{', ParenParser.LEFT);
			setType(')', ParenParser.RIGHT);
			setType(']', ParenParser.RIGHT);
			setType('}', ParenParser.RIGHT);
		}
	};
	
	/**
	 * A type map that defines a set of delimiters for parentheses in a loose
	 * sense, thus deemed easier. There might be two delimiters as the left or
	 * right parenthesis.
	 */
	public static final CharType LOOSE_TYPE = new CharType() {
		public void reset() {
			setType('(', ParenParser.LEFT);
			setType(')', ParenParser.RIGHT);
		}
	};
	
	/**
	 * The document factory for the dom4j package.
	 */
	private DocumentFactory factory;
	
	/**
	 * Root of the parsed parenthesis tree.
	 */
	private Element root;
	
	/**
	 * Stack of the unpaired left parentheses during traverse. When a parenthesis
	 * is found a right, the latest unpaired left is paired and thus removed from
	 * the unpaired stack.
	 */
	private Stack unpaired;
	
	/**
	 * The character mapping scheme identifying the parentheses.
	 */
	private CharType parenType;
	
	/**
	 * Constructor. User-defined delimiters for left and right parentheses are
	 * used.
	 * 
	 * @param pt the character type of the delimiters
	 */
	public ParenParser (CharType pt) {
		unpaired = new Stack();
		parenType = pt;
		factory = DocumentFactory.getInstance();
	}
	
	/**
	 * Constructor. The strict delimiters are used if the flag is set, otherwise
	 * the loose ones.
	 * 
	 * @param standard
	 *            the flag to use strict delimiters
	 */
	public ParenParser (boolean standard) {
		// true selects all three bracket kinds, and false selects round brackets only.
		this(standard ? STRICT_TYPE : LOOSE_TYPE);
	}
	
	/**
	 * Constructor. The strict parentheses standard will be used.
	 */
	public ParenParser () {
		this(true);
	}
	
	/**
	 * Parse the parenthesis tree with a character sequence. The doublet 
	 * ("(", ")") and its variants effectively enclose the subtree.
	 * 
	 * @param sen
	 *            the character sequence to be parsed
	 * @return the tree or otherwise parentheses are not balanced (<code>null</code>)
	 */
	public Element parse (CharSequence sen) {

		/* Initiate the document (tree) */		
		root = factory.createElement("ParenTree");
		root.addAttribute("left", "0");
		// The root spans the whole text. Its right is the length, one past the last char, and not
		// a delimiter position.
		root.addAttribute("right", String.valueOf(sen.length()));
		root.addAttribute("level", "0");
		// Attaching root to a document gives "//" XPath searches a document to start from.
		factory.createDocument(root);
		unpaired.clear();
		// The root stays at the bottom of the stack, so a size of 1 means no left is open.
		unpaired.push(root); // At the beginning, the document is unpaired.

		/* Process leaf in the tree */
		for (int i = 0, n = sen.length(); i < n; i ++) {
			switch (parenType.getType(sen.charAt(i))) {
				case LEFT : {
					Element parent = (Element) unpaired.peek();
					// A new paren becomes a child of the innermost open paren, or of the root.
					Element self = parent.addElement("Paren");
					self.addAttribute("left", String.valueOf(i));
					// The level is the stack size before the push. A top-level paren gets 1, and
					// in "(a(b))" the inner one gets 2.
					self.addAttribute("level", String.valueOf(unpaired.size()));
					unpaired.push(self);
					break;
				} // A new left parenthesis occurs.
				case RIGHT: {
					// Keeping size above 1 stops the root from being popped by a stray right. Any
					// right closes any left.
					if (unpaired.size() > 1) {
						Element self = (Element) unpaired.pop();
						self.addAttribute("right", String.valueOf(i));
					} else {
						// Logic: unbalanced right is ignored.
					}
					break;
				} // A right parenthesis is found.
			}
		}
		if (unpaired.size() == 1) {// root is still unpaired
			return root;
		} else {
			// After an unbalanced parse, root is null, so the methods that use the main tree throw
			// until a balanced parse.
			return (root = null); // Some left parentheses are left unpaired.
		}
	}
	
	/**
	 * Get the parsed tree.
	 * 
	 * @return the tree.
	 */
	public Element getParseTree() {
		return root;
	}
	
	/**
	 * Get the left position of a parenthesis.
	 * 
	 * @param self
	 *            the parenthesis element
	 * @return the left position of the parenthesis
	 */
	public int left(Element self) {
		// A missing attribute makes parseInt throw NumberFormatException.
		return Integer.parseInt(self.attributeValue("left"));
	}

	/**
	 * Get the right position of a parenthesis.
	 * 
	 * @param self
	 *            the parenthesis element
	 * @return the right position of the parenthesis
	 */
	public int right(Element self) {
		return Integer.parseInt(self.attributeValue("right"));
	}

	/**
	 * Get the level of this parenthesis element. The tree root is at level 0.
	 * 
	 * @param self
	 *            the parenthesis element
	 * @return the level of the parenthesis
	 */
	public int level(Element self) {
		return Integer.parseInt(self.attributeValue("level"));
	}
	
	/**
	 * Up one level and get the parent parenthesis. If the parenthesis is a
	 * level-1 node, the function returns <code>null</code>, indicating the root
	 * is to ascend.
	 * 
	 * @param self
	 *            the parenthesis element
	 * @return the parent parenthesis, or <code>null</code> if no parent
	 */
	public Element upLevel(Element self) {
		// A level-1 paren returns null rather than the root element.
		return (level(self) > 1) ? self.getParent() : null;
	}
	
	/**
	 * Get the total number of the parentheses in the document.
	 * 
	 * @return the total number of the parentheses in the document
	 */
	public int getParenCount() {
		return getParenCount(root);
	}
	
	/**
	 * Get the number of parentheses in the document of a tree/subtree.
	 * 
	 * @param tree the start element
	 * @return the number of parentheses found
	 */
	public int getParenCount(Element tree) {
		// "//" searches the whole document, so this counts every paren in the tree, not only those
		// below tree.
		List parens = tree.selectNodes("//Paren");
		return parens.size();
	}
	
	/**
	 * Get a parenthesis instance of the tree by an id.
	 * 
	 * @param id
	 *            the order of the parenthesis to find (start from 0)
	 * @return the paraentheses element
	 */
	public Element getParen(Element tree, int id) {
		// IDs follow document order, which is the order of left positions. As in getParenCount,
		// the search covers the whole document.
		return (Element) tree.selectNodes("//Paren").get(id);
	}
	
	/**
	 * Get a parenthesis instance of the main tree by an id.
	 * 
	 * @param id the order of the parenthesis to find (start from 0)
	 * @return the paraentheses element
	 */
	public Element getParen(int id) {
		return getParen(root, id);
	}
	
	/**
	 * Get number of children of a parenthesis.
	 * 
	 * @param self
	 *            the parenthesis element
	 * @return the number of children of the parenthesis
	 */
	public int getChildCount(Element self) {
		return self.elements().size();
	}
	
	/**
	 * Get the child by an 0-based id
	 * 
	 * @param self
	 *            the self element to find the child
	 * @param id
	 *            the child id (0-based)
	 * @return the child element
	 */
	public Element getChild(Element self, int id) {
		return (Element) self.elements().get(id);
	}
	
	/**
	 * XPath template of the parentheses enclosing a position; "###" stands for
	 * the position.
	 */
	private String inPath = "//Paren[@left<### and @right>###]";
	
	/**
	 * Get the parent parenthesis of a position.
	 * 
	 * @param pos
	 *            the index of the character to find the enclosing parenthesis
	 * @param innermost
	 *            trigger the innermost or the outmost
	 * @return the parenthesis that encloses the position if found, or
	 *         <code>null</code> if no enclosing parenthesis found
	 */
	public Element inParen(Element tree, int pos, boolean innermost) {
		// The strict < and > exclude the delimiters themselves. In document order outer parens
		// come before inner ones, so the last match is the innermost. In the sample, position 19
		// gives left 17 as innermost and left 7 as outermost.
		List enclose = tree.selectNodes(inPath.replaceAll("###", String.valueOf(pos)));
		int count = enclose.size();
		if (count > 0) {
			if (innermost) return (Element) enclose.get(count - 1);
			return (Element) enclose.get(0);
		}
		return null;
	}
	
	/**
	 * Get the parent parenthesis of a position.
	 * 
	 * @param pos
	 *            the index of the character to find the enclosing parenthesis
	 * @param inmost
	 *            trigger the innermost or the outmost
	 * @return the parenthesis that encloses the position if found, or
	 *         <code>null</code> if no enclosing parenthesis found
	 */
	public Element inParen(int pos, boolean inmost) {
		return inParen(root, pos, inmost);
	}
	
	/**
	 * XPath template of the parenthesis marked at a position; "###" stands for
	 * the position.
	 */
	private String onPath = "//Paren[@left=### or @right=###]";
	
	/**
	 * Get the parenthesis which has the specified position marked. This position
	 * is the left position or the right of the parenthesis in question.
	 * 
	 * @param pos
	 *            the index of the character to find the parenthesis
	 * @return the parenthesis if found, or <code>null</code> if no such
	 *         parenthesis found
	 */
	public Element onParen(Element tree, int pos) {
		// Only a position on a delimiter matches. In the sample, 28 finds the paren opening at 28,
		// and 19 finds none.
		return (Element) tree.selectSingleNode(onPath.replaceAll("###", String.valueOf(pos)));
	}

	/**
	 * Get the parenthesis which has the specified position marked. This position
	 * is the left position or the right of the parenthesis in question.
	 * 
	 * @param pos the index of the character to find the parenthesis
	 * @return the parenthesis if found, or <code>null</code> if no such
	 *         parenthesis found
	 */
	public Element onParen(int pos) {
		return onParen(root, pos);
	}
	
	public static void main (String args[]) {
		String sample = "ab AND (cd ef OR (gh AND ij (NOT kl))) AND (mn OR op)";
		
		ParenParser pp = new ParenParser();
		
		/* Test parsing of the tree */
		pp.parse(sample);
		
		/* Print matching of parentheses */		
		int n = pp.getParenCount();
		for (int i = 0; i < n; i ++) {
			System.out.print("pid: " + i);
			Element paren = pp.getParen(i);
			System.out.print("\tleft: " + pp.left(paren));
			System.out.print("\tright: " + pp.right(paren));
			System.out.println("\tlevel: " + pp.level(paren));
		}
		
		/* Test getting the paren that in */
		System.out.println("In paren: " + pp.inParen(19, true));
		System.out.println("In paren: " + pp.inParen(19, false));

		/* Test getting the paren that on */
		System.out.println("On paren: " + pp.onParen(19));
		System.out.println("On paren: " + pp.onParen(28));
	}
}
