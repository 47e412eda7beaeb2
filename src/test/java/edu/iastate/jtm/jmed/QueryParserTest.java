package edu.iastate.jtm.jmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class QueryParserTest {
	@Test
	public void normalizesAndParsesTheSampleQuery() {
		String sample = "a AND b OR (c AND d NOT e OR f) OR g OR h AND (i AND (j OR k))";
		QueryParser qp = new QueryParser();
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
}
