package edu.iastate.jtm.jmed;

import edu.iastate.jtm.gui.DefaultMonitorable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Abstract static class to provide common methods of managing and extracting info from
 * Citations.
 */

public abstract class CitationManager extends DefaultMonitorable {
  /**
   * Converts a citation into a text string for export.
   * subclasses override this for the particular format desired.
   */
  protected abstract String convert(Element citation);


  /**
   * Leading zeroes then at least one digit, so "00123" gives "123" and "000" gives "0". IDs with
   * no leading zero, or with non-digits, fail the match and are returned as they are. The matcher
   * is reset before each use.
   */
  private static Matcher pmidMatcher = Pattern.compile("0+(\\d+)").matcher("");


  public static String getPmid(Element citation) {
    // The "//" paths here and throughout this class search the whole document holding the
    // citation, and selectSingleNode takes the first match in document order.
    Node pmid = citation.selectSingleNode("//ArticleId[@IdType=\"pubmed\"]");
    
    // Falls back to MedlineCitation/PMID. With neither, it prints to stderr and returns null.
    if(pmid == null) {
        pmid = citation.selectSingleNode("//MedlineCitation/PMID");
    }
    if (pmid == null) {
        System.err.println("No PMID???");
        return null;
    }

    String id = pmid.getText();
    // Strip off leading zeroes
    pmidMatcher.reset(id);
    if (pmidMatcher.matches())
	return pmidMatcher.group(1);
    else
	return id;
  }
  
    public static String getTitle(Element citation) {
	// Requires an ArticleTitle node in the document.
	return citation.selectSingleNode("//ArticleTitle").getText();
    }



  /**
     Get the authors fullnames in a String array.
     <p>
     Each entry is "LastName, ForeName" if lastFirst is true, otherwise
     "ForeName LastName". FirstName is used when ForeName is missing.
     @param citation The citation element.
     @param lastFirst If true, put the last name first.
  */
    public static String[] getAuthorFullnames(Element citation, boolean lastFirst) {

	List authorList = citation.selectNodes("//Author");

	int authorCount = authorList.size();		
	String[] authors = new String[authorCount];

	for (int i=0; i<authorCount; i++) {
	    Element author = (Element)authorList.get(i);
	    
	    String lastName= author.elementText("LastName");
	    String foreName = author.elementText("ForeName");
	    if(foreName == null) foreName = author.elementText("FirstName");
	    if(lastFirst) {
		// Gives "Smith, John" here or "John Smith" below. A missing name part appears as "null",
		// for example "Smith, null".
		authors[i] = lastName + ", " + foreName;
	    } else {
		authors[i] = foreName + " " + lastName;
	    }
	}
	return authors;
    }
  
  /**
     Get the authors' names in lastname-firstnameInitials.
     <p>
     @param citation The citation element.
  */
  
    public static String[] getAuthorInitials(Element citation) {

	List authorList = citation.selectNodes("//Author");
	int authorCount = authorList.size();			
	String[] authors = new String[authorCount];

	for (int i=0; i<authorCount; i++) {
	    Element author = (Element)authorList.get(i);
	    String lastName= author.elementText("LastName");
	    String initials = author.elementText("Initials");
	    // For example "Smith JA". Missing initials leave "Smith " with a trailing space, and a
	    // missing last name appears as "null".
	    authors[i] = lastName + " " + (initials != null ? initials : "");
	}
	return authors;
    }


    public static String getFirstAuthor(Element citation) {
	return getFirstAuthor(citation, false);
    }

  /**
     Get the first author's name with initials from the authors list.
     <p>
     If there is no author, return null.
     @param lastNameFirst If true, put the last name before the initials.
  */
    public static String getFirstAuthor(Element citation, boolean lastNameFirst) {

	// Author[1] matches any Author that is first among its siblings, and the first such one in the
	// document is used.
	Element firstAuthor = (Element) citation.selectSingleNode("//Author[1]");
	if (firstAuthor == null) return null;
	    
	String lastName= firstAuthor.elementText("LastName");
	String initials = firstAuthor.elementText("Initials");
	
	// Gives "Smith JA" here or "JA Smith" below. Missing parts print as "null".
	if (lastNameFirst) return lastName + " " + initials;

	return initials + " " + lastName;
    }


    /**
     * Maps three-letter English month names to month numbers. getPubYear passes any other month
     * text through, so "04" stays "04".
     */
    private static Map monthMap = new HashMap();
    static {
      monthMap.put("Jan", "1");
      monthMap.put("Feb", "2");
      monthMap.put("Mar", "3");
      monthMap.put("Apr", "4");
      monthMap.put("May", "5");
      monthMap.put("Jun", "6");
      monthMap.put("Jul", "7");
      monthMap.put("Aug", "8");
      monthMap.put("Sep", "9");
      monthMap.put("Oct", "10");
      monthMap.put("Nov", "11");
      monthMap.put("Dec", "12");
    }

