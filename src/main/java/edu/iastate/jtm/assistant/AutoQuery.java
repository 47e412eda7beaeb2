/*
 * Builds a refined search query from the citations a search returned. The constructor loads stop
 * words and builds a modal settings dialog, and setPluralDetector must be called before extract.
 * extract splits each title and abstract into singular tokens, records which citations hold each
 * token in a bit set, and sorts the tokens by how many citations hold them. collectTerms then
 * picks the terms held by every citation plus up to a stringency-limited number of top terms for
 * each citation. formulateQuery joins the original query, the common terms and an OR of the
 * per-citation groups. The maps and lists are fields shared between these steps, so one instance
 * serves one extract call at a time.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.PluralDetector;
import edu.iastate.jtm.jmed.CitationManager;
import edu.iastate.jtm.jmed.Query;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

import org.dom4j.Element;

/**
 *<li> 1. Extract tokens from titles and abstracts.
 *
 *<li> 2. Filter out stop words (i.e, non-informative terms) and terms in the query string.
 *
 *<li> 3. Order terms declining, based the number of citations containing term. Plural and
 *         singular forms are merged.
 *
 *<li> 4. AND the terms contained in every citation; for each citation AND its top terms, and
 *         OR these per-citation groups.
 *
 *<li> 5. Append previous search condition with these terms
*/
public class AutoQuery {
    /**
     * Query terms plus their singular forms; cleared only when a non-null query is passed, so a
     * null query keeps filtering with the previous call's terms.
     */
    private Set originalTokens = new HashSet();
    /**
     * Maps a singular form to its Token; rebuilt on each extract call.
     */
    private Map tokenMap = new HashMap();
    /**
     * Maps a singular form to the last plural spelling seen for it; extract never clears it, so
     * entries carry over from earlier calls.
     */
    private Map singleMap = new HashMap();
    private Set stopwords = new HashSet();
    private PluralDetector pluralDetector;
    private Settings settings; //runtime settings

    public static final int MAX_STRINGENCY = 5;
    public static final int MIN_STRINGENCY = 1;

    private Token[] tokens;
    /**
     * One list per citation, indexed like the citations array; a list is set to null once it
     * repeats an earlier one, and the whole array is null when common terms use up the stringency.
     */
    private List[] topTerms;
    private List commonTerm;

    /**
     *@param stopDic the URL of stop word dictionary. The file is one-word-per-line.
     */
    public AutoQuery(URL stopDic, java.awt.Frame parent) {
        settings = new Settings(parent);
        try {
            InputStream dicStream = stopDic.openStream();
            BufferedReader br =
                    new BufferedReader(new InputStreamReader(dicStream));
            String buf;
            // Only lower-case entries can match, because tokens are lower-cased before the
            // stop-word lookup; empty lines are skipped.
            for (buf = br.readLine(); buf != null; buf = br.readLine())
                if (buf.length() != 0)
                    stopwords.add(buf);
        } catch (IOException e) {
            // On a read error, the stop words read so far are kept and construction goes on.
            e.printStackTrace();
        }
    }

    /**
    *Make sure to initialize it before call extract.
    */
    public void setPluralDetector(PluralDetector pd) {
        pluralDetector = pd;
    }

    /**
     *This is the internal engine for producing extended query.
     *@param originalQuery original Query object or null
     *@param citations XML citations returned by seach
     *@param stringency the stringency of query. an integer value from 1 to MAX_STRINGENCY.
     */
    public String extract(Query originalQuery, Element[] citations,
            int stringency) {
        if (stringency < MIN_STRINGENCY || stringency > MAX_STRINGENCY) {
            // An out-of-range value falls back to the middle, 5 / 2 + 1 = 3.
            stringency = MAX_STRINGENCY / 2 + 1;
        }

        //singlize and build Set of token in the original query
        if (originalQuery != null) {
            originalTokens.clear();
            // The terms are copied to an array first, because adding their singular forms while
            // iterating over the set itself would fail.
            originalQuery.getTermSet(originalTokens);
            String[] tokes = new String[originalTokens.size()];
            originalTokens.toArray(tokes);
            for (int i = 0; i < tokes.length; i++)
                originalTokens.add(pluralDetector.singlize(tokes[i]));
        }

        //collect title/abstract tokens, excluding tokens existing in query.
        tokenMap.clear();
        for (int i = 0; i < citations.length; i++) {
            // The citation's position i becomes the bit set in each token found in its title or
            // abstract.
            extractTokens(CitationManager.getTitle(citations[i]), i);
            extractTokens(CitationManager.getAbstract(citations[i]), i);
        }

        collectTerms(citations, stringency);

        // remove identical topTerms lists
        if (topTerms != null) {
            // List equality compares tokens by their strings, so if citations 0 and 2 both get
            // [cell, membrane], list 2 is nulled and that group appears only once in the OR.
            for (int i = 0, n = citations.length - 1; i < n; i++)
                for (int j = i + 1; j < citations.length; j++) {
                    if (topTerms[i] != null && topTerms[i].equals(topTerms[j]))
                        topTerms[j] = null;
                }
        }

        return formulateQuery(originalQuery);
    }

