/*
 * Downloads records from the NCBI efetch service and writes them out in one of three ways: raw
 * XML, FASTA text, or plain text extracted by a MedlineParser into directories. Ids come from
 * files (one per line) or from arrays. They are cut into batches of at most MAX_IDS, because one
 * array-based fetchStream call returns null for more. When one XML file needs several batches,
 * mergeFetch joins them into one document: the HEADER batch writes the parser's header and opening
 * root tag, BODY batches copy only record units, and the FOOTER batch closes the root. Every
 * request ends in the private fetchStream(String), which queues the query and returns the stream
 * its callback stored in the stream field.
 */
package edu.iastate.jtm.jmed;

import edu.iastate.jtm.util.WriterOpener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

import org.dom4j.DocumentException;
import org.xml.sax.SAXException;

public class EFetch
    extends EUtility {

    private static final String EFETCH_BASE = "http://eutils.ncbi.nlm.nih.gov/entrez/eutils/efetch.fcgi?";

    /**
     * Parser used for merging and plain-text output. It must be set with setMedParser before any
     * method that uses it, except fetchPlain(Limits, String, int), which creates a default one
     * when it is null.
     */
    private MedlineParser medParser;

    public EFetch(String email, String tool) {
        super(EFETCH_BASE, email, tool);
        // Selects PubMed; the private fetchStream prefixes every query with the inherited database
        // value.
        setDatabase(Entrez.PUBMED);
    }

    public void setMedParser(MedlineParser p) {
        this.medParser = p;
    }

    /**
     * Preset asking for citation records in XML. It is shared by all instances, so callers must
     * not modify it.
     */
    public static final Limits GET_XML;
    static {
        GET_XML = new Limits();
        GET_XML.setRetrieveMode(Limits.XML);
        GET_XML.setRetrieveType(Limits.CITATION);
    }

    /**
     * Preset asking for FASTA text, used by fetchFasta.
     */
    public static final Limits GET_FASTA;
    static {
        GET_FASTA = new Limits();
        GET_FASTA.setRetrieveMode(Limits.TXT);
        GET_FASTA.setRetrieveType(Limits.FASTA);
    }

    /**
     * Position of a batch within a merged XML file, telling mergeFetch whether to write the
     * opening header and root tag (HEADER), the closing root tag (FOOTER), or neither (BODY).
     */
    private static final int HEADER = 0;
    private static final int FOOTER = 1;
    private static final int BODY = 2;

    /**
     * Result handed over by the callback in fetchStream(String); each call on this instance
     * overwrites it.
     */
    private InputStream stream;

    /**
     * Reads every line, blank ones included, as an id and returns them in file order.
     */
    public static String[] getPmidFromFile(String pfile) throws IOException {
        BufferedReader br = new BufferedReader(new FileReader(pfile));
        ArrayList pList = new ArrayList();
        String buf = br.readLine();
        while (buf != null) {
            pList.add(buf);
            buf = br.readLine();
        }
        br.close();

        return (String[]) (pList.toArray(new String[pList.size()]));
    }

    /**
     * Writes every line of the list file, blank lines included, into one XML output. The buffer is
     * flushed before a new line is stored, so a file of exactly MAX_IDS lines never flushes inside
     * the loop and ends as one plain fetch.
     */
    public void fetchXml(File listfile, File output, boolean compress)
        throws IOException, DocumentException {
        String buf;
        int lineCount = 0;
        boolean firstFetch = true;

        String[] pmidList = new String[MAX_IDS];

        BufferedReader br = new BufferedReader(new FileReader(listfile));

        Writer pw = WriterOpener.open(output, compress);

        buf = br.readLine();
        while (buf != null) {
            // A full buffer is flushed only when another line is waiting. This holds back the last
            // batch so that it can close the root.
            if (lineCount >= MAX_IDS) {
                int mode = BODY;
                if (firstFetch) {
                    mode = HEADER;
                    firstFetch = false;
                }
                mergeFetch(pmidList, 0, lineCount, pw, mode);
                lineCount = 0;
            }
            pmidList[lineCount++] = buf;
            buf = br.readLine();
        }

        // If nothing was flushed, the whole list fits one request and its response is copied
        // unchanged. Otherwise the rest (at least one id) goes out as FOOTER. For example,
        // 2*MAX_IDS+1 lines give HEADER, BODY and a one-id FOOTER.
        if (firstFetch) {
            outputStream(fetchStream(pmidList, 0, lineCount, GET_XML), pw);
        }
        else {
            mergeFetch(pmidList, 0, lineCount, pw, FOOTER);
        }
        pw.close();

        br.close();
    }

    /**
     * Skips blank lines and writes each run of filesize ids to its own file, named baseOutName
     * plus a count from 1 plus .xml, reusing one buffer. Example: 25 ids with filesize 10 give
     * files 1, 2 and 3 holding 10, 10 and 5 ids.
     */
    public void fetchXml(File idList, String baseOutName, int filesize,
            boolean compress) throws IOException, DocumentException {
        String buf;
        int fCount = 1;
        int fSize = 0;

        String[] pmidList = new String[filesize];

        BufferedReader br = new BufferedReader(new FileReader(idList));
        buf = br.readLine();
        while (buf != null) {
            if (buf.length() == 0) {
                buf = br.readLine();
                continue;
            }

            pmidList[fSize++] = buf;
            if (fSize >= filesize) {
                File out = new File(baseOutName + fCount + ".xml");
                fetchXml(pmidList, fSize, out, compress);
                fCount++;
                fSize = 0;
            }
            buf = br.readLine();
        }

        if (fSize > 0) {
            File out = new File(baseOutName + fCount + ".xml");
            fetchXml(pmidList, fSize, out, compress);
        }

        br.close();
    }

    /**
     * Writes pmidList[offset, offset+len) to one file. Up to MAX_IDS ids are copied as a single
     * response; more are merged in MAX_IDS batches, where the first is HEADER, the last is FOOTER
     * and the rest are BODY.
     */
    private void fetchXml(String[] pmidList, int offset, int len, File output,
            boolean compress) throws IOException, DocumentException {
        int totalFetched = offset;
        int listSize = offset + len;

        int fetchLen;
        int mode;
        Writer writer = WriterOpener.open(output, compress);

        if (len > MAX_IDS) {
            mergeFetch(pmidList, offset, MAX_IDS, writer, HEADER);
            totalFetched += MAX_IDS;
            while (totalFetched < listSize) {
                fetchLen = listSize - totalFetched;
                if (fetchLen > MAX_IDS) {
                    fetchLen = MAX_IDS;
                }
                // If ids remain after this batch, another batch follows and this one must not
                // close the root. Example with len = 2*MAX_IDS+5: HEADER takes MAX_IDS, BODY takes
                // MAX_IDS leaving 5, then FOOTER takes 5.
                if (listSize - totalFetched - fetchLen > 0) {
                    mode = BODY;
                }
                else {
                    mode = FOOTER;
                }
                mergeFetch(pmidList, totalFetched, fetchLen, writer, mode);
                totalFetched += fetchLen;
            }
        }
        else {
            outputStream(fetchStream(pmidList, offset, len, GET_XML), writer);
        }
        writer.close();
    }

    public void fetchXml(String[] pmidList, int listSize, File output,
            boolean compress) throws IOException, DocumentException {
        fetchXml(pmidList, 0, listSize, output, compress);
    }

    /**
     * Splits the first listSize entries into files of filesize ids each, named baseOutName plus a
     * count from 1, with no extension added. A filesize of zero or less makes fetchLen
     * non-positive, so no file is written.
     */
    public void fetchXml(String[] pmidList, int listSize, String baseOutName,
            int filesize, boolean compress) throws IOException,
            DocumentException {
        int fCount = 1;
        int offset = 0;
        int fetchLen = Math.min(filesize, listSize - offset);
        File out;

        while (fetchLen > 0) {
            out = new File(baseOutName + (fCount++));
            fetchXml(pmidList, offset, fetchLen, out, compress);
            offset += fetchLen;
            fetchLen = Math.min(filesize, listSize - offset);
        }
    }

    /**
     * Overwrites the caller's retrieve mode and type with XML citations, then copies the single
     * response unchanged. The query is only history.toString(), so no id list is sent.
     */
    public void fetchXml(Limits history, File output, boolean compress)
        throws SAXException, IOException {
        history.setRetrieveMode(Limits.XML);
        history.setRetrieveType(Limits.CITATION);
        Writer writer = WriterOpener.open(output, compress);
        outputStream(fetchStream(history), writer);
        writer.close();
    }

    /**
     * Streams one response into MedlineParser.splitXml, which writes the files; medParser must
     * already be set.
     */
    public void fetchXml(Limits history, String baseOutName, int filesize,
            boolean compress) throws SAXException, DocumentException,
            IOException {
        history.setRetrieveMode(Limits.XML);
        history.setRetrieveType(Limits.CITATION);
        medParser.setAutoAdjustMode(true);
        medParser.splitXml(fetchStream(history), baseOutName, filesize,
                           compress);
    }

    /**
     * Skips blank lines and passes each full batch of MAX_IDS ids, then the shorter rest, to the
     * parser, which writes text into outDir. The full-batch call sends the whole buffer, which
     * matches the batch only because the buffer length equals MAX_IDS. Requests use the
     * PubMedFetcher.GET_XML limits.
     */
    public void fetchPlain(File idList, File outDir)
        throws IOException, DocumentException, SAXException {
        String buf;
        int lineCount = 0;
        String[] pmidList = new String[MAX_IDS];
        BufferedReader br = new BufferedReader(new FileReader(idList));

        InputStream fetchedStream = null;
        buf = br.readLine();
        while (buf != null) {
            if (buf.length() == 0) {
                buf = br.readLine();
                continue;
            }

            pmidList[lineCount++] = buf;
            if (lineCount >= MAX_IDS) {
                fetchedStream = fetchStream(pmidList, PubMedFetcher.GET_XML);
                medParser.extractPlainText(fetchedStream, outDir);
                lineCount = 0;
            }
            buf = br.readLine();
        }

        if (lineCount > 0) {
            fetchedStream = fetchStream(pmidList, 0, lineCount, PubMedFetcher.GET_XML);
            medParser.extractPlainText(fetchedStream, outDir);
        }

        br.close();
    }

    /**
     * Groups non-blank ids into runs of filesize. Each run is extracted into a directory named
     * baseOutName plus a count from 1.
     */
    public void fetchPlain(File idList, String baseOutName, int filesize)
        throws IOException, DocumentException, SAXException {
        String buf;
        int dCount = 1;
        int dSize = 0;

        String[] pmidList = new String[filesize];

        BufferedReader br = new BufferedReader(new FileReader(idList));
        buf = br.readLine();
        while (buf != null) {
            if (buf.length() == 0) {
                buf = br.readLine();
                continue;
            }

            pmidList[dSize++] = buf;
            if (dSize >= filesize) {
                File out = new File(baseOutName + dCount++);
                fetchPlain(pmidList, dSize, out);
                dSize = 0;
            }
            buf = br.readLine();
        }

        if (dSize > 0) {
            File out = new File(baseOutName + dCount);
            fetchPlain(pmidList, dSize, out);
        }

        br.close();
    }

    /**
     * The do-while always sends at least one request, so a len of zero still fetches once with an
     * empty id list. Each request covers at most MAX_IDS ids; for example, len 2*MAX_IDS+1 gives
     * batches of MAX_IDS, MAX_IDS and 1.
     */
    private void fetchPlain(String[] pmidList, int offset, int len, File outDir)
        throws IOException, DocumentException, SAXException {

        int totalFetched = offset;
        int listSize = offset + len;
        int fetchLen = Math.min(len, MAX_IDS);

        InputStream fetchedStream;

        do {
            fetchedStream = fetchStream(pmidList, totalFetched, fetchLen,
                                        PubMedFetcher.GET_XML);
            medParser.extractPlainText(fetchedStream, outDir);
            totalFetched += fetchLen;
            fetchLen = Math.min(listSize - totalFetched, MAX_IDS);
        } while (fetchLen > 0);

    }

    public void fetchPlain(String[] pmidList, int listSize, File outDir)
        throws IOException, DocumentException, SAXException {
        fetchPlain(pmidList, 0, listSize, outDir);
    }

    /**
     * Cuts the first listSize ids into directories of filesize ids each; a filesize of zero or
     * less writes nothing.
     */
    public void fetchPlain(String[] pmidList, int listSize, String baseName,
            int filesize) throws IOException, DocumentException, SAXException {
        int dCount = 1;
        int offset = 0;
        int fetchLen = Math.min(filesize, listSize);
        File outDir;

        while (fetchLen > 0) {
            outDir = new File(baseName + (dCount++));
            fetchPlain(pmidList, offset, fetchLen, outDir);
            offset += fetchLen;
            fetchLen = Math.min(filesize, listSize - offset);
        }

    }

    /**
     * Overwrites the caller's retrieve settings with XML citations, and requires medParser to be
     * set.
     */
    public void fetchPlain(Limits history, File outDir) throws SAXException,
            DocumentException, IOException {
        history.setRetrieveMode(Limits.XML);
        history.setRetrieveType(Limits.CITATION);
        InputStream fetchedStream = fetchStream(history);
        medParser.extractPlainText(fetchedStream, outDir);
    }

    public void fetchPlain(Limits history, String baseName, int filesize)
        throws DocumentException, IOException, SAXException {
        // This is the only method that supplies a default parser; the instance keeps it for later
        // calls.
        if (medParser == null) {
            medParser = new MedlineParser();
        }
        history.setRetrieveMode(Limits.XML);
        history.setRetrieveType(Limits.CITATION);
        InputStream fetchedStream = fetchStream(history);
        medParser.extractPlainText(fetchedStream, baseName, filesize);
    }

    /**
     * Fetches FASTA text in fixed batches of 500 non-blank ids and appends each response to one
     * uncompressed file in input order.
     */
    public void fetchFasta(File gifile, File outfile) throws IOException {
        String buf;
        int batchSize = 500;
        String[] gis = new String[batchSize];
        int giCount = 0;

        Writer writer = WriterOpener.open(outfile, false);

        BufferedReader br = new BufferedReader(new FileReader(gifile));
        buf = br.readLine();
        while (buf != null) {
            if (buf.length() == 0) {
                buf = br.readLine();
                continue;
            }

            gis[giCount++] = buf;
            if (giCount >= batchSize) {
                outputStream(fetchStream(gis, 0, giCount, GET_FASTA), writer);
                giCount = 0;
            }
            buf = br.readLine();
        }
        // The id file is closed before the last partial batch is fetched; the writer stays open
        // until all output is written.
        br.close();

        if (giCount > 0) {
            outputStream(fetchStream(gis, 0, giCount, GET_FASTA), writer);
        }

        writer.close();
    }

    /**
     * Requires medParser to be set. Only HEADER turns on auto-adjust, opens the parser with its
     * flag true, and writes the header and opening root tag. Every mode copies each record unit of
     * its response. FOOTER closes with the root name the parser reports after opening that batch.
     */
    private void mergeFetch(String[] pmids, int offset, int len, Writer writer,
            int mode) throws DocumentException, IOException {
        InputStream fetchedStream;
        if (mode == HEADER) {
            medParser.setAutoAdjustMode(true);
            fetchedStream = fetchStream(pmids, offset, len, GET_XML);
            medParser.open(fetchedStream, true);

            writer.write(medParser.getHeader() + "\n");
            writer.write("<" + medParser.getRootName() + ">" + "\n");
        }
        else {
            fetchedStream = fetchStream(pmids, offset, len, GET_XML);
            medParser.open(fetchedStream, false);
        }

        while (medParser.nextUnit(false)) {
            medParser.copyUnit(writer);
        }

        if (mode == FOOTER) {
            writer.write("</" + medParser.getRootName() + ">" + "\n");
        }
    }

    /**
     * Sends the whole array; an array longer than MAX_IDS makes the four-argument form return
     * null.
     */
    public InputStream fetchStream(String[] pmids, Limits limits) {
        return fetchStream(pmids, 0, pmids.length, limits);
    }

    public InputStream fetchStream(String[] pmids) {
        return fetchStream(pmids, 0, pmids.length, GET_XML);
    }

    public InputStream fetchStream(String[] pmids, int offset, int len) {
        return fetchStream(pmids, offset, len, GET_XML);
    }

    /**
     * Builds &id= followed by comma-joined ids, then the limits string. len is cut to the ids left
     * after offset: with 10 ids, offset 8 and len 5, only ids 8 and 9 are sent. The MAX_IDS check
     * uses the len passed in, before this cut. A null or empty array sends just &id= with the
     * limits.
     */
    public InputStream fetchStream(String[] pmids, int offset, int len,
            Limits limits) {
        if (len > MAX_IDS) {
            logger
                    .warning("Too many IDs for one fetch. Please break down the list to <= 900");
            return null;
        }

        StringBuffer query = new StringBuffer("&id=");
        if (pmids != null && pmids.length > 0) {
            int remain = pmids.length - offset;
            if (remain < len) {
                len = remain;
            }
            int n = offset + len;

            for (int i = offset; i < n; i++) {
                if (i > offset) {
                    query.append(",");
                }
                query.append(pmids[i]);
            }
        }

        if (null != limits) {
            query.append(limits.toString());
        }

        return fetchStream(query.toString());
    }

    public InputStream fetchStream(Limits limits) {
        return fetchStream(limits.toString());
    }

    /**
     * The callback stores the response in the stream field and wakes threads waiting on
     * resultReady. The job is queued with its last argument true, and the method returns whatever
     * the field holds when addJob returns.
     */
    private InputStream fetchStream(String toFetch) {
        Processor keepStream = new Processor() {
            public void processResult(InputStream result) {
                stream = result;
                synchronized (resultReady) {
                    resultReady.notifyAll();
                }
            }
        };

        addJob(database + toFetch, keepStream, true);

        return stream;
    }

    /**
     * Copies the whole stream, decoded as the UTF-8 the service sends, then closes the stream but
     * not the writer.
     */
    public static void outputStream(InputStream stream, Writer writer)
        throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] array = new char[20000];
        int charRead = 0;
        // Loops until read returns -1 at end of input; zero-length reads write nothing.
        while (charRead >= 0) {
            charRead = reader.read(array);
            if (charRead > 0) {
                writer.write(array, 0, charRead);
            }
        }

        stream.close();
    }
}
