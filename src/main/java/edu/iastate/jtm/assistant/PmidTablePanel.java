/*
 * Shows the citation pool as a sortable, markable table with a bar of action buttons below it. The
 * constructor puts a TableSorter over the pool, link renderers on the PMID and Google Scholar
 * columns and a TableMarker on the mark column. It also adds listeners that keep the buttons
 * enabled to match the pool's mark and queue status. Every row index read from the table goes
 * through pmidSorter.mapRow before it reaches the pool, because sorting changes the view order.
 * Opening a PMID file, fetching related articles and exporting run in SwingWorkers whose construct
 * sets a count that finished reports; saving runs on the calling thread.
 */
package edu.iastate.jtm.assistant;

import com.Ostermiller.util.Browser;

import edu.iastate.jtm.gui.HyperLinkCellRenderer;
import edu.iastate.jtm.gui.MarkListener;
import edu.iastate.jtm.gui.Markable;
import edu.iastate.jtm.gui.SwingWorker;
import edu.iastate.jtm.gui.TableMarker;
import edu.iastate.jtm.gui.TableSorter;
import edu.iastate.jtm.gui.TableUtil;
import edu.iastate.jtm.jmed.CitationManager;
import edu.iastate.jtm.jmed.ELink;
import edu.iastate.jtm.jmed.Entrez;
import edu.iastate.jtm.jmed.MedCitation;
import edu.iastate.jtm.jmed.Query;
import edu.iastate.jtm.util.Queue;
import edu.iastate.jtm.util.QueueListener;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.dom4j.Element;
import org.xml.sax.SAXException;

public class PmidTablePanel extends JPanel {

    /**
     * Data model shared by the sorter, the marker, the listeners and every button action; the
     * table's rows come from it.
     */
    CitationPool citationPool;
    /**
     * Reorders rows when a header is clicked, so a view row must be turned back into a pool index
     * with mapRow before the pool is indexed.
     */
    TableSorter pmidSorter;

    /**
     * Builds a refined query from marked citations; it is created with the word list loaded from
     * the pubmed.stop resource.
     */
    private AutoQuery autoQuery;

    /**
     * Fetches related-article PMIDs for relatedArticle, using the shared XML parser set in the
     * constructor.
     */
    ELink linker;

    JTable pmidTable;

    private JButton deleteButton = new JButton("Clear");
    private JButton cutButton = new JButton("Del");
    private JButton openButton = new JButton("Open");
    private JButton saveButton = new JButton("Save");
    private JButton stopButton = new JButton("Stop");
    private JButton googleButton = new JButton("Google");
    private JButton gsButton = new JButton("Google Scholar");
    private JButton highlightButton = new JButton("Highlighter");
    private JButton autoQueryButton = new JButton("AutoQuery");
    private JButton relateButton = new JButton("Related Articles");
    private JButton exportButton = new JButton("Export");
    private JButton wishButton = new JButton("Wish list");

    /**
     * Prototype row used only by TableUtil.initColumnWidths to size the columns, one entry per
     * column in column order.
     */
    private Object[] sample = new Object[] {
        Boolean.TRUE,
        "8888888888",
        "This is a not very very long, but typical title of a MEDLINE citation.",
        "Sample Long Long Journal Name",
        "Sample Author Name",
        new Integer(8888),
        new Integer(12345) // cited times by GS
    };

    /**
     * Width rule per column, matched by index with sample; only index 2, the title column, takes
     * WIDTH_PREFER.
     */
    private int[] colBehavior = new int[] {
        TableUtil.WIDTH_MAX,
        TableUtil.WIDTH_MAX,
        TableUtil.WIDTH_PREFER,
        TableUtil.WIDTH_MAX,
        TableUtil.WIDTH_MAX,
        TableUtil.WIDTH_MAX,
        TableUtil.WIDTH_MAX
    };

    /**
     * HTML text shown by the Wish list button through Controller.notImplemented.
     */
    private static final String wishList = ""
        + "<html>"
        + "<body>"
        + "The following functions will be implemented later."
        + "<ol>" 
        + "<li>Filter journals by their names or subjects.</li>"
        + "<li>Automatically get cited times from <b>Google Scholar</b>.</li>"
        + "</ol>"
        + "Your comments about the implemented functions and sugestions <br>"
        + "for new functions are highly appreciated. Please send messages to<br>"
        + "<a href=''>jtm.dev@example.com</a>"
        + " or <a href=''>jtm.support@example.com.</a>"
        + "</body>"
        + "</html>";

