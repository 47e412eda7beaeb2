package edu.iastate.jtm.jmed;

import edu.iastate.jtm.util.ParenParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/** Parses queries into Query syntax trees. */
public class QueryParser {
	private ParenParser parenParser = new ParenParser(true);

	private StringBuffer queryBuffer;

	private static Matcher opMatcher = Pattern.compile(" +(AND|OR|NOT) +")
			.matcher("");

	private Map opMap = new HashMap();

	/**
	 * Convert KSS search expression to Query syntax tree
	 * 
	 * @param stack
	 *            The element holding the search expression stack
	 * @return The Query syntax tree
	 */
	public Query parseStack(Element stack) {
		Query.Term root;
		Query.CompositeTerm currentGroup = null;
		Query.Term t1, t2;
		Query.SimpleTerm term;
		String opType, t;
		Query.Operator op;
		Stack termStack, groupStack;
		Element node;
		List elements;
		int n, i;
		// Size of termStack when currentGroup last took or was resumed with its operands; one
		// term above it means currentGroup is the left operand of the next operator.
		int base = 0;

		termStack = new Stack();
		groupStack = new Stack();
		elements = stack.elements();
		n = elements.size();
		for (i = 0; i < n; i++) {
			node = (Element) elements.get(i);
			String nodeName = node.getName();
			if (nodeName.equals("TermSet")) {
				term = Query.SimpleTerm.parse(node.elementText("Term"));
				termStack.push(term);
			} else { // operator
				opType = node.getText();
				if (opType.equals("GROUP")) {
					// GROUP closes the open group. The group becomes an operand on the term stack,
					// and the enclosing group, if any, becomes current again.
					if (currentGroup != null) {
						termStack.push(currentGroup);
						if (groupStack.empty()) {
							currentGroup = null;
						} else {
							currentGroup = (Query.CompositeTerm) groupStack
									.pop();
						}
						base = termStack.size() - 1;
					}
				} else if (opType.equals("RANGE")) {
					// t2 is popped first, so t1 is the earlier term; terms a and b become the
					// single DP term a:b.
					t2 = (Query.SimpleTerm) termStack.pop();
					t1 = (Query.SimpleTerm) termStack.pop();
					t = ((Query.SimpleTerm) t1).term() + ":"
							+ ((Query.SimpleTerm) t2).term();
					termStack.push(new Query.SimpleTerm(t, Query.Field.DP));
				} else { // AND, OR, or NOT
					op = Query.Operator.getOperator(opType);
					// The open group is the left operand here, so only one term is popped.
					if (currentGroup != null && currentGroup.operator() == op) {
						currentGroup.addTerm((Query.Term) termStack.pop());
					} else if (currentGroup != null && termStack.size() - base == 1) {
						// a b AND c OR: the open group is the left operand of a new group.
						Query.CompositeTerm group = new Query.CompositeTerm(op);
						group.addTerm(currentGroup);
						group.addTerm((Query.Term) termStack.pop());
						currentGroup = group;
					} else {
						// A different operator starts a new group; the open one is saved so GROUP
						// can resume it.
						if (currentGroup != null) {
							groupStack.push(currentGroup);
						}
						currentGroup = new Query.CompositeTerm(op);
						t2 = (Query.Term) termStack.pop();
						t1 = (Query.Term) termStack.pop();
						currentGroup.addTerm(t1);
						currentGroup.addTerm(t2);
					}
					base = termStack.size();
				}
			}
		}
		root = currentGroup;
		// No operator was seen, so the stack should hold the single term.
		if (root == null) {
			root = (Query.Term) termStack.pop();
		}

		return new Query(root);
	}

