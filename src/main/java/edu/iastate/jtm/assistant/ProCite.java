/*
 * Writes one citation as an RIS-style tagged record for ProCite export, using the field helpers it
 * inherits from CitationManager.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.CitationManager;

import org.dom4j.Element;

public class ProCite extends CitationManager {
    protected String convert(Element citation) {
        // Each record starts with three newlines, which keeps it apart from the record before it.
        StringBuffer buffer = new StringBuffer("\n\n\n");

        buffer.append("TY  - JOUR\n");

        // One A1 line per author, in order; a citation with no authors gets no A1 line.
        String[] authors = getAuthorFullnames(citation, true);
        for (int i=0; i<authors.length; i++) {
            buffer.append("A1  - ").append(authors[i]).append('\n');
        }

        buffer.append("T1  - ").append(getTitle(citation)).append('\n');
        buffer.append("Y1  - ").append(getPubYear(citation, true)).append('\n');
        buffer.append("JF  - ").append(getJournal(citation)).append('\n');
        buffer.append("JO  - ").append(getJournal(citation)).append('\n');
        // Pages are read as a start and end pair, written as SP and EP.
        String[] pages = getPages(citation);
        buffer.append("SP  - ").append(pages[0]).append('\n');
        buffer.append("EP  - ").append(pages[1]).append('\n');
        buffer.append("VL  - ").append(getVolume(citation)).append('\n');
        buffer.append("IS  - ").append(getIssue(citation)).append('\n');

        // The UR tag is always written with an empty value.
        buffer.append("UR  - ").append("\n");
        buffer.append("N2  - ").append(getAbstract(citation)).append('\n');
        // The ER line ends the record.
        buffer.append("\nER  -  ").append('\n');

        return buffer.toString();
    }
}