  /**
     Get the publishing year from a citation reference.
     <p>
     If a PubDate/MedlineDate is present, returns it whole in long form,
     otherwise its first four characters. Else returns PubDate/Year, and in
     long form appends the month (converted to a number when it is a short
     month name) and day, for example, "1990/4/13".
     @param citation A citation element.
     @param longForm If true, return year/month/day.
     @return The publishing date, or an empty String if no year is found.
  */
    public static String getPubYear(Element citation, boolean longForm) {
 	
	Node year = citation.selectSingleNode("//PubDate/MedlineDate");
	if (year != null) {
	    if (longForm) {
		return year.getText();
	    }
	    // MedlineDate must be at least 4 characters. For example, "1998 Dec-1999 Jan" gives
	    // "1998".
	    return year.getText().substring(0,4);
	}

	year = citation.selectSingleNode("//PubDate/Year");
	Node month = citation.selectSingleNode("//PubDate/Month");
	Node day = citation.selectSingleNode("//PubDate/Day");
		
	StringBuffer buf= new StringBuffer();
	
	if (year != null) {
	    buf.append(year.getText());
	}
	// Short form is the year alone, or "" when there is no Year node.
	if (!longForm)
	    return buf.toString();

	// For example, Year 1990, Month Apr and Day 13 give "1990/4/13". With no Year, the result
	// starts with '/'.
	if (month != null) {
	    buf.append('/');
	    String original = month.getText();
	    Object translation = monthMap.get(original);
	    if (translation == null)
		buf.append(original);
	    else
		buf.append(translation);
	}
	if (day != null) {
	    buf.append('/').append(day.getText());
	}
	
	return buf.toString();
    }
  
   /**
    * Parse out journal abbreviation from a citation reference.
    * @param citation The citation element.
    * @see #getBestJournalId
    */
    public static String getJournal(Element citation) {
	Node journal = citation.selectSingleNode("//MedlineTA");
	// Requires MedlineTA or Journal/ISOAbbreviation to exist.
	if (journal ==  null) 
	    journal = citation.selectSingleNode("//Journal/ISOAbbreviation");
	
	return journal.getText();
    }

  /**
     Get the full title of a journal. This could be useful to provide an better
     title text for HTML display purpose.
     @param citation The citation element.
     @see #getJournal
  */
    public static String getFullJournal(Element citation) {
	Node full = citation.selectSingleNode("//Journal/Title");

	if(full == null) return null;
	else return full.getText();
    }

  /**
     Get the ISSN Number from a journal.
     @param citation The citation element.
     @see #getBestJournalId
  */
    public static String getISSN(Element citation) {
	Node issn = citation.selectSingleNode("//Journal/ISSN");
	if (issn != null)
	    return issn.getText();
	return "";
    }

    public static String getNlmUniqueID(Element citation) {
	Node nlmId = citation.selectSingleNode("//NlmUniqueID");
	if (nlmId != null)
	    return nlmId.getText();
	return "";
    }


  /**
     Gets the more decent id for searching.
     Tries ISSN, then NlmUniqueID, then the journal title, then the
     ISO abbreviation, then MedlineTA.
     @param  citation The citation element.
  */
    public static String getBestJournalId(Element citation) {
	// The first node found in this order wins, and at least one must exist.
	Node best = citation.selectSingleNode("//Journal/ISSN");
	if (best == null)
	    best = citation.selectSingleNode("//NlmUniqueID");
	if (best == null) 
	    best = citation.selectSingleNode("//Journal/Title");
	if (best == null)
	    best = citation.selectSingleNode("//Journal/ISOAbbreviation");
	if (best == null) 
	    best = citation.selectSingleNode("//MedlineTA");
	
	return best.getText();
    }
  
 // Matches a page range of numbers
  private static Matcher pageMatcher = Pattern.compile("(\\d+)-(\\d+)").matcher("");
  /**
   * Shared result of parsePage. Every call overwrites both entries, and getPages returns this same
   * array.
   */
  private static String[] pagination = new String[2];
  /**
     Get the page or page range of the article.
     <p>
     It is used mostly for printing out raw biblio info.
     <p>
     @param citation The citation element.
     @param expandCompact Convert abbreviated format like "52-4"
     to "52-54".
     @see #getPages
  */
    public static String getPage(Element citation, boolean expandCompact) {

	String rawPage = extractPage(citation);

	if (expandCompact) {
	    // For example, "52-4" becomes "52-54". Text that is not digits-dash-digits, such as "S12",
	    // comes back unchanged.
	    parsePage(rawPage);

	    // return the best it can
	    if (pagination[1].length() > 0)
		return pagination[0] + "-" + pagination[1];
	    else
		return pagination[0];
	};

	return rawPage;
    }

