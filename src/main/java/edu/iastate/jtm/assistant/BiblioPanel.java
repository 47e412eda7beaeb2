/*
 * Shows one citation's authors, year, journal and volume(issue):page in a single row, refreshed
 * through updateCitation, which keeps the parsed record in fullCitation. Author names become
 * ExpandableLabels that share one AuthorPopupListener. That listener stores the right-clicked
 * label in toCopy and opens popup, and the two menu items then send that label's text to
 * Controller.queryPanel. The Copy and "..." buttons both reread fullCitation, and either one is
 * reachable only after a non-null record has been set.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.ExpandableLabel;
import edu.iastate.jtm.gui.HyperlinkLabel;
import edu.iastate.jtm.jmed.CitationManager;
import edu.iastate.jtm.jmed.Entrez;
import edu.iastate.jtm.jmed.MedCitation;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.dom4j.Element;

/**
 * Class to display major bibliographic information of a medline citation.
 * 
 */
public class BiblioPanel extends JPanel implements CitationListener {
    private Box authorBar = Box.createHorizontalBox();
    private JLabel yearLabel = new JLabel(" (Year) ");
    private HyperlinkLabel journalLabel = new HyperlinkLabel("J XYZ", "Full Journal Name");
    private JLabel vipLabel = new JLabel("volume(issue):page");
    /**
     * Not added in the constructor; updateCitation puts it into authorBar only when the author
     * list is truncated.
     */
    private JButton skipButton = new JButton("  ...  ");
    private JButton copyButton = new JButton("Copy");
    private Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    //  right click menu
    JPopupMenu popup = new JPopupMenu();
    private JMenuItem appendMenuItem = new JMenuItem("Append to query");
    private JMenuItem copyMenuItem = new JMenuItem("Copy to query");
    /**
     * Set by AuthorPopupListener just before the popup is shown, so the menu actions read the
     * label that was right-clicked.
     */
    JLabel toCopy;  // the label to copy an author
    private MouseListener popupListener = new AuthorPopupListener(this);
    private static final int fieldGap = 3;
    