    private String formulateQuery(Query originalQuery) {
        StringBuffer buf = new StringBuffer();
        if (originalQuery != null) {
            Query.Term root = originalQuery.getRootTerm();
            boolean andType = false;
            // An AND root can take further " AND ..." terms unchanged; any other root is wrapped,
            // so that the added terms narrow the whole query.
            if (root instanceof Query.CompositeTerm
                    && ((Query.CompositeTerm) root).operator() == Query.Operator.AND)
                andType = true;
            if (!andType)
                buf.append("(");
            buf.append(originalQuery.getQueryString());
            if (!andType)
                buf.append(")");
        }

        // append commonTerms
        boolean firstCommon = (buf.length() > 0) ? false : true;
        for (int i = 0, n = commonTerm.size(); i < n; i++) {
            if (firstCommon)
                firstCommon = false;
            else
                buf.append(" AND ");
            buf.append(token2Query((Token) commonTerm.get(i)));
        }

        // append topTerms; a citation left with no top term is matched by the terms before, so
        // then the OR of groups would narrow nothing and is left out
        if (topTerms != null && !Arrays.asList(topTerms).contains(Collections.EMPTY_LIST)) {
            // The OR of groups is parenthesised only when it follows earlier text, so AND binds to
            // the whole group.
            boolean needParen = (buf.length() > 0);
            if (needParen)
                buf.append(" AND (");
            boolean firstCitation = true;
            for (int i = 0; i < topTerms.length; i++) {
                if (topTerms[i] == null)
                    continue;
                if (firstCitation)
                    firstCitation = false;
                else
                    buf.append(" OR ");
                buf.append(subQuery(topTerms[i]));
            }
            if (needParen)
                buf.append(")");
        }

        return buf.toString();
    }

    // collect frequent/top terms from tokenMap
    private void collectTerms(Element[] citations, int stringency) {
        tokens = new Token[tokenMap.size()];
        tokenMap.values().toArray(tokens);
        // Token.compareTo puts tokens held by more citations first.
        Arrays.sort(tokens);

        int tokenId = 0;
        commonTerm = new ArrayList();
        // Tokens held by every citation come first after sorting. With 3 citations and frequencies
        // 3, 3, 2, the first two become common terms; the citations.length bound caps their count
        // at the number of citations.
        while (tokenId < citations.length && tokenId < tokens.length
                && tokens[tokenId].getFrequency() == citations.length)
            commonTerm.add(tokens[tokenId++]);

        // Each common term uses up one unit of stringency. Stringency 3 with 2 common terms leaves
        // 1 top term per citation; with 3 common terms nothing is left, and no groups are made.
        stringency -= commonTerm.size();
        if (stringency <= 0) {
            topTerms = null;
            return;
        }

        topTerms = new ArrayList[citations.length];
        for (int i = 0; i < topTerms.length; i++)
            topTerms[i] = new ArrayList();

        int fullCount = 0;
        // Each token goes into every citation list that holds it and still has room. fullCount
        // counts lists that have reached the limit, and the loop ends when all are full or the
        // tokens run out, so a list can stay short or empty.
        while (fullCount < citations.length && tokenId < tokens.length) {
            for (int i = 0; i < topTerms.length; i++)
                if (topTerms[i].size() < stringency
                        && tokens[tokenId].inCitation(i)) {
                    topTerms[i].add(tokens[tokenId]);
                    if (topTerms[i].size() >= stringency)
                        fullCount++;
                }
            tokenId++;
        }
    }

    private String subQuery(List terms) {
        StringBuffer buf = new StringBuffer();
        // A single term needs no parentheses.
        if (terms.size() > 1)
            buf.append("(");

        boolean first = true;
        for (int i = 0, n = terms.size(); i < n; i++) {
            if (first)
                first = false;
            else
                buf.append(" AND ");
            buf.append(token2Query((Token) terms.get(i)));
        }

        if (terms.size() > 1)
            buf.append(")");
        return buf.toString();
    }

