/*
 * Collects search and retrieval options as query-string fragments and renders them with toString.
 * Each setter either stores a value under a key that already carries its leading '&' and trailing
 * '=', or removes that key when the argument is out of range, so joining key and value gives a
 * ready parameter. The integer constants are indices into the private name tables, and the LAST
 * constants are day counts. Date bounds are kept apart from the property table and get defaults
 * only when rendered. updateHistory copies history tokens from a parsed result back into the same
 * table for the next request.
 */
package edu.iastate.jtm.jmed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Node;

public class Limits {

	/**
	 * Passing DEFAULT to any int setter here falls outside its accepted range, so that parameter
	 * is removed.
	 */
	public static final int DEFAULT = -1;

	public static final String DEF_MINDATE = "1960/01/01";

	/**
	 * Shifted one month forward by the static block below; static initializers run in source
	 * order, so y, m and d, declared after the block, read the shifted date. Calendar clamps the
	 * day, so a 31st moves to the last day of a shorter month.
	 */
	private static Calendar today = Calendar.getInstance();
	static {
		today.add(Calendar.MONTH, 1);
	}

	/**
	 * Calendar.MONTH is zero-based, hence the +1 on m.
	 */
	private static int y = today.get(Calendar.YEAR),
		m = today.get(Calendar.MONTH) + 1,		// Jan = 1
		d = today.get(Calendar.DATE);

	/**
	 * Built once at class load without zero padding, so a single-digit month or day appears as one
	 * digit, unlike the two-digit form setToDate accepts; toString uses it when only a lower bound
	 * is set.
	 */
	public static final String DEF_MAXDATE = y + "/" + m + "/" + d;

	public static final int ALLFIELD = 0;
	public static final int AFFILIATION = 1;
	public static final int AUTHOR = 2;
	public static final int ECRN = 3;
	public static final int JOURNAL = 4;
	public static final int ISSUE = 5;
	public static final int MESH = 6;
	public static final int MAJOR = 7;
	public static final int MDATE = 8;
	public static final int PAGE = 9;
	public static final int PDATE = 10;
	public static final int PTYPE = 11;
	public static final int SID = 12;
	public static final int SUBSTANCE = 13;
	public static final int SUBHEADING = 14;
	public static final int TITLEABS = 15;
	public static final int TEXT = 16;
	public static final int TITLE = 17;
	public static final int LNG = 18;
	public static final int UID = 19;
	public static final int FILTER = 20;
	public static final int VOLUME = 21;

	/**
	 * Indexed by the field constants above, so the order must match their values 0 to 21; setField
	 * reads fields[f] directly.
	 */
	private static final String[] fields = {
		"all",		// ALLFIELD
		"affl",		// AFFILIATION
		"auth",		// AUTHOR
		"ecno",		// ECRN
		"jour",		// JOURNAL
		"iss",		// ISSUE
		"mesh",		// MESH
		"majr",		// MAJOR
		"mhda",		// MDATE
		"page",		// PAGE
		"pdat",		// PDATE
		"ptyp",		// PTYPE
		"si",		// SID
		"subs",		// SUBSTANCE
		"subh",		// SUBHEADING
		"tiab",		// TITLEABS
		"word",		// TEXT
		"titl",		// TITLE
		"lang",		// LNG
		"uid",		// UID
		"fltr",		// FILTER
		"vol",		// VOLUME
	};

	/**
	 * Months count as 30 days and years as 365, so LAST2YEAR is 730.
	 */
	public static final int LAST1WEEK = 7;
	public static final int LAST2WEEK = 14;
	public static final int LAST3WEEK = 21;
	public static final int LAST4WEEK = 28;
	public static final int LAST1MONTH = 30;
	public static final int LAST2MONTH = 60;
	public static final int LAST3MONTH = 90;
	public static final int LAST6MONTH = 180;
	public static final int LAST1YEAR = 365;
	public static final int LAST2YEAR = 365 * 2;
	public static final int LAST5YEAR = 365 * 5;
	public static final int LAST10YEAR = 365 * 10;

