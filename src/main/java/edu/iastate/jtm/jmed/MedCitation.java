/*
 * Holds display data for one citation, identified by its PMID, plus a user mark flag. equals and
 * hashCode use only the PMID, so two instances with the same PMID collapse in hash sets and maps
 * whatever their other fields hold.
 */
package edu.iastate.jtm.jmed;

public class MedCitation {

	private boolean marked;

	private String PMID;
	private String title;
	private String firstAuthor;
	private String journal;
	/**
	 * Defaults until set: year reads "0" and cited reads -1.
	 */
	private String year = "0";
	private int cited = -1;		// still not available

	public MedCitation(String p) {
		PMID = p;
	}


	public int hashCode() {
		return PMID.hashCode();
	}


	public boolean equals(Object o) {
		return PMID.equals(((MedCitation)o).PMID);
	}


	public void mark(boolean m) {
		marked = m;
	}


	public boolean isMarked() {
		return marked;
	}


	public void title(String t) {
		title = t;
	}


	public String title() {
		return title;
	}


	public void journal(String j) {
		journal = j;
	}


	public String journal() {
		return journal;
	}


	/**
	 * Wraps the title in HTML with a fixed second line of text.
	 */
	public String titleBiblio() {
		return "<html><body>" + title + "<br>Authors and Journal name</body></html>";
	}


	public String pmid() {
		return PMID;
	}


	public void year(String y) {
		year = y;
	}


	public String year() {
		return year;
	}


	public void cited(int c) {
		cited = c;
	}


	public int cited() {
		return cited;
	}


	public void firstAuthor(String fa) {
		firstAuthor = fa;
	}


	public String firstAuthor() {
		return firstAuthor;
	}

}
