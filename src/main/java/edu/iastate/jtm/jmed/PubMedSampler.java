package edu.iastate.jtm.jmed;

import cern.colt.list.ObjectArrayList;
import cern.jet.random.sampling.RandomSampler;

import edu.iastate.jtm.util.WriterOpener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Draws one sorted random sample of positions, then applies it to a sequential source: text lines,
 * parser units or querier batches. randomSample must run before the sample methods, since they
 * read samples.
 */
public class PubMedSampler {
    private int groupNum;
    private int groupSize;
    private int sampleSize;
    private boolean randomize;
    private long[] samples;
    /**
     * Picks are kept in source order unless shuffled; group i is the run of groupSize entries
     * starting at i * groupSize.
     */
    private ObjectArrayList pickedPmid = new ObjectArrayList();

    public PubMedSampler() {
    }

    /**
     * Generates <code>groupNum</code> random samples, each of which contains <code>groupSize</code>
     * integers as positions uniformly sampled from [0, <code>maxRange</code>]. All samples are
     * stored in an array, whose size = <code>groupNum</code> * <code>groupSize</code>. Note that if
     * you assume the i-th integer is the samples[i]-th element in a sequence of certain size (say total),
     * then you must provide <code>maxRange</code> >= total - 1. Also random sampling ensures that the
     * <code>sampleSize</code> = <code>groupNum</code> * <code>groupSize</code> elements are different.
     * @throws RuntimeException if <code>groupNum</code> * <code>groupSize</code> is less or equal to zero
     */
    public void randomSample(int groupNum, int groupSize, long maxRange) {
        this.groupNum = groupNum;
        this.groupSize = groupSize;
        sampleSize = this.groupNum * this.groupSize;
        if (sampleSize <= 0) {
            // Cleared before throwing so getSamples returns null rather than an array from an
            // earlier call.
            samples = null;
            throw new RuntimeException("Invalid sampler parameters.");
        }
        samples = new long[sampleSize];
        // count equals n, so the whole sample comes from one call; Colt returns the values sorted
        // ascending, which every single-pass scan below depends on.
        RandomSampler.sample(sampleSize, maxRange + 1, sampleSize, 0, samples, 0, null);
    }

    public int getGroupNum() {
        return groupNum;
    }

