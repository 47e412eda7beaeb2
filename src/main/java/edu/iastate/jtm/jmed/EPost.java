/*
 * Uploads a list of ids to the NCBI epost service and records the reply in a Limits object through
 * updateHistory.
 */
package edu.iastate.jtm.jmed;

public class EPost
    extends EUtility {

    private static final String EPOST_BASE = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/epost.fcgi?";

    public EPost(String email, String tool) {
        super(EPOST_BASE, email, tool);
        setDatabase(Entrez.PUBMED);
    }

    /**
     * More than MAX_IDS ids logs a warning and returns without a request, leaving limits
     * unchanged. Otherwise the query is the database value followed by &id= and comma-joined ids,
     * and limits is updated from the result parsed by the default processor.
     */
    public void post(String[] ids, int offset, int len, Limits limits) {
        if (len > MAX_IDS) {
            logger.warning("The number of IDs (" + len + ") exceeds the limit ("
                    + MAX_IDS + ").");
            return;
        }

        StringBuffer queryBuffer = new StringBuffer(database).append("&id=");
        for (int i = offset; i < offset + len; i++) {
            if (i > offset) {
                queryBuffer.append(',');
            }
            queryBuffer.append(ids[i]);
        }
        
        addJob(queryBuffer.toString(), defaultProcessor, true);
        
        limits.updateHistory(xmlResult);
    }

    public void post(String[] ids, Limits limits) {
        post(ids, 0, ids.length, limits);
    }

    /**
     * Posts every id and returns a fresh Limits holding the reply.
     */
    public Limits post(String[] ids) {
        Limits limits = new Limits();
        post(ids, limits);

        return limits;
    }
}
