/*
 * Asks the NCBI elink service for PubMed articles related to given PubMed ids. Each public method
 * sends one request through sendRequest, then reads the ids from the inherited parsed result
 * xmlResult.
 */
package edu.iastate.jtm.jmed;

import java.util.List;

import org.dom4j.Element;

public class ELink extends EUtility {
    public static final String ELINK_BASE =
        "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/elink.fcgi?";

    public ELink(String email, String tool) {
        super(ELINK_BASE, email, tool);
    }

    /**
     * Takes every Id element in the response, skips the first two per input id, and returns up to
     * max of the rest in response order. Returns null when there is no parsed result. Example: 3
     * ids, 20 Id elements and max 10 give oriCount 6 and elements 6 to 15; fewer than 7 elements
     * give an empty array.
     */
    public String[] getRelatedArticles(String[] pmids, int max) {
        List ids;

        sendRequest(pmids);

        String[] related = null;
        int oriCount;
        if (xmlResult != null) {
            ids = xmlResult.selectNodes("//Id");
            oriCount = (pmids.length << 1);
            related = new String[Math.max(0, Math.min(max, ids.size() - oriCount))];
            for (int i = 0, offset = oriCount; i < related.length; ++i, ++offset) {
                related[i] = ((Element) ids.get(offset)).getText();
            }
        }

        return related;
    }

    /**
     * Uses the same selection but fills the caller's array from index 0 and returns how many were
     * written. Entries past that count are left untouched, and 0 is returned when there is no
     * result.
     */
    public int getRelatedArticles(String[] original, String[] related) {
        List ids;

        sendRequest(original);

        int oriCount;
        int relCount = 0;
        if (xmlResult != null) {
            ids = xmlResult.selectNodes("//Id");
            oriCount = (original.length << 1);

            relCount = Math.max(0, Math.min(related.length, ids.size() - oriCount));
            for (int i = 0, offset = oriCount; i < relCount; ++i, ++offset) {
                related[i] = ((Element) ids.get(offset)).getText();
            }
        }

        return relCount;
    }

    public String[] getRelatedArticles(Element[] citations, int max) {
        String[] pmids = new String[citations.length];
        for (int i = 0; i < pmids.length; i++) {
            pmids[i] = CitationManager.getPmid(citations[i]);
        }
        return getRelatedArticles(pmids, max);
    }

    /**
     * The query names PubMed as both source and target; no database prefix is added here.
     */
    private void sendRequest(String[] pmids) {
        StringBuffer param = new StringBuffer("&dbfrom=pubmed&db=pubmed&id=");

        for (int i = 0; i < pmids.length; i++) {
            if (i > 0) {
                param.append(',');
            }
            param.append(pmids[i]);
        }

        addJob(param.toString(), defaultProcessor, true);
    }
}