    public BiblioPanel() {
        add(authorBar);
        add(yearLabel);
        add(journalLabel);
        add(vipLabel);
        add(copyButton);
        setDefaultAuthor();
        
        copyButton.setMargin(Controller.slimButtonSize);
        copyButton.setToolTipText("Copy to clipboard");
        copyButton.setEnabled(false);

        skipButton.setMargin(Controller.slimButtonSize);
        
        // Uses the full author list from fullCitation, not the truncated bar, and joins the year
        // label text (which carries its own spaces), the journal abbreviation, a space and the
        // volume text, e.g. "Author1, Author2 (2001) J XYZ 12(3):45".
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                StringBuffer buf = new StringBuffer();
                String[] fulls = CitationManager.getAuthorFullnames(fullCitation, false);
                boolean first = true;
                for (int i=0; i<fulls.length; i++) {
                    if (first) first = false;
                    else buf.append(", ");  // separator between authors
                    buf.append(fulls[i]);
                }
                buf.append(yearLabel.getText());
                buf.append(journalLabel.getText()).append(' ');
                buf.append(vipLabel.getText());
                clip.setContents(new StringSelection(buf.toString()), null);
            }
        });
        
        skipButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAllAuthors();
            }
        });
        
        // mouse right button popup menu
        popup.add(copyMenuItem);
        popup.add(appendMenuItem);
        copyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Controller.queryPanel.replaceQuery(toCopy.getText());
            }
        });
        appendMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Controller.queryPanel.appendQuery(toCopy.getText());
            }
        });
        
        addComponentListener(new PanelResizeListener(this));

    }

    /**
     * Placeholder names shown before any citation or when none is found; they get no popup
     * listener, so right-clicking them does nothing.
     */
    private void setDefaultAuthor() {
        authorBar.add(new ExpandableLabel("First M. Author1", "Author1 FM"));
        authorBar.add(new JLabel(", "));
        authorBar.add(new ExpandableLabel("First M. Author2", "Author2 FM"));
        authorBar.add(new JLabel(", "));
        authorBar.add(new ExpandableLabel("First M. Author3", "Author3 FM"));
    }


    /**
     * Cap on author labels before truncation; package-visible because PanelResizeListener
     * overwrites it from the panel width, and the new value only takes effect at the next
     * updateCitation.
     */
    int maxAuthor = 8;          // max num of authors to show
    private int maxJournal = 30;
      // points to the full bibliographic Element of the current article
    private Element fullCitation = null;
    
    private static String tipLong = "Click to show initials. Right click to copy.";
    private static String tipShort = "Click to show full name. Right click to copy.";
    /**
     * Number of names per line in the showAllAuthors dialog before a line break.
     */
    private static final int MAX_AU_PERLINE = 8;
    
    /**
     * Updates labels with data from the current MedCitation.
     * @param cit  latest MedCitation
     * @param full  latest full bibliographic info of the citation. can be null if not found.
     */
    public void updateCitation(MedCitation cit, Element full) {
        fullCitation = full;
        // A null record restores the placeholder row and disables Copy, leaving fullCitation null.
        if (full == null) {
            authorBar.removeAll();
            setDefaultAuthor();
            yearLabel.setText(" (Year) ");
            journalLabel.setText("Journal XYZ");
            journalLabel.setURL(null);
            vipLabel.setText("volume(issue):page");
            copyButton.setEnabled(false);
            return;
        }
        
        copyButton.setEnabled(true);

        authorBar.removeAll();

        String[] fulls = CitationManager.getAuthorFullnames(full, false);
        String[] inits = CitationManager.getAuthorInitials(full);
        if (fulls.length != 0) {
            // Up to maxAuthor authors are all shown; beyond that, the bar shows the first
            // maxAuthor-1 authors, then the "..." button, then the last author. With maxAuthor 8
            // and 12 authors, skipNext is 6, so labels 0 to 6 are added and the button follows
            // label 6. Then i jumps to 10, and the loop increment lands on 11, the last author.
            // With exactly 8 authors skipNext is 8, which i never reaches.
            int skipNext = (fulls.length <= maxAuthor) ? maxAuthor : maxAuthor-2;
            int last = fulls.length - 1;
            for (int i=0; i<fulls.length; i++) {
                // inits is indexed in step with fulls, so both arrays must have the same length.
                ExpandableLabel aLabel = new ExpandableLabel(fulls[i], inits[i], tipLong, tipShort);
                aLabel.addMouseListener(popupListener);        // for copying author into query
                authorBar.add(aLabel);
                if (i < last) authorBar.add(new JLabel(", ")); // comma sep
                if (i == skipNext) {
                    authorBar.add(skipButton);  // add the skip button after the specified author
                    i = last - 1;        // skip remaining except last
                }
            }
        } else {
            authorBar.add(new JLabel("No author info provided."));
        }
        yearLabel.setText(" (" + CitationManager.getPubYear(full, true) + ") ");
        String jFull = CitationManager.getFullJournal(full);
        String jAbb = CitationManager.getJournal(full);
        journalLabel.setText(jAbb);
        journalLabel.setToolTipText(jFull);
        URL url = null;
        // If the link does not form a URL, the stack trace is printed and url stays null, so the
        // label gets no link, as in the null case.
        try {
            String journalId = CitationManager.getBestJournalId(full);
            url = new URL(Entrez.getLink(journalId, Entrez.JOURNAL_LINK));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        journalLabel.setURL(url);
        vipLabel.setText(CitationManager.getVIP(full));

    }


    /**
     * Lists every author in an HTML message dialog, separated by commas, except that a line break
     * replaces the comma after each MAX_AU_PERLINE-th name. With 10 authors, the first 8 are
     * separated by commas, a break follows the 8th, then come the 9th and 10th; nothing follows
     * the last name.
     */
    private void showAllAuthors() {
        String[] fulls = CitationManager.getAuthorFullnames(fullCitation, false);
        StringBuffer skippedAuthor = new StringBuffer("<html><body>");
        int inline = 0;
        for (int i=0; i<fulls.length; i++) {
            skippedAuthor.append(fulls[i]);
            if (i<fulls.length-1) {
                if (++inline >= MAX_AU_PERLINE) {
                    skippedAuthor.append("<br>");
                    inline = 0;
                } else {
                    skippedAuthor.append(", ");
                }
            }
        }
        skippedAuthor.append("</body></html>");
        JOptionPane.showMessageDialog(BiblioPanel.this, skippedAuthor.toString());
    }

}
