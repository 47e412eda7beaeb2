/*
 * Renders one citation element as a block of %-tagged text lines: one %A line per author, then
 * title, a fixed Journal Article type, year, journal, pages, volume, issue, an empty %U line, a
 * detailed date and the abstract.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.CitationManager;

import org.dom4j.Element;

/**
 * Translate Medline XML into EndNote citation format.
 */
public class EndNote extends CitationManager {

    protected String convert (Element citation) {
        StringBuffer buffer = new StringBuffer ();
        // Leading blank lines and a closing empty line keep records written one after another
        // apart from each other.
        buffer.append ("\n\n\n");

        String[] authors = getAuthorFullnames (citation, true);
        for (int i=0; i<authors.length; i++) {
            buffer.append ("%A ").append (authors[i]).append ('\n');
        }
        buffer.append ("%T ").append (getTitle (citation)).append ('\n');
        buffer.append ("%0 Journal Article\n");
        buffer.append ("%D ").append (getPubYear (citation, false)).append ('\n');
        buffer.append ("%J ").append (getJournal (citation)).append ('\n');
        buffer.append ("%P ").append (getPage (citation, true)).append ('\n');
        buffer.append ("%V ").append (getVolume (citation)).append ('\n');
        buffer.append ("%N ").append (getIssue (citation)).append ('\n');
        buffer.append ("%U \n");
        buffer.append ("%8 ").append (getDetailedDate (citation)).append ('\n');
        buffer.append ("%X ").append (getAbstract (citation)).append ('\n');
        buffer.append ('\n');
        return buffer.toString ();
    }
}