    public int getGroupSize() {
        return groupSize;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public long[] getSamples() {
        return samples;
    }

    public void setRandomize(boolean ran) {
        this.randomize = ran;
    }

    /**
     * Vertically samples PubMed citations in terms of their PMIDs, from a given
     * text file.
     * @param infile vertical file that stores PMIDs
     */
    public void samplePmidFromFile(File infile) throws IOException {
        pickedPmid.clear();
        pickedPmid.ensureCapacity(sampleSize);
        // The post-increment counts lines from 0, as the parser methods count units, so a sample
        // value of 2 picks the third line.
        int unitCount = 0;
        int pickCount = 0;
        int nextPick = (int)samples[pickCount];
        String buf = null;
        BufferedReader br = new BufferedReader(new FileReader(infile));
        while ((buf = br.readLine()) != null) {
            // One line is read per iteration, so each line yields at most one pick; if the file
            // ends first, fewer than sampleSize PMIDs are kept.
            if (unitCount++ >= nextPick) {
                pickedPmid.add(buf);
                ++pickCount;
                if (pickCount == sampleSize) {
                    break;
                }
                nextPick = (int)samples[pickCount];
            }
        }
        br.close();
        // Shuffling breaks the ascending order, so groups cut from the list become random subsets.
        if (randomize) {
            pickedPmid.shuffle();
        }
    }

    /**
     * Vertically samples PubMed citations in terms of their PMIDs, from a given Medline parser.
     */
    public void samplePmidFromParser(MedlineParser parser) throws DocumentException, IOException {
        pickedPmid.clear();
        pickedPmid.ensureCapacity(sampleSize);
        // Starts at -1 so the first unit counts as 0; a sample value of 3 picks the fourth unit.
        int unitCount = -1;
        int pickCount = 0;
        int nextPick = (int)samples[pickCount];
        while (parser.nextUnit(true)) {
            if (++unitCount < nextPick) {
                continue;
            }
            Element citation = parser.getUnit();
            pickedPmid.add(CitationManager.getPmid(citation));
            ++pickCount;
            if (pickCount == sampleSize) {
                break;
            }
            nextPick = (int)samples[pickCount];
        }
        if (randomize) {
            pickedPmid.shuffle();
        }
    }

    /**
     * Vertically samples PubMed citations and store them in XML format in several files,
     * each of which has an identical number of citations.
     */
    public void sampleXmlFromParser(
        MedlineParser parser, String prefix, boolean compress)
        throws DocumentException, IOException {
        Writer pw = null;
        int unitCount = 0;
        int pickCount = 0;
        int nextPick = (int)samples[pickCount];
        // Output files are prefix + index + ".xml"; prefix "s" gives s0.xml, s1.xml and so on.
        for (int i = 0; i < groupNum; ++i) {
            String filename = prefix + i + ".xml";
            pw = WriterOpener.open(filename, compress);
            pw.write(parser.getHeader());
            pw.write("\n<" + parser.getRootName() + ">\n");
            int j = 0;
            while (j < groupSize) {
                if (!parser.nextUnit(false)) {
                    // Setting i ends the outer loop only after the closing tag below is written
                    // and the file closed, so each opened file stays well formed; the last file
                    // may hold fewer than groupSize citations.
                    i = groupNum; // jump out the outer loop
                    break;
                }
                // unitCount is incremented after this test, so positions count from 0.
                if (unitCount >= nextPick) {
                    parser.copyUnit(pw);
                    ++j;
                    ++pickCount;
                    if (pickCount == sampleSize) {
                        i = groupNum; // jump out the outer loop
                        break;
                    }
                    nextPick = (int)samples[pickCount];
                }
                ++unitCount;
            }
            pw.write("</" + parser.getRootName() + ">\n");
            pw.close();
        }
    }

    /**
     * Vertically samples PubMed citations and store them in plain text format in several
     * directories, each of which has an identical number of citations.
     */
    public void samplePlainFromParser(MedlineParser parser, String prefix)
        throws DocumentException, IOException {
        int unitCount = 0;
        int pickCount = 0;
        int nextPick = (int)samples[pickCount];
        for (int i = 0; i < groupNum; ++i) {
            // One directory per group, named prefix + index; each pick becomes a file named by its
            // PMID holding the title and, if present, the abstract. A repeated PMID in one group
            // overwrites its file.
            File dir = new File(prefix + i);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            int j = 0;
            while (j < groupSize) {
                if (!parser.nextUnit(true)) {
                    // Each citation file is closed before the next unit is read, so returning here
                    // leaves no writer open.
                    return;
                }
                if (unitCount >= nextPick) {
                    Element citation = parser.getUnit();
                    String pmid = CitationManager.getPmid(citation);
                    File file = new File(dir, pmid);
                    PrintWriter pwriter = new PrintWriter(new FileWriter(file));
                    pwriter.println(CitationManager.getTitle(citation));
                    String abs = CitationManager.getAbstract(citation);
                    if (abs != null) {
                        pwriter.println(abs);
                    }
                    pwriter.close();
                    ++pickCount;
                    ++j;
                    if (pickCount == sampleSize) {
                        return;
                    }
                    nextPick = (int)samples[pickCount];
                }
                ++unitCount;
            }
        }
    }

    /**
     * Vertically samples PubMed citations in terms of their PMIDs, from a
     * given PubMed querier.
     */
    public void samplePmidFromQuerier(PubMedQuerier querier)
        throws DocumentException, IOException {
        pickedPmid.clear();
        pickedPmid.ensureCapacity(sampleSize);
        String[] pmids = querier.retrieveBatch();
        // offset is the overall index of pmids[0] and limit is one past the last PMID fetched so
        // far; with batches of 100, sample 150 is read as pmids[50] of the second batch.
        int offset = 0;
        int limit = pmids.length;
        for (int pickCount = 0; pickCount < sampleSize; ++pickCount) {
            int nextPick = (int)samples[pickCount];
            // Samples ascend, so batches are only fetched forward and a passed batch is never
            // needed again.
            while ((nextPick >= limit) && querier.hasMorePmids()) {
                offset = limit;
                pmids = querier.retrieveBatch();
                limit += pmids.length;
            }
            // Results ran out before this position; the picks made so far are kept.
            if (nextPick >= limit) {
                System.err.println("Error: sample size not match!!!");
                break;
            }
            pickedPmid.add(pmids[nextPick - offset]);
        }
        if (randomize) {
            pickedPmid.shuffle();
        }
    }

    public void writeSampleToFile(String prefix) throws IOException {
        String filename = null;
        int pickCount = 0;
        for (int i = 0; i < groupNum; ++i) {
            // A single group is written to prefix + ".pid" with no index.
            if (groupNum > 1) {
                filename = prefix + i + ".pid";
            } else {
                filename = prefix + ".pid";
            }
            PrintWriter pwriter = new PrintWriter(new FileWriter(filename));
            for (int j = 0; j < groupSize; ++j) {
                // Expects the full groupNum * groupSize picks; getQuick does not check the index
                // against the list size.
                pwriter.println(pickedPmid.getQuick(pickCount++));
            }
            pwriter.close();
        }
    }

    public String[][] getSampledPmids() {
        String[][] samples = new String[groupNum][groupSize];
        int pickCount = 0;
        for (int i = 0; i < groupNum; ++i) {
            for (int j = 0; j < groupSize; ++j) {
                samples[i][j] = (String) pickedPmid.getQuick(pickCount++);
            }
        }
        return samples;
    }

    /**
     * sample needs room for groupSize entries and group must lie in [0, groupNum); with groupSize
     * 50, group 2 copies picks 100 to 149.
     */
    public void copySampleGroup(String[] sample, int group) {
        int offset = group * groupSize;
        for (int i = 0; i < groupSize; ++i) {
            sample[i] = (String)pickedPmid.getQuick(offset++);
        }
    }
}
