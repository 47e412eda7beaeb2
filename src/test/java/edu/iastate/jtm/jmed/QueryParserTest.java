/*
 * Checks the three ways QueryParser builds a Query. From free text, normalize adds parentheses by
 * precedence and parseText builds a term tree. From an E-utilities TranslationSet it builds a
 * query whose string shortens the field tags. From a postfix operator stack it builds grouped
 * terms. normalize returns null when the parentheses do not balance.
 */
package edu.iastate.jtm.jmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class QueryParserTest {
	@Test
	public void normalizesAndParsesTheSampleQuery() {
		String sample = "a AND b OR (c AND d NOT e OR f) OR g OR h AND (i AND (j OR k))";
		QueryParser qp = new QueryParser();
		// AND groups before OR, and NOT applies to the AND group just before it. The final AND
		// (...) joins the whole OR chain, so the root is an AND with two children.
		String normalized = "((a AND b) OR (((c AND d) NOT e) OR f) OR g OR h) AND (i AND (j OR k))";
		assertEquals(normalized, qp.normalize(sample));
		Query q = qp.parseText(sample);
		assertEquals(Query.Operator.AND, ((Query.CompositeTerm) q.getRootTerm()).operator());
		assertEquals(2, q.getRootTerm().getChildCount());
	}

	@Test
	public void reportsUnbalancedParentheses() {
		assertNull(new QueryParser().normalize("(a AND b OR c"));
	}

	private static Element xml(String text) throws Exception {
		return DocumentHelper.parseText(text).getRootElement();
	}

	@Test
	public void translationKeepsEachToTogether() throws Exception {
		Element set = xml("<TranslationSet><Translation><From>cancer</From>"
				+ "<To>\"neoplasms\"[MeSH Terms] OR cancer[All Fields]</To></Translation>"
				+ "<Translation><From>heart</From><To>heart[All Fields]</To></Translation></TranslationSet>");
		Query q = new QueryParser().parseTranslation(set);
		// Each To text is put in parentheses when it holds an operator. [MeSH Terms] becomes [MH],
		// [All Fields] is dropped, and translations are joined by AND.
		assertEquals("(\"neoplasms\" [MH] OR cancer) AND heart", q.getQueryString());
	}

	@Test
	public void stackParsesOperatorsLeftToRightAndNestedGroups() throws Exception {
		String a = "<TermSet><Term>a</Term></TermSet>", b = "<TermSet><Term>b</Term></TermSet>";
		String c = "<TermSet><Term>c</Term></TermSet>", x = "<TermSet><Term>x</Term></TermSet>";
		QueryParser qp = new QueryParser();
		// Terms are pushed, and each OP combines the two entries on top, so a b AND c OR reads (a
		// AND b) OR c; GROUP keeps the parentheses when x is joined on.
		assertEquals("(a AND b) OR c",
				qp.parseStack(xml("<S>" + a + b + "<OP>AND</OP>" + c + "<OP>OR</OP></S>")).getQueryString());
		assertEquals("x AND ((a AND b) OR c)", qp.parseStack(xml("<S>" + x + a + b + "<OP>AND</OP>" + c
				+ "<OP>OR</OP><OP>GROUP</OP><OP>AND</OP></S>")).getQueryString());
		// Here AND joins x and a first, so only the grouped OR stays in parentheses.
		assertEquals("x AND a AND (b OR c)", qp.parseStack(xml("<S>" + x + a + "<OP>AND</OP>" + b + c
				+ "<OP>OR</OP><OP>GROUP</OP><OP>AND</OP></S>")).getQueryString());
	}
}
