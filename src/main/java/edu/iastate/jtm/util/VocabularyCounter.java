/*
 * Keeps a table mapping each term to its counts in a hash map. Subclasses feed terms through
 * register while reading a file in count, and callers then read raw counts, ratios against the
 * grand totals, an inverse document frequency, or sorted views. register updates the per-term tf
 * and df and the grand term count, but it leaves the protected grand document count untouched.
 */
package edu.iastate.jtm.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class VocabularyCounter {

    protected Map vocabulary;
    protected int grandTermCount, grandDocumentCount;

    protected static final int TF = 1;
    protected static final int DF = 2;
    protected static final int TDF = 3;

    public static class TfDf implements Comparable {
	public Object term;  // should be immutable
	public int tf, df;
	public double p;

	TfDf(Object t) {
	    term = t;
	}

	public int compareTo(Object o) {
	    TfDf t = (TfDf) o;
	    // Orders by descending df, then by descending p; e.g. df 5 sorts before df 3, and with
	    // equal df, p 0.4 sorts before p 0.1.
	    if ( df != t.df ) return t.df - df;
	    if ( p < t.p ) {
		return 1;
	    }
	    if ( p > t.p ) {
		return -1;
	    }
	    return 0;
	}
    }

    public VocabularyCounter() {
	vocabulary = new HashMap();
    }

    /** Register a term into vocabulary. */
    public void register(Object term, int which) {
	TfDf count = (TfDf) vocabulary.get(term);
	if ( count == null ) {
	    count = new TfDf(term);
	    vocabulary.put(term, count);
	}
	// TF adds one to the term's tf and to the grand term count, DF adds one to df only, and TDF
	// does both; any other value leaves a zero-count entry.
	switch ( which ) {
	    case TF:
	    grandTermCount++;
	    count.tf++;
	    break;
	    case DF:
	    count.df++;
	    break;
	    case TDF:
	    grandTermCount++;
	    count.tf++;
	    count.df++;
	}
    }

    /** Count terms from a file into vocabulary. */
    public abstract void count(File inputFile)
	throws IOException;

    /** Save the vocabulary into a file. */
    public void save(File output)
	throws IOException {
	PrintWriter pw = new PrintWriter(new FileWriter(output));
	Iterator terms = vocabulary.keySet().iterator();
	while ( terms.hasNext() ) {
	    Object term = terms.next();
	    TfDf count = (TfDf) vocabulary.get(term);
	    // Writes one tab-separated line per term, with tf then df, in hash map order.
	    pw.println(term + "\t" + count.tf + "\t" + count.df);
	}
	pw.close();
    }

    public int getGrandTermCount() {
	return grandTermCount;
    }

    public int getGrandDocumentCount() {
	return grandDocumentCount;
    }

    public int getTermCount(Object term) {
	TfDf count = (TfDf) vocabulary.get(term);
	if ( count == null ) return 0;
	return count.tf;
    }

    public int getDocumentCount(Object term) {
	TfDf count = (TfDf) vocabulary.get(term);
	if ( count == null ) return 0;
	return count.df;
    }

    public double getTermFrequency(Object term) {
	if ( grandTermCount == 0 ) return 0;
	// E.g. a tf of 3 over 200 registered terms gives 0.015.
	return (double) getTermCount(term)/grandTermCount;
    }

    public double getDocumentFrequency(Object term) {
	if ( grandDocumentCount == 0 ) return 0;
	return (double) getDocumentCount(term)/grandDocumentCount;
    }

    public double getIdf(Object term) {
	if ( grandDocumentCount == 0 ) return 0;
	// Natural log of the total document count over the term's df; e.g. 100 documents and a df of
	// 10 give about 2.303.
	return Math.log((double) grandDocumentCount/getDocumentCount(term));
    }

    /** Get a stored TfDf object. */
    public TfDf getTfDf(Object term) {
	return (TfDf) vocabulary.get(term);
    }

    /** Remove a term from vocabulary. */
    public void remove(Object term) {
	vocabulary.remove(term);
    }

    public Set getVocabulary() {
	return vocabulary.keySet();
    }

    public int getVocabularySize() {
	return vocabulary.size();
    }

    public Object[] getSortedVocabulary() {
	Object[] voc = new Object[vocabulary.size()];
	vocabulary.keySet().toArray(voc);
	// Sorting needs keys that are mutually comparable.
	Arrays.sort(voc);
	return voc;
    }

    public TfDf[] getSortedFrequency() {
	TfDf[] tdf = new TfDf[vocabulary.size()];
	vocabulary.values().toArray(tdf);
	Arrays.sort(tdf);
	return tdf;
    }

}