    private String token2Query(Token term) {
        // A recorded plural is ORed with the singular, giving for example "(cell OR cells)".
        String plural = (String) singleMap.get(term.token);
        if (plural == null)
            return term.token;
        else
            return "(" + term.token + " OR " + plural + ")";
    }

    private void extractTokens(String tiab, int citId) {
        if (tiab == null || tiab.length() == 0)
            return;
        for (StringTokenizer st =
                new StringTokenizer(tiab, " /,.;:?!\"'()[]-"); st
                .hasMoreTokens(); ) {
            // The delimiters above split on white space and punctuation, hyphens included, and
            // each piece is lower-cased before checking.
            String t = st.nextToken().toLowerCase();
            if (validToken(t)) {
                // When the singular form differs, the plural spelling is kept so the query can
                // match both forms.
                String single = pluralDetector.singlize(t);
                if (!single.equals(t))
                    singleMap.put(single, t);

                Token token = (Token) tokenMap.get(single);
                if (token == null) {
                    token = new Token(single);
                    tokenMap.put(single, token);
                }
                // A token seen many times in one citation still counts that citation once.
                token.setCitation(citId);
            }
        }
    }

    public int showSettings() {
        // The dialog is modal, so this blocks until it is hidden. Refine gives the slider value
        // and Cancel gives -1. Closing the window hides the dialog without setting anything, so
        // the previous value, initially 0, is returned.
        settings.setVisible(true);
        return settings.stringency;
    }

    public boolean isNewQuery() {
        // Set only when Refine is pressed.
        return settings.newQuery;
    }

    private boolean validToken(String tok) {
        // Rejects query terms, stop words, one-character tokens and plain numbers or percentages
        // such as "25%".
        return (!originalTokens.contains(tok) && !stopwords.contains(tok)
                && tok.length() != 1 && !tok.matches("\\d+%?")) ? true : false;
    }

    /**
     * Equality and hashing use only the token string, while ordering uses the number of citations
     * that hold the token.
     */
    private static class Token implements Comparable {
        String token;
        BitSet citCount;

        public Token(String token) {
            citCount = new BitSet();
            this.token = token;
        }

        public void setCitation(int id) {
            citCount.set(id);
        }

        public boolean inCitation(int id) {
            return citCount.get(id);
        }

        public int getFrequency() {
            return citCount.cardinality();
        }

        public String toString() {
            return token;
        }

        public int compareTo(Object o) {
            // Subtracting cardinalities gives a descending order: a token held by 4 citations
            // sorts before one held by 2.
            return ((Token) o).citCount.cardinality()
                    - this.citCount.cardinality();
        }

        public int hashCode() {
            return token.hashCode();
        }

        public boolean equals(Object o) {
            return token.equals(((Token) o).token);
        }
    }

    static class Settings extends JDialog {
        JSlider slider = new JSlider(MIN_STRINGENCY, MAX_STRINGENCY);
        JCheckBox newQueryBox = new JCheckBox("New query");
        private JButton okButton = new JButton("Refine");
        private JButton cancelButton = new JButton("Cancel");

        int stringency;
        boolean newQuery;

        public Settings(java.awt.Frame parent) {
            super(parent);
            setTitle("Stringency of refinement");
            setModal(true);
            setResizable(false);

            // With a range of 1 to 5 and a step of 1, each stringency level gets a label, and
            // snapping keeps the value a whole level.
            slider.setLabelTable(slider.createStandardLabels(1));
            slider.setMajorTickSpacing(1);
            slider.setSnapToTicks(true);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);

            okButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stringency = slider.getValue();
                    newQuery = newQueryBox.isSelected();
                    setVisible(false);
                }
            });

            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // -1 lets the caller of showSettings tell a cancel from a chosen stringency.
                    stringency = -1;
                    setVisible(false);
                }
            });

            Box butBar = Box.createHorizontalBox();
            butBar.add(Box.createHorizontalGlue());
            butBar.add(newQueryBox);
            butBar.add(Box.createHorizontalGlue());
            butBar.add(okButton);
            butBar.add(Box.createHorizontalGlue());
            butBar.add(cancelButton);
            butBar.add(Box.createHorizontalGlue());

            JPanel sp = new JPanel();
            sp.add(slider);

            Container con = getContentPane();
            con.add(new JLabel("Less <=====  Refine  =====> More",
                    JLabel.CENTER), "North");
            con.add(sp, "Center");
            con.add(butBar, "South");

            pack();
            // A null argument centres the dialog on the screen.
            setLocationRelativeTo(null);
        }
    }
}