	public static final int PUBDATE = 0;
	public static final int ENTREZDATE = 1;
	/**
	 * Indexed by PUBDATE and ENTREZDATE; setDateType stores the entry at that index.
	 */
	private static final String[] dateType = {
		"pdat",
		"edat",
	};

	public static final int XML = 0;
	public static final int HTML = 1;
	public static final int TXT = 2;
	public static final int ASN = 3;
	/**
	 * Indexed by XML, HTML, TXT and ASN in that order.
	 */
	private static final String[] retMode = {
		"xml",
		"html",
		"text",
		"asn.1",
	};

	public static final int COUNT = 0;
	public static final int UILIST = 1;
	public static final int ABSTRACT = 2;
	public static final int CITATION = 3;
	public static final int MEDLINE = 4;
	public static final int FULL = 5;
	public static final int NATIVE = 6;
	public static final int FASTA = 7;
	public static final int GB = 8;
	public static final int GBC = 9;
	public static final int GBWITHPARTS = 10;
	public static final int EST = 11;
	public static final int GSS = 12;
	public static final int GP = 13;
	public static final int GPC = 14;
	public static final int SEQID = 15;
	public static final int ACC = 16;
	public static final int CHR = 17;
	public static final int FLT = 18;
	public static final int RSR = 19;
	public static final int BRIEF = 20;
	public static final int DOCSET = 21;
	/**
	 * Each name sits at the value of its constant, COUNT through DOCSET.
	 */
	private static final String[] retType = {
		"count",
		"uilist",
		"abstract",
		"citation",
		"medline",
		"full",
		"native",
		"fasta",
		"gb",
		"gbc",
		"gbwithparts",
		"est",
		"gss",
		"gp",
		"gpc",
		"seqid",
		"acc",
		"chr",
		"flt",
		"rsr",
		"brief",
		"docset",
	};

	/**
	 * Properties enumerates in hash order, so the parameter order in toString output is not the
	 * order in which setters were called.
	 */
	private Properties limits = new Properties();
	/**
	 * Null means no bound; only setFromDate and setToDate assign these.
	 */
	private String minDate;
	private String maxDate;

	public Limits() {
		limits = new Properties();
	}


	public Limits(Limits lim) {
		// Copies only the property table; keys and values are Strings, so the copy shares nothing
		// mutable with lim.
		limits = (Properties)lim.limits.clone();
	}

	public void setField(int f) {
		// An out-of-range index removes the key, and getField then reports "all".
		if (f >= 0 && f < fields.length) {
			limits.setProperty("&field=", fields[f]);
		} else {
			limits.remove("&field=");
		}
	}

	public String getField() {
		String field = limits.getProperty("&field=");
		if (field == null) {
			field = "all";
		}
		return field;
	}

	public void setUseHistory(boolean use) {
		if (use) {
			limits.setProperty("&usehistory=", "y");
		} else {
			limits.remove("&usehistory=");
		}
	}

	/**
	 * True for any stored value; setUseHistory only ever stores "y".
	 */
	public boolean historyUsed() {
		if (limits.getProperty("&usehistory=") != null) {
			return true;
		}
		return false;
	}

	public void setWebEnv(String we) {
		// Null or empty clears the token, which also lets updateHistory erase it when the result
		// element has no text.
		if (we != null && we.length() > 0) {
			limits.setProperty("&WebEnv=", we);
		} else {
			limits.remove("&WebEnv=");
		}
	}

	public void setQueryKey(String key) {
		if (key != null && key.length() > 0) {
			limits.setProperty("&query_key=", key);
		} else {
			limits.remove("&query_key=");
		}
	}

	public void setRelativeDate(int d) {
		// Only positive day counts are kept; 0 or a negative number removes the parameter.
		if (d > 0) {
			limits.setProperty("&reldate=", String.valueOf(d));
		} else {
			limits.remove("&reldate=");
		}
	}