  /**
   * Splits out the beginning and ending pages into a 2-element array. If
   * there is only one page out, the ending page from would be an empty
   * string.
   *
   * @param citation the citation element to extract the pages from.
   * @return The beginning and ending pages in an array.
   * @see #getPage
   */
  public static String[] getPages(Element citation) {
    parsePage(extractPage(citation));
    // Callers get the shared array, which the next getPage or getPages call overwrites.
    return pagination;
  }

  // Extracts the part of the medline article that gives the page in whatever wacky format they
  // got it in.
  private static String extractPage(Element citation) {
      Node page = citation.selectSingleNode("//MedlinePgn");
      // MedlinePgn must exist. If its text is empty, the first ArticleId in the document is used
      // instead.
      if (page.getText().length() > 0) {
	  return page.getText();
      }

      page = citation.selectSingleNode("//ArticleId");

      return page.getText();
  }

  // Parses a page range.
  private static void parsePage(String pages) {
    pageMatcher.reset(pages);
    // Only a whole string of digits, a dash and digits matches. Anything else becomes the start
    // page with an empty end page.
    if (pageMatcher.matches()) {
      pagination[0] = pageMatcher.group(1);
      pagination[1] = pageMatcher.group(2);
      // Pad the first number if it got truncated in the second.
      int start = pagination[0].length();
      int end = pagination[1].length();

      // Copies the missing leading digits from the start page. For "1123-45", start is 4 digits
      // and end is 2, so "11" + "45" gives "1145". An end as long as the start is kept, as in
      // "5-9".
      if (end < start) {
	  pagination[1] = pagination[0].substring(0, start - end) + pagination[1];
      }
    } else {
      pagination[0] = pages;
      pagination[1] = "";
    }

  }

  /**
   * Get the volume for the article.
   *
   * @param citation the citation element to extract the volume from.
   * @return the article volume
   * @see #getIssue
   * @see #getVIP
   */
  public static String getVolume(Element citation) {
      Node volume = citation.selectSingleNode("//JournalIssue/Volume");
      if(volume == null) return "";
      else return volume.getText();
  }

  /**
   * Get the issue for the article.
   *
   * @param citation the citation element to extract the issue from.
   * @return the article issue
   * @see #getVolume
   * @see #getVIP
   */
  public static String getIssue(Element citation) {
      Node issue = citation.selectSingleNode("//JournalIssue/Issue");
      if(issue == null) return "";
      else return issue.getText();
      
  }

  /**
   * Get the Volume/Issue/Page for the article.
   *
   * @param citation the citation element to extract the information from.
   * @return the article Volume/Issue/Page, or "Ahead of print" if it isn't available.
   * @see #getIssue
   * @see #getVolume
   */
    public static String getVIP(Element citation) {
	String volume = getVolume(citation);
	// Without a volume, the issue and page are not looked up.
	if (volume.length() == 0) return "Ahead of print";

	String issue = getIssue(citation);
	// Uses the raw page text, so compact ranges are not expanded.
	String page = getPage(citation, false);
	
	// For example "12(3): 45-67", or "12: 45-67" when there is no issue.
	if (issue.length() == 0) {
	    return volume + ": " + page;
	}
	else {
	    return volume + "(" + issue + "): " + page;
	}

    }

  /**
     Get the detailed publishing date for an article.
     <p>
     Returns PubDate/MedlineDate if present, otherwise "Month Day, Year"
     built from whichever parts are available.
     @param citation The citation element.
  */
    public static String getDetailedDate( Element citation){
	Node date = citation.selectSingleNode("//PubDate/MedlineDate");
	if(date != null) return date.getText();

	StringBuffer buf = new StringBuffer();

	Node month = citation.selectSingleNode("//PubDate/Month");
	// For example "Apr 13, 1990", or "1990" with only a year. A day without a month leaves a
	// leading space.
	if(month != null) buf.append(month.getText());
	Node day = citation.selectSingleNode("//PubDate/Day");
	if(day != null) buf.append(' ').append(day.getText());
	Node year = citation.selectSingleNode("//PubDate/Year");
	if(year != null) {
	    if(buf.length() > 0)  buf.append(", ");;
	    buf.append(year.getText());
	}

	return buf.toString();
    }

    public static String getAbstract(Element citation){
	Node abs = citation.selectSingleNode("//AbstractText");
	if(abs != null) return abs.getText();
	return "";
    }
    
    public void export(File outfile, Element[] citations) throws java.io.IOException {
	// Any existing file is overwritten.
	PrintWriter pwriter = new PrintWriter(new FileWriter(outfile));
	for (int i=0; i < citations.length; i++) {
	    // Set before citation i is converted, so message counts from 0 and progress never reaches
	    // 1. With 4 citations, progress goes 0, 0.25, 0.5, 0.75.
	    message = "Exporting " + i + " of " + citations.length;
	    progress = ((double) i) / citations.length;
	    pwriter.print(convert(citations[i]));
	}
	pwriter.close();
    }

    public static List getMeshHeadingList(Element cit) {
	return cit.selectNodes("//MeshHeading");
    }

}
