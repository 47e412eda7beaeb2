package edu.iastate.jtm;

import edu.iastate.jtm.util.MySqlConnector;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.BitSet;

/**
 * Records, one bit per pmid, which pmids in a range already exist in the table.
 */
public class DuplicationChecker {
	MySqlConnector db;

	private String sql = "SELECT DISTINCT pmid FROM table WHERE pmid>=minPmid AND pmid<=maxPmid";

	public DuplicationChecker(MySqlConnector db, String table) {
		this.db = db;
		sql = sql.replaceFirst("table", table);
	}

	/**
	 * @param write -
	 *            true if need to write
	 */
	public boolean check(int pmid, boolean write) {
		boolean value = false;
		// Pmids outside the cached range always give false and are never recorded. The bit index
		// is the offset from minPmid, so pmid 1005 with minPmid 1000 uses bit 5.
		if (pmid >= minPmid && pmid <= maxPmid) {
			int id = pmid - minPmid;
			value = cache.get(id);
			if (write) {
				cache.set(id);
			}
		}
		return value;
	}

	private BitSet cache;

	private int minPmid;

	private int maxPmid;

	/**
	 * Cache bits covering pmids in [p1, p2].
	 * 
	 * @return the number of pmids cached, or -1 if the range is invalid
	 * @throws SQLException
	 */
	public int cache(int p1, int p2) throws SQLException {
		// A range needs p1 > 0 and p2 > p1; otherwise the cache is dropped.
		if (p2 <= p1 || p1 <= 0) {
			maxPmid = minPmid = -1;
			cache = null;
			return -1;
		}
		// BitSet grows on demand, so p2 itself (index p2 - p1) still fits.
		cache = new BitSet(p2 - p1);
		minPmid = p1;
		maxPmid = p2;

		System.out.print("Cache from " + p1 + " to ");
		String query = sql.replaceFirst("minPmid", p1 + "");
		query = query.replaceFirst("maxPmid", p2 + "");
		ResultSet rs = db.executeQuery(query);
		int count = 0;
		while (rs.next()) {
			count++;
			cache.set(rs.getInt(1) - minPmid);
		}
		rs.close();
		System.out.println(p2 + ".");
		return count;
	}
}