	public void setFromDate(String fd) {
		// Accepts a four-digit year alone or yyyy/mm/dd with two-digit parts; the pattern checks
		// shape only, so 9999/99/99 passes. Anything else clears the bound, and a null argument
		// throws NullPointerException from matches.
		if (fd.matches("\\d{4}(/\\d{2}/\\d{2})?")) {
			minDate = fd;
		} else {
			minDate = null;
		}
	}

	public void setToDate(String td) {
		if (td.matches("\\d{4}(/\\d{2}/\\d{2})?")) {
			maxDate = td;
		} else {
			maxDate = null;
		}
	}

	public void setDateType(int dt) {
		if (dt >= 0 && dt < dateType.length) {
			limits.setProperty("&datetype=", dateType[dt]);
		} else {
			limits.remove("&datetype=");
		}
	}

	public void setRetrieveStartNum(int num) {
		// Zero removes the parameter, the same as leaving it unset.
		if (num > 0) {
			limits.setProperty("&retstart=", String.valueOf(num));
		} else {
			limits.remove("&retstart=");
		}
	}

	public void setRetrieveCount(int count) {
		if (count > 0) {
			limits.setProperty("&retmax=", String.valueOf(count));
		} else {
			limits.remove("&retmax=");
		}
	}

	public void setStrand(int s) {
		// Only the values 1 and 2 are kept.
		if (s == 1 || s == 2) {
			limits.setProperty("&strand=", String.valueOf(s));
		} else {
			limits.remove("&strand=");
		}
	}

	public void setSeqStart(int s) {
		// Zero is kept as a position here; only negatives remove it.
		if (s >= 0) {
			limits.setProperty("&seq_start=", String.valueOf(s));
		} else {
			limits.remove("&seq_start=");
		}
	}

	public void setSeqStop(int s) {
		if (s >= 0) {
			limits.setProperty("&seq_stop=", String.valueOf(s));
		} else {
			limits.remove("&seq_stop=");
		}
	}

	public void setComplexity(int c) {
		// Accepts 0 to 4 inclusive.
		if (c >= 0 && c < 5) {
			limits.setProperty("&complexity=", String.valueOf(c));
		} else {
			limits.remove("&complexity=");
		}
	}

	public void setRetrieveMode(int rm) {
		if (rm >= 0 && rm < retMode.length) {
			limits.setProperty("&retmode=", retMode[rm]);
		} else {
			limits.remove("&retmode=");
		}
	}

	public void setRetrieveType(int rt) {
		if (rt >= 0 && rt < retType.length) {
			limits.setProperty("&rettype=", retType[rt]);
		} else {
			limits.remove("&rettype=");
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();

		Enumeration en = limits.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String)en.nextElement();
			String value = limits.getProperty(key);
			// Each key already ends in '=', so a stored retmax of 20 renders as "&retmax=20".
			buffer.append(key).append(value);
		}

		// Dates are emitted only as a pair: if either bound is set, the missing one falls back to
		// DEF_MINDATE or DEF_MAXDATE, so a year-only lower bound still yields a full
		// "&mindate=...&maxdate=..." pair.
		if (minDate != null || maxDate != null) {
			buffer.append("&mindate=");
			buffer.append(minDate == null ? DEF_MINDATE : minDate);
			buffer.append("&maxdate=");
			buffer.append(maxDate == null ? DEF_MAXDATE : maxDate);
		}

		return buffer.toString();
	}

	public void clear() {
		limits.clear();
	}

	public void updateHistory(Document result) {

		if (result != null) {

			// "//WebEnv" finds the first WebEnv element anywhere in the document; a missing
			// element leaves the current token unchanged.
			Node webEnv = result.selectSingleNode("//WebEnv");
			if (webEnv != null) {
				setWebEnv(webEnv.getText());
			}

			Node queryKey = result.selectSingleNode("//QueryKey");
			if (queryKey != null) {
				setQueryKey(queryKey.getText());
			}
		}
	}

}
