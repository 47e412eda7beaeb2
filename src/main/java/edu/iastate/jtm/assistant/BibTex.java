package edu.iastate.jtm.assistant;

import edu.iastate.jtm.jmed.CitationManager;

import org.dom4j.Element;

/**
 * BibTex exporter for CitationManager.
 * 
 */
public class BibTex extends CitationManager {
    /**
     * Convert a citation to a BibTeX article entry.
     * 
     * @param citation
     */
    protected String convert(Element citation) {
        // Leading blank lines separate entries when converted citations are concatenated.
        StringBuffer buffer = new StringBuffer("\n\n\n@article{");
        String[] authors = getAuthorFullnames(citation, true);
        String year = getPubYear(citation, false);
        // The citation key is the first author followed by the year, without the characters a
        // key cannot hold. A citation with no authors throws ArrayIndexOutOfBoundsException here.
        buffer.append(authors[0].replaceAll("[\\s,{}()\"#%'=~\\\\]", "")).append(year).append(",\n");
        buffer.append("author = {");
        boolean first = true;
        // BibTeX separates authors with " and ".
        for (int i = 0; i < authors.length; i++) {
            if (first)
                first = false;
            else
                buffer.append(" and ");
            buffer.append(authors[i]);
        }
        buffer.append("},\n");
        // Double braces make BibTeX keep the title's capitalization as given.
        buffer.append("title = {{").append(getTitle(citation)).append("}},\n");
        buffer.append("journal = {").append(getJournal(citation)).append("},\n");
        buffer.append("volume = {").append(getVolume(citation)).append("},\n");
        buffer.append("number = {").append(getIssue(citation)).append("},\n");
        buffer.append("pages = {").append(getPage(citation, true)).append(
                "},\n");
        buffer.append("year = {").append(year).append("},\n");
        buffer.append("abstract = {").append(getAbstract(citation)).append(
                "\n},\n");
        buffer.append("URL = {},\neprint = {}\n}\n");
        return buffer.toString();
    }
}
