/*
 * Runs Entrez esearch queries and pages through the IDs they match. sendQuery turns a term and
 * optional limits into a parameter string, queues it through the inherited addJob and blocks until
 * the parsed reply is in xmlResult; checkHits then turns that reply into status, which is either
 * the hit count or a code of zero or below. The first reply already carries the first page of IDs,
 * so the first retrieveBatch reads it directly, and each later call re-sends currentQuery with
 * retstart set to totalRetrieved and retmax set to batchSize. The retrieveAll variants loop
 * retrieveBatch into an array, a list, one file or numbered files, and they need a sendQuery
 * first.
 */
package edu.iastate.jtm.jmed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

public class ESearch extends EUtility {
public static final int NOT_FOUND = 0;
/**
 * Stored in status when xmlResult is null after the request, as happens when the processor was
 * handed no response stream.
 */
public static final int QUERY_FAIL = -2;
public static final int CONNECT_FAIL = -3;
/**
 * Default page size for later pages; the file-writing retrieveAll methods also cap their buffer at
 * this size.
 */
public static final int FETCH_LIMIT = 10000;
/**
 * While firstSize equals this, no retmax is sent, so the server's default decides the size of the
 * first page.
 */
public static final int FIRST_DEFAULT = 20;

public static final String ESEARCH_BASE = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?";

private boolean quotedQuery = false;
/**
 * True once the IDs in the current xmlResult have been consumed, so that the next retrieval must
 * request a new page.
 */
private boolean pmidRetrieved = false;
/**
 * Counts the IDs consumed since the last counted query, and also serves as the retstart of the
 * next page.
 */
private int totalRetrieved;
private int batchSize = FETCH_LIMIT;
private int firstSize = FIRST_DEFAULT;
private String currentQuery;
private boolean hasAbstract;
private int status;
private boolean notIndexed;

public ESearch(String email, String tool) {
    super(ESEARCH_BASE, email, tool);
}

public void setQuotedQuery(boolean quoted) {
    quotedQuery = quoted;
}

public void setBatchSize(int size) {
    batchSize = size;
}

public void setFirstSize(int size) {
    firstSize = size;
}

public void setHasAbstract(boolean abstractOnly) {
    hasAbstract = abstractOnly;
}

/**
 * Unless asis is set, spaces are encoded: the term "heart attack" becomes heart+attack, or
 * "heart%20attack" in quotes when quotedQuery is set, and with hasAbstract it gets
 * +AND+hasabstract[text] appended.
 */
private String getQueryString(String queryTerm, Limits limits, boolean asis) {
    StringBuffer queryBuffer = new StringBuffer();
    if(!asis) {
	if(quotedQuery) {
	    queryTerm = "\"" + queryTerm.replaceAll(" ", "%20") + "\"";
	}
	else {
	    queryTerm = queryTerm.replaceAll(" ", "+");
	}
	// Angle brackets are removed after the spaces are encoded, so they never reach the URL.
	queryTerm = queryTerm.replaceAll("<|>", "");
	if(hasAbstract) {
	    queryTerm = queryTerm + "+AND+hasabstract[text]";
	}
    }
    queryBuffer.append("&term=").append(queryTerm);
    if(limits != null) {
	queryBuffer.append(limits.toString());
    }
    if(firstSize != FIRST_DEFAULT) {
	queryBuffer.append("&retmax=").append(firstSize);
    }
    return queryBuffer.toString();
}

/**
 * Joins every term with every field suffix, term-major: with terms {a,b}, fields {[ti],[ab]} and
 * op OR the result is a[ti]+OR+a[ab]+OR+b[ti]+OR+b[ab].
 */
public String combineTerms(String[] terms, int count, String op, String[] fields, boolean quote) {
    StringBuffer termBuffer = new StringBuffer();
    boolean first = true;
    // Also stores quote in quotedQuery, which the next sendQuery without asis applies to its whole
    // term.
    setQuotedQuery(quote);
    if(fields == null) {
	// A null fields array becomes one empty suffix, so each term appears exactly once.
	fields = new String[] {""};
    }
    for(int i = 0; i < count; ++i) {
	for(int j = 0; j < fields.length; ++j) {
	    if(first) {
		first = false;
	    }
	    else {
		termBuffer.append('+').append(op).append('+');
	    }
	    if(quote) {
		termBuffer.append('"');
		termBuffer.append(terms[i].replaceAll(" ", "%20"));
		termBuffer.append('"');
	    }
	    else {
		termBuffer.append(terms[i].replaceAll(" ", "+"));
	    }
	    termBuffer.append(fields[j]);
	}
    }
    return termBuffer.toString();
}

/**
 * Same cross product as the array form, over every list element, each cast to String.
 */
public String combineTerms(List terms, String op, String[] fields, boolean quote) {
    StringBuffer termBuffer = new StringBuffer();
    boolean first = true;
    setQuotedQuery(quote);
    if(fields == null) {
	fields = new String[] {""};
    }
    int count = terms.size();
    for(int i = 0; i < count; ++i) {
	for(int j = 0; j < fields.length; ++j) {
	    if(first) {
		first = false;
	    }
	    else {
		termBuffer.append('+').append(op).append('+');
	    }
	    if(quote) {
		termBuffer.append('"');
		termBuffer.append(((String)terms.get(i)).replaceAll(" ", "%20"));
		termBuffer.append('"');
	    }
	    else {
		termBuffer.append(((String)terms.get(i)).replaceAll(" ", "+"));
	    }
	    termBuffer.append(fields[j]);
	}
    }
    return termBuffer.toString();
}

/**
 * With pre a+OR+b, suf "c d", op AND and quote false, the result is (a+OR+b)+AND+c+d.
 */
public String appendTerm(String pre, String suf, String op, boolean quote) {
    StringBuffer termBuffer = new StringBuffer();
    termBuffer.append('(').append(pre).append(')');
    termBuffer.append('+').append(op).append('+');
    if(quote) {
	termBuffer.append('"');
	termBuffer.append(suf.replaceAll(" ", "%20"));
	termBuffer.append('"');
    }
    else {
	termBuffer.append(suf.replaceAll(" ", "+"));
    }
    return termBuffer.toString();
}

public int sendQuery(String queryTerm, Limits limits) {
    return sendQuery(queryTerm, limits, false);
}

public int sendQuery(String queryTerm, Limits limits, boolean asis) {
    // database holds "&db=" plus a name once setDatabase has run and is empty before that.
    currentQuery = database + getQueryString(queryTerm, limits, asis);
    // Blocks until defaultProcessor has set xmlResult, so checkHits reads this query's reply.
    addJob(currentQuery, defaultProcessor, true);
    checkHits();
    // for internal Entrez history server connection
    if(limits != null && limits.historyUsed()) {
	limits.updateHistory(xmlResult);
    }
    return status;
}

public int sendQuery(String queryTerm) {
    return sendQuery(queryTerm, null);
}

public int sendQuery(String queryTerm, boolean asis) {
    return sendQuery(queryTerm, null, asis);
}


/**
 * Reused for this instance and reset on each call, so compiling the patterns happens only once.
 */
private Matcher startMatcher = Pattern.compile("&retstart=(\\d+)").matcher("");
private Matcher countMatcher = Pattern.compile("&retmax=(\\d+)").matcher("");

/**
 * currentQuery itself is never changed, so each page comes from the original query: with
 * currentQuery ending &term=x&retmax=50, start 50 and count 10000 give
 * &term=x&retmax=10000&retstart=50.
 */
private void repeatQuery(int start, int count) {
    String query = null;
    startMatcher.reset(currentQuery);
    if(startMatcher.find()) {
	query = startMatcher.replaceFirst("&retstart=" + start);
    }
    else {
	query = currentQuery + "&retstart=" + start;
    }
    countMatcher.reset(query);
    if(countMatcher.find()) {
	query = countMatcher.replaceFirst("&retmax=" + count);
    }
    else {
	query = query + "&retmax=" + count;
    }
    addJob(query, defaultProcessor, true);
    // The caller sets this back to true once it has read the new page.
    pmidRetrieved = false;
    logger.fine("Repeat query: " + query);
}

public int getHits() {
    return status;
}

public Element getTranslationStack() {
    if(xmlResult != null) {
	return (Element)xmlResult.selectSingleNode("//TranslationStack");
    }
    return null;
}

public Element getTranslationSet() {
    if(xmlResult != null) {
	return (Element)xmlResult.selectSingleNode("//TranslationSet");
    }
    return null;
}

public Element getErrorList() {
    if(xmlResult != null) {
	return (Element)xmlResult.selectSingleNode("//ErrorList");
    }
    return null;
}

/**
 * False after a reply with an error list or an unfound quoted phrase.
 */
public boolean isIndexed() {
    return !notIndexed;
}

/**
 * False when status is zero or a negative code.
 */
public boolean hasMorePmids() {
    if(totalRetrieved < status) {
	return true;
    }
    return false;
}

/**
 * The array is sized to the page that is about to be read, so it is exactly full.
 */
public String[] retrieveBatch() throws DocumentException {
    if(!retrievable()) {
	return null;
    }
    List ids = xmlResult.selectNodes("/eSearchResult/IdList/Id");
    int thisRetrieved = ids.size();
    String[] pmids = new String[thisRetrieved];
    retrieveBatch(pmids, 0);
    return pmids;
}

/**
 * Fetches the next page when the current one is already consumed, and returns false only when
 * every hit has been counted.
 */
private boolean retrievable() {
    if(pmidRetrieved) {
	if(totalRetrieved < status) {
	    repeatQuery(totalRetrieved, batchSize);
	    logger.fine("Retrieve next batch");
	}
	else {
	    logger.warning("Hits already retrieved.");
	    return false;
	}
    }
    return true;
}

/**
 * pmids needs room from offset for a full page; returns the number read, or 0 once all hits are
 * consumed.
 */
public int retrieveBatch(String[] pmids, int offset) throws DocumentException {
    if(pmidRetrieved) {
	if(totalRetrieved < status) {
	    repeatQuery(totalRetrieved, batchSize);
	}
	else {
	    logger.warning("Hits already retrieved.");
	    return 0;
	}
    }
    // A reply without an IdList, such as an error document, yields 0 IDs, which ends the
    // retrieveAll loops.
    List ids = xmlResult.selectNodes("/eSearchResult/IdList/Id");
    int thisRetrieved = ids.size();
    logger.fine(" Retrieved " + thisRetrieved);
    for(int i = 0; i < thisRetrieved; ++i, ++offset) {
	pmids[offset] = ((Node)ids.get(i)).getText();
    }
    totalRetrieved += thisRetrieved;
    pmidRetrieved = true;
    return thisRetrieved;
}

public int retrieveBatch(List pmids) throws DocumentException {
    if(!retrievable()) {
	return 0;
    }
    List ids = xmlResult.selectNodes("/eSearchResult/IdList/Id");
    int thisRetrieved = ids.size();
    logger.fine(" Retrieved " + thisRetrieved);
    for(int i = 0; i < thisRetrieved; ++i) {
	pmids.add(((Node)ids.get(i)).getText());
    }
    totalRetrieved += thisRetrieved;
    pmidRetrieved = true;
    return thisRetrieved;
}


/** @param pmids The input array must be large enough to hold the pmids.*/
public void retrieveAll(String[] pmids) throws DocumentException {
    while(hasMorePmids()) {
	// Passing totalRetrieved as the offset makes the batches fill the array one after another.
	// A page with no IDs (an error document) ends the paging.
	if(retrieveBatch(pmids, totalRetrieved) == 0) {
	    break;
	}
    }
}

/** Returns null when there are no hits.*/
public String[] retrieveAll() throws DocumentException {
    String[] all = null;
    // With zero hits or a negative code, no array is made and null is returned.
    if(status > 0) {
	all = new String[status];
	retrieveAll(all);
    }
    return all;
}

public void retrieveAll(List pmids) throws DocumentException {
    while(hasMorePmids()) {
	if(retrieveBatch(pmids) == 0) {
	    break;
	}
    }
}

public void retrieveAll(File output) throws DocumentException, IOException {
    PrintWriter pwriter = new PrintWriter(new FileWriter(output));
    String[] tempBuf = null;
    // The buffer is min(status, FETCH_LIMIT) long and reused at offset 0, so every page must fit
    // in it and batchSize must not exceed its length.
    if(status > ESearch.FETCH_LIMIT) {
	tempBuf = new String[ESearch.FETCH_LIMIT];
    }
    else {
	tempBuf = new String[status];
    }
    while(hasMorePmids()) {
	int retrieved = retrieveBatch(tempBuf, 0);
	if(retrieved == 0) {
	    break;
	}
	for(int i = 0; i < retrieved; ++i) {
	    pwriter.println(tempBuf[i]);
	}
    }
    pwriter.close();
}

/**
 * Splits the IDs over prefix1.pid, prefix2.pid and so on with size IDs in each: 7 IDs with size 3
 * give files of 3, 3 and 1.
 */
public void retrieveAll(String prefix, int size) throws DocumentException, IOException {
    int fCount = 1, fSize = 0;
    // The first file is created even when there are no hits, and in that case it stays empty.
    PrintWriter pwriter = new PrintWriter(new FileWriter(prefix + fCount + ".pid"));
    String[] tempBuf = null;
    if(status > ESearch.FETCH_LIMIT) {
	tempBuf = new String[ESearch.FETCH_LIMIT];
    }
    else {
	tempBuf = new String[status];
    }
    while(hasMorePmids()) {
	int retrieved = retrieveBatch(tempBuf, 0);
	if(retrieved == 0) {
	    break;
	}
	for(int i = 0; i < retrieved; ++i) {
	    // fSize counts the pmids already written to the current file
	    if(fSize++ >= size) {
		pwriter.close();
		fCount++;
		pwriter = new PrintWriter(new FileWriter(prefix + fCount + ".pid"));
		fSize = 1;
	    }
	    pwriter.println(tempBuf[i]);
	}
    }
    pwriter.close();
}


/**
 * An error list is checked before an unfound quoted phrase, and either one gives NOT_FOUND; only a
 * Count element resets the paging state.
 */
private void checkHits() {
    if(xmlResult != null) {
	Node notFound = xmlResult.selectSingleNode("//ErrorList");
	if(notFound == null) {
	    notFound = xmlResult.selectSingleNode("//WarningList/QuotedPhraseNotFound");
	}
	if(notFound != null) {
	    logger.fine("Query error or term not found.");
	    status = NOT_FOUND;	// 0
	    notIndexed = true;
	}
	else {
	    notIndexed = false;
	    Node count = xmlResult.selectSingleNode("/eSearchResult/Count");
	    if(count != null) {
		status = Integer.parseInt(count.getText());
		pmidRetrieved = false;
		totalRetrieved = 0;
	    }
	    else {
		status = NOT_FOUND;
	    }
	    logger.fine(status + " hits.");
	}
    }
    else {
	status = QUERY_FAIL;
    }
}
}