	/**
	 * Parse a query into a Query syntax tree. Deals with parentheses and
	 * operators.
	 * 
	 * @param qry
	 *            The query string to be parsed
	 * @return A Query object representing the syntax tree
	 */
	public Query parseText(String qry) {
		try {
			normalize(qry);
			// normalize inserts parentheses, so the buffer is parsed again to get paren positions
			// that match the changed text.
			parenParser.parse(queryBuffer);
			Query.Term root = convert(0, queryBuffer.length());
			return new Query(root);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Joins the To text of every Translation child, each in parentheses, with AND; returns null
	 * when there are none.
	 */
	public Query parseTranslation(Element translationSet) {
		List translations = translationSet.elements("Translation");
		if (translations.isEmpty()) {
			return null;
		}

		StringBuffer buf = new StringBuffer();
		boolean first = true;
		Element trans;
		int n = translations.size();
		for (int i = 0; i < n; i++) {
			if (first) {
				first = false;
			} else {
				buf.append(" AND ");
			}
			trans = (Element) translations.get(i);
			buf.append('(').append(trans.elementText("To")).append(')');
		}
		return parseText(buf.toString());
	}

	/**
	 * Builds the term for queryBuffer[start, end). Operators split the range only at the nesting
	 * level of start; deeper ones are left to the recursive calls. More than one kind of operator
	 * at that level gives null, which normalize prevents.
	 */
	private Query.Term convert(int start, int end) {
		String wholeThing = queryBuffer.substring(start, end);
		Element leftParen = parenParser.onParen(start);
		Element rightParen = parenParser.onParen(end - 1);
		Element enclosedIn;
		// The outer pair of parentheses spans the whole range, so it is stripped.
		if (leftParen != null && leftParen == rightParen) {
			return convert(start + 1, end - 1);
		} else {
			enclosedIn = parenParser.inParen(start, true);
		}
		opMatcher.reset(wholeThing);
		int left;
		Element opIn;
		Query.Operator thisOp, op = null;
		List oplist = new ArrayList();
		// All split points are collected before recursing, because the recursive calls reset the
		// shared opMatcher.
		while (opMatcher.find()) {
			// Matcher offsets are relative to the substring; adding start makes them buffer
			// positions.
			left = opMatcher.start() + start;
			opIn = parenParser.inParen(left, true);
			if (opIn != enclosedIn) {
				continue;
			}
			thisOp = Query.Operator.getOperator(opMatcher.group(1));
			if (op == null) {
				op = thisOp;
			} else if (op != thisOp) {
				System.err.println("Query not normalized.");
				return null;
			}
			OperatorPosition opp = new OperatorPosition();
			opp.left = left;
			opp.right = opMatcher.end() + start;
			oplist.add(opp);
		}
		if (op == null) { // no operator; a simple term
			return Query.SimpleTerm.parse(wholeThing);
		}
		Query.CompositeTerm ct = new Query.CompositeTerm(op);
		int nextStart = start;
		int n = oplist.size();
		for (int i = 0; i < n; i++) {
			OperatorPosition opp = (OperatorPosition) oplist.get(i);
			// left and right take in the spaces around the operator, so operands carry none of
			// them.
			ct.addTerm(convert(nextStart, opp.left));
			nextStart = opp.right;
		}
		ct.addTerm(convert(nextStart, end));
		return ct;
	}

	/**
	 * The association between an operator and a parenthesis
	 */
	private static class OperatorPosition {
		/**
		 * left is where the spaces before an operator begin and right is just past the spaces
		 * after it. paren is the innermost enclosing parenthesis, or the tree root at top level.
		 */
		Query.Operator op;

		Element paren;

		int left;

		int right;
	}

	private static class Insert implements Comparable {
		int position;

		char insert;

		public Insert(int pos, char c) {
			position = pos;
			insert = c;
		}

		public int compareTo(Object ins) {
			// Positions are buffer indices and never negative, so the subtraction cannot overflow.
			return position - ((Insert) ins).position;
		}
	}

	/**
	 * Normalize the query by putting within parentheses all the Boolean
	 * operations that are different from the operation immediately inside.
	 */
	public String normalize(String qry) {
		// The result is also left in queryBuffer for parseText. Returns null when the parentheses
		// do not balance.
		queryBuffer = new StringBuffer(qry);
		Element parenTree = parenParser.parse(queryBuffer);
		if (parenTree == null) {
			System.err.println("Unbalanced parentheses.");
			return null;
		}

		// Operators are grouped by the innermost parenthesis that holds them.
		opMap.clear();
		opMatcher.reset(queryBuffer);
		while (opMatcher.find()) {
			OperatorPosition opp = new OperatorPosition();
			opp.op = Query.Operator.getOperator(opMatcher.group(1));
			opp.left = opMatcher.start();
			opp.right = opMatcher.end();
			opp.paren = parenParser.inParen(opp.left, true);
			if (opp.paren == null) {
				opp.paren = parenTree;
			}

			List list = (List) opMap.get(opp.paren);
			if (list == null) {
				list = new ArrayList();
				opMap.put(opp.paren, list);
			}
			list.add(opp);
		}

		Query.Operator firstOp;
		List inserts = new ArrayList();
		Element paren;
		List oplist;
		int count, leftInsertPosition;
		for (Iterator it = opMap.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			paren = (Element) entry.getKey();
			oplist = (List) entry.getValue();
			count = oplist.size();
			// A single operator in a group needs no extra parentheses.
			if (count == 1) {
				continue;
			}
			firstOp = ((OperatorPosition) oplist.get(0)).op;
			leftInsertPosition = parenParser.left(paren);

			// Each change of operator wraps everything from the group's left edge up to that
			// operator, so the earlier part nests deeper. a AND b OR c AND d gets two '(' at the
			// left edge and a ')' before OR and before the second AND.
			for (int i = 1; i < count; i++) {
				OperatorPosition opp = (OperatorPosition) oplist.get(i);
				if (opp.op != firstOp) {
					inserts.add(new Insert(leftInsertPosition, '('));
					inserts.add(new Insert(opp.left, ')'));
					firstOp = opp.op;
				}
			}
		}

		Insert[] ins = new Insert[inserts.size()];
		inserts.toArray(ins);
		Arrays.sort(ins);
		// Inserting from the highest position down keeps lower positions valid; the sort also
		// makes the HashMap order above irrelevant.
		for (int i = ins.length - 1; i >= 0; i--) {
			queryBuffer.insert(ins[i].position, ins[i].insert);
		}

		return queryBuffer.toString();
	}

	public static void main(String[] args) {
		String sample = "a AND b OR (c AND d NOT e OR f) OR g OR h AND (i AND (j OR k))";
		QueryParser qp = new QueryParser();
		qp.parseText(sample);
		System.out.println(qp.normalize(sample));
	}
}