    /**
     * Column indexes used for the renderers, the marker and the click and cursor handlers.
     */
    private static final int COL_MARK = 0;
    private static final int COL_PMID = 1;
    private static final int COL_GS = 6;

    /**
     * Translated query kept between refineQuery calls and reused until AutoQuery reports that a
     * new query was entered.
     */
    private Query previousQuery;

    /**
     * Builds the query helpers, then the table over the pool, then the listeners, and calls
     * buildGUI last, because buildGUI wraps pmidTable in a scroll pane and sizes its columns.
     */
    public PmidTablePanel(CitationPool pool, Frame parent) throws SAXException {
        URL dicUrl = Controller.jarOpener.getResource("pubmed.stop");
        autoQuery = new AutoQuery(dicUrl, parent);
        autoQuery.setPluralDetector(Controller.highlighter.getPluralDetector());

        linker = new ELink(Controller.email, Controller.tool);
        linker.setXmlParser(Controller.xmlParser);

        citationPool = pool;
        pmidSorter = new TableSorter(pool);
        pmidTable = new JTable(pmidSorter);
        // Clicking the mark column header does not sort the rows.
        pmidSorter.setUnsortable(COL_MARK);
        pmidSorter.setupTableHeader(pmidTable);

        // The PMID and GS columns are drawn as links; the click listener below opens them in the
        // browser.
        TableColumn col = pmidTable.getColumnModel().getColumn(COL_PMID);
        col.setCellRenderer(new HyperLinkCellRenderer("Open PMID xxx in PubMed"));
        col = pmidTable.getColumnModel().getColumn(COL_GS);
        col.setCellRenderer(new HyperLinkCellRenderer("Open in Google Scholar"));

        // The marker is created only for its effect on the table and the pool; no reference to it
        // is kept.
        new TableMarker(pmidTable, citationPool, COL_MARK);

        // Sets which buttons are enabled from the pool's mark status. Del is disabled only when
        // EMPTY; otherwise only citationSelected enables it. The header is repainted on every change,
        // including unknown statuses.
        citationPool.addMarkListener(new MarkListener(){
            public void markChanged(Markable m) {
                int status = m.markStatus();
                switch (status) {
                // When every citation is marked, Clear is disabled, since removing unmarked
                // citations would remove nothing.
                case Markable.ALL_MARKED:
                    saveButton.setEnabled(true);
                    exportButton.setEnabled(true);
                    deleteButton.setEnabled(false);
                    autoQueryButton.setEnabled(true);
                    relateButton.setEnabled(true);
                    break;
                case Markable.SOME_MARKED:
                    saveButton.setEnabled(true);
                    deleteButton.setEnabled(true);
                    exportButton.setEnabled(true);
                    autoQueryButton.setEnabled(true);
                    relateButton.setEnabled(true);
                    break;
                // With nothing marked, Export, AutoQuery and Related Articles are disabled,
                // because their actions work on the marked citations.
                case Markable.NONE_MARKED:
                    saveButton.setEnabled(true);
                    exportButton.setEnabled(false);
                    autoQueryButton.setEnabled(false);
                    relateButton.setEnabled(false);
                    deleteButton.setEnabled(true);
                    break;
                case Markable.EMPTY:
                    saveButton.setEnabled(false);
                    cutButton.setEnabled(false);
                    deleteButton.setEnabled(false);
                    exportButton.setEnabled(false);
                    autoQueryButton.setEnabled(false);
                    relateButton.setEnabled(false);
                    break;
                default:
                }
                pmidTable.getTableHeader().repaint();
            }
        });

        // Stop is clickable only while the pool's queue is not EMPTY.
        citationPool.addQueueListener(new QueueListener() {
            public void queueChanged(Queue q) {
                if (q.status() == Queue.EMPTY) {
                    stopButton.setEnabled(false);
                } else {
                    stopButton.setEnabled(true);
                }
            }
        });

        // The row comes from the current selection, not from the click point, and is mapped to its
        // pool index; for example, if sorting puts pool row 7 first, mapRow(0) returns 7.
        pmidTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                int row = pmidTable.getSelectedRow();
                int col = pmidTable.columnAtPoint(event.getPoint());
                if (row >= 0) {
                    int mapRow = pmidSorter.mapRow(row);
                    MedCitation cit = citationPool.getCitation(mapRow);
                    switch (col) {
                    case COL_PMID:
                        openInPubMed(cit);
                        break;
                    case COL_GS:
                        openInGoogleScholar(cit);
                        break;
                    default:
                        break;
                    }
                }
            }
        });

        // Shows a hand cursor over link cells and restores the cursor that was in use when the
        // pointer entered the table.
        MouseAdapter linkCursor = new MouseAdapter() {
            private Cursor cursorEntered;
            public void mouseMoved(MouseEvent e) {
                Point pos = e.getPoint();
                int row = pmidTable.rowAtPoint(pos);
                int col = pmidTable.columnAtPoint(pos);
                // rowAtPoint returns -1 below the last row, so empty space under the rows keeps
                // the normal cursor.
                if (row >=0 && row<pmidTable.getRowCount()) {
                    if (col == COL_PMID || col == COL_GS) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        return;
                    }
                }
                setCursor(cursorEntered);
            }

            public void mouseEntered(MouseEvent event) {
                cursorEntered = getCursor();
            }

            public void mouseExited(MouseEvent event) {
                setCursor(cursorEntered);
            }
        };
        // The same adapter is added twice because motion events and enter and exit events go to
        // separate listener lists.
        pmidTable.addMouseMotionListener(linkCursor);
        pmidTable.addMouseListener(linkCursor);

        // A single selection lets getSelectedRow name the one citation used by Del, the links and
        // the selection update.
        pmidTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pmidTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent event) {
                // Skips the events fired while a selection is still being dragged, so the pool is
                // told only once per settled selection.
                if (event.getValueIsAdjusting()) {
                    return;
                }
                citationSelected();
            }
        });

        buildGUI();
    }

    /**
     * Starts every button that depends on the pool disabled; the mark and queue listeners enable
     * them later. Open, Google, Google Scholar, Highlighter and Wish list are always enabled.
     */
    private void buildGUI() {
        cutButton.setEnabled(false);
        deleteButton.setEnabled(false);
        exportButton.setEnabled(false);
        autoQueryButton.setEnabled(false);
        relateButton.setEnabled(false);
        saveButton.setEnabled(false);
        stopButton.setEnabled(false);

        // Only the five list and file buttons get the slim margin.
        cutButton.setMargin(Controller.slimButtonSize);
        deleteButton.setMargin(Controller.slimButtonSize);
        saveButton.setMargin(Controller.slimButtonSize);
        openButton.setMargin(Controller.slimButtonSize);
        stopButton.setMargin(Controller.slimButtonSize);

        cutButton.setToolTipText("Remove selected citation");
        deleteButton.setToolTipText("Remove unmarked citations");
        saveButton.setToolTipText("Save PMIDs and marks");
        openButton.setToolTipText("Open PMID list");
        stopButton.setToolTipText("Stop retrieving citations");
        googleButton.setToolTipText("Google selected keywords in title or abstract");
        gsButton.setToolTipText("Google-scholar selected keywords in title or abstract");
        highlightButton.setToolTipText("Change highlighter settings");
        autoQueryButton.setToolTipText("Formulate a refined query using marked citations");
        exportButton.setToolTipText("Export marked citations to citation managers");
        relateButton.setToolTipText("Append related articles of the marked citations");

        // Removes only the selected citation, mapped to its pool index, and shows the count that
        // the pool returns.
        cutButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                int row = pmidTable.getSelectedRow();
                if (row >= 0) {
                    int mapRow = pmidSorter.mapRow(row);
                    int left = citationPool.removeCitation(mapRow);
                    Controller.statusBar.showMessage("Total citations: "+left);
                }
            }
        });

        // Removes every unmarked citation and shows how many remain.
        deleteButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                int left = citationPool.removeUnmarked();
                Controller.statusBar.showMessage("Total citations: "+left);
            }
        });

        openButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                openPmidFile();
            }
        });

        saveButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                savePmidFile();
            }
        });

        exportButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                export();
            }
        });

        googleButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                googleIt(true);
            }
        });

        gsButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                googleIt(false);
            }
        });

        wishButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Controller.notImplemented(wishList);
            }
        });

        // Only sets the pool's stop flag; it does not wait for the retrieval to end.
        stopButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                citationPool.setStop(true);
            }
        });

        highlightButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                Controller.highlighter.showDialog();
            }
        });

        autoQueryButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                refineQuery();
            }
        });

        relateButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                relatedArticle();
            }
        });

        // Two glues split the bar into three groups: list editing on the left, lookup and query
        // tools in the middle and Wish list on the right, with 5-pixel struts at both ends.
        Box buttons = Box.createHorizontalBox();
        buttons.add(Box.createHorizontalStrut(5));
        buttons.add(cutButton);
        buttons.add(deleteButton);
        buttons.add(saveButton);
        buttons.add(openButton);
        buttons.add(stopButton);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(googleButton);
        buttons.add(gsButton);
        buttons.add(highlightButton);
        buttons.add(autoQueryButton);
        buttons.add(relateButton);
        buttons.add(exportButton);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(wishButton);
        buttons.add(Box.createHorizontalStrut(5));

        setLayout(new BorderLayout());

        add(new JScrollPane(pmidTable), BorderLayout.CENTER);

        add(buttons, BorderLayout.SOUTH);

        // Sized after the table is in its scroll pane, using the sample row and the width rules.
        TableUtil.initColumnWidths(pmidTable, sample, colBehavior);

        setPreferredSize(new Dimension(500, 200));
    }

    /**
     * Runs after each settled selection change. It makes the pool fire an update for the chosen
     * citation and enables Del. A cleared selection (-1) does nothing, so Del stays enabled until
     * the mark listener sees EMPTY.
     */
    private void citationSelected() {
        int row = pmidTable.getSelectedRow();
        if (row >= 0) {
            int mapRow = pmidSorter.mapRow(row);
            citationPool.fireCitationUpdate(mapRow);
            cutButton.setEnabled(true);
        }
    }

    /**
     * Searches for the text highlighted in the citation panel: true opens a Google search and
     * false a Google Scholar search. A browser launch failure is only printed.
     */
    private void googleIt(boolean google) {
        try {
            String term = Controller.citationPanel.getSelectedText();
            // With no highlighted text, the user is asked to highlight a phrase and no browser is
            // opened.
            if (term == null) {
                JOptionPane.showMessageDialog(this, "Please highlight a phrase in the title or the abstract.");
                return;
            }
            System.out.println("Google search: "+term);
            if (google) {
                Browser.displayURL(Google.quickSearchUrl(term));
            } else {
                Browser.displayURL(GoogleScholar.quickUrl(term));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs at least five marked citations; with 4 marked, it shows a message and returns before
     * the settings dialog opens. A stringency of 0 or less from the settings is treated as a
     * cancel.
     */
    private void refineQuery() {
        int markCount = citationPool.getMarkCount();
        if (markCount < 5) {
            JOptionPane.showMessageDialog(this, "AutoQuery needs at least 5 marked citations.");
            return;
        }
        int stringency = autoQuery.showSettings();
        if (stringency > 0) {
            try {
                Element[] citations = citationPool.getMarkedCitations();
                Query trans = previousQuery;
                // The query is translated again on the first use or when AutoQuery reports a new
                // query; otherwise the stored one is reused, so repeated refinements start from
                // the same base.
                if (trans == null || autoQuery.isNewQuery()) {
                    previousQuery = trans = Controller.queryPanel.getTranslatedQuery();
                }
                String refined = autoQuery.extract(trans, citations, stringency);

                // The refined text is loaded into the query builder, which is shown if hidden and
                // otherwise brought to the front.
                Controller.queryBuilder.parseQuery(refined);
                if (!Controller.queryBuilder.isVisible()) {
                    Controller.queryBuilder.setVisible(true);
                } else {
                    Controller.queryBuilder.toFront();
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, "AutoQuery error.");
                e.printStackTrace();
            }
        }
    }

    /**
     * A field rather than a local, so the anonymous worker in relatedArticle can read the value
     * entered.
     */
    int maxRelated;

    private void relatedArticle() {
        // A cancelled dialog returns null, and parseInt throws on null, empty or non-numeric text,
        // so all of these become 0 and are rejected. For example, "abc" gives 0, "-3" gives -3 and
        // both are refused, while "20" asks for up to 20 per marked set.
        String max = JOptionPane.showInputDialog(this, "Maximum number of related articles to append:");
        try {
            maxRelated = Integer.parseInt(max);
        } catch (NumberFormatException ne) {
            maxRelated = 0;
        }
        if (maxRelated <= 0) {
            JOptionPane.showMessageDialog(this, "The max number is not correct.");
            return;
        }
        // The wait cursor is reset in finished, which still runs when construct fails, because
        // construct catches its own exceptions.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The network lookup and the append run off the event thread; added stays 0 if anything
        // throws, and finished reports it with the pool's new row count.
        new SwingWorker() {
            private int added = 0;
            public Object construct() {
                try {
                    Controller.statusBar.showMessage("Find related articles.");
                    Controller.statusBar.showProgress(-1);
                    Element[] original = citationPool.getMarkedCitations();
                    String[] related = linker.getRelatedArticles(original, maxRelated);
                    added = citationPool.appendLinkResult(related);
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null, "PMID file open error.");
                }
                return null;
            }
            public void finished() {
                System.out.println(added+" citations added.");
                String msg = added +" added to the final result ("+ citationPool.getRowCount()+").";
                Controller.statusBar.showMessage(msg);
                Controller.statusBar.attachProcess(citationPool, true);
                setCursor(Cursor.getDefaultCursor());
            }
        }.start();
    }

    /**
     * Opens the citation's PubMed page, built by Entrez from its PMID; a browser failure is only
     * printed.
     */
    final void openInPubMed(MedCitation citation) {
        try {
            System.out.println("Open in PubMed: "+citation.pmid());
            Browser.displayURL(Entrez.getLink(citation.pmid(), Entrez.PUBMED_LINK));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a Google Scholar advanced search built from the citation's title and first author.
     */
    final void openInGoogleScholar(MedCitation citation) {
        try {
            String url = GoogleScholar.advancedUrl(citation.title(), citation.firstAuthor());
            System.out.println("Open in Google Scholar: "+url);
            Browser.displayURL(url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an approved choice goes on. The shared chooser keeps its current directory between open
     * and save. The file is loaded in the background using the query panel's mode, and finished
     * reports how many citations were added.
     */
    private void openPmidFile() {
        JFileChooser jfc = Controller.fileChooser;
        int action = jfc.showOpenDialog(null);
        if (action != JFileChooser.APPROVE_OPTION) {
            return;
        }
        // Final so the anonymous worker can read it.
        final File infile = jfc.getSelectedFile();
        new SwingWorker() {
            private int added = 0;
            public Object construct() {
                try {
                    Controller.statusBar.showMessage("Load PMIDs from "+infile);
                    Controller.statusBar.showProgress(-1);
                    added = citationPool.open(infile, Controller.queryPanel.mode());
                } catch (Exception e) {
                    e.printStackTrace();
                    JOptionPane.showMessageDialog(null, "PMID file open error.");
                }
                return null;
            }
            public void finished() {
                System.out.println(added+" citations added.");
                String msg = added +" added to the final result ("+ citationPool.getRowCount()+").";
                Controller.statusBar.showMessage(msg);
                Controller.statusBar.attachProcess(citationPool, true);
            }
        }.start();
    }

    /**
     * Writes the pool to the chosen file on the calling thread, so the interface is blocked until
     * the write ends; the wait cursor covers that time.
     */
    private void savePmidFile() {
        JFileChooser jfc = Controller.fileChooser;
        int action = jfc.showSaveDialog(null);
        if (action != JFileChooser.APPROVE_OPTION) {
            return;
        }
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            citationPool.save(jfc.getSelectedFile());
        } catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "PMID file save error.");
        }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Only an explicit CANCEL_OPTION stops; any other result from the export dialog goes on to the
     * export.
     */
    private void export() {
        int action = Controller.exporter.showDialog(this, "Export");
        if (action == JFileChooser.CANCEL_OPTION) {
            return;
        }
        // Picks the citation manager for the chosen format and attaches it to the status bar
        // before the pool writes through it. exportCount stays 0 if the export throws, and
        // finished reports that count.
        new SwingWorker() {
            private int exportCount = 0; 
            private CitationManager cm = null;
            public Object construct() {
                int format = Controller.exporter.getFormat();
                // Any other format leaves cm null.
                switch (format) {
                case Exporter.BIBTEX:
                    cm = new BibTex();
                    break;
                case Exporter.PROCITE:
                    cm = new ProCite();
                    break;
                case Exporter.ENDNOTE:
                    cm = new EndNote();
                    break;
                default:
                }
                Controller.statusBar.attachProcess(cm, true);
                try {
                    File output = Controller.exporter.getSelectedFile();
                    exportCount = citationPool.export(output, cm);
                } catch (Exception e) {
                    e.printStackTrace();
                    // PmidTablePanel.this is used because inside the worker, this is the worker
                    // and not the panel.
                    JOptionPane.showMessageDialog(PmidTablePanel.this, "Export error.");
                }
                return null;
            }
            public void finished() {
                String m = "Exported "+ exportCount +" citations.";
                Controller.statusBar.processFinished(m);
            }
        }.start();
    }
}
