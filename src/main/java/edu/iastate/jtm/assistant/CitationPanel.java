/*
 * Shows an article's title and abstract in highlightable text panes beside lists of its MeSH
 * headings and chemicals, all rebuilt from one parsed record through updateCitation. A caret
 * listener tracks text selected in either pane into selectedText. A shared right-click popup,
 * opened by PanePopupListener, then replaces or extends the query in Controller.queryPanel with
 * that text. Rows of the MeSH list are either MeshDescriptor objects or plain qualifier strings,
 * and the selection handler and MeshCursorListener act only on descriptor rows.
 * SplitResizeListener moves the dividers when the panel grows wide.
 */
package edu.iastate.jtm.assistant;

import com.Ostermiller.util.Browser;

import edu.iastate.jtm.EntityFinder;
import edu.iastate.jtm.gui.HighlightableTextPane;
import edu.iastate.jtm.jmed.Entrez;
import edu.iastate.jtm.jmed.MedCitation;
import edu.iastate.jtm.jmed.MeshDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Panel to show citations: mainly title, abstract, etc.
 * 
 */
public class CitationPanel extends JPanel implements CitationListener {

    private HighlightableTextPane titlePane;    // To show article title
    private HighlightableTextPane abstractPane; // To show article abstract
    private DefaultListModel meshModel = new DefaultListModel();
    /**
     * Package-visible so MeshCursorListener can map pointer positions to rows.
     */
    JList meshList = new JList(meshModel);
    private DefaultListModel chemModel = new DefaultListModel();
    private JList chemList = new JList(chemModel);

    //  right click menu
    JPopupMenu popup = new JPopupMenu();
    private JMenuItem appendMenuItem = new JMenuItem("Append to query");
    private JMenuItem copyMenuItem = new JMenuItem("Copy to query");

    /**
     * Applied to the whole text on every update with replacement, so it also clears earlier
     * highlighting.
     */
    private MutableAttributeSet normalAttr = new SimpleAttributeSet();
    private MutableAttributeSet userAttr = new SimpleAttributeSet(); // stylesheet to show user matches
    private MutableAttributeSet queryAttr = new SimpleAttributeSet(); // stylesheet to show query matches
    
    
    /**
     * selectionWatcher is a field initializer, so it already exists when the constructor body
     * registers it on both panes.
     */
    public CitationPanel(EntityFinder ef) {
        titlePane = new HighlightableTextPane();
        abstractPane = new HighlightableTextPane();
        
        // config stylesheet
        StyleConstants.setFontSize(normalAttr, 16);
        StyleConstants.setBold(userAttr, true);
        StyleConstants.setForeground(userAttr, Color.RED);
        StyleConstants.setBold(queryAttr, true);
        StyleConstants.setForeground(queryAttr, Color.BLUE);
        // Maps the highlighter's two keyword classes to styles, bold blue for query matches and
        // bold red for user matches; both panes share this one map.
        Map textSheet = new HashMap();
        textSheet.put(Highlighter.QUERY_KEYWORD, queryAttr);
        textSheet.put(Highlighter.USER_KEYWORD, userAttr);
        titlePane.setStylesheet(textSheet);
        abstractPane.setStylesheet(textSheet);
        titlePane.setEditable(false);
        titlePane.addCaretListener(selectionWatcher);
        abstractPane.setEditable(false);
        abstractPane.addCaretListener(selectionWatcher);

        // A static setting, so it affects every MeshDescriptor, including those built later in
        // updateMeshList.
        MeshDescriptor.setHtmlMode(true);  // MeSH descriptors are shown with html formatting
        buildGUI();
    }
    
    /**
     * Builds the GUI for CitationPanel.
     *
     */
    private void buildGUI() {

        // mouse right button popup menu
        popup.add(copyMenuItem);
        popup.add(appendMenuItem);
        // One listener instance serves both panes because it only uses the event's component and
        // the shared popup.
        MouseListener ml = new PanePopupListener(this);
        titlePane.addMouseListener(ml);
        abstractPane.addMouseListener(ml);
        
        // selectedText is read when the item is chosen, so it holds whatever the caret watcher
        // recorded last, which is null when nothing is selected.
        copyMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Controller.queryPanel.replaceQuery(selectedText);
            }
        });

        appendMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Controller.queryPanel.appendQuery(selectedText);
            }
        });
        
        
        // selecting a MeSH shows its Entrez search in the browser
        meshList.addListSelectionListener(new ListSelectionListener() {
        	public void valueChanged(ListSelectionEvent event) {
        		// Skips intermediate events while the selection is still changing, so a drag opens
        		// the browser only once.
        		if (event.getValueIsAdjusting()) return;
        		Object select = meshList.getSelectedValue();
        		// Qualifier rows are Strings and are ignored; a browser failure only prints a
        		// stack trace.
        		if (select instanceof MeshDescriptor) {
        			String name = ((MeshDescriptor)select).getName();
        			try {
						Browser.displayURL(Entrez.getMeshSearchLink(name));
					} catch (IOException e) {
						e.printStackTrace();
					}
        		}
        	}
        });
        meshList.addMouseMotionListener(new MeshCursorListener(this));
        
        // layout panels
        JPanel tPanel = new JPanel(new BorderLayout());
        tPanel.setBorder(new TitledBorder("Citation title"));
        tPanel.add(new JScrollPane(titlePane), BorderLayout.CENTER);
        JPanel aPanel = new JPanel(new BorderLayout());
        aPanel.setBorder(new TitledBorder("Citation abstract"));
        aPanel.add(new JScrollPane(abstractPane), BorderLayout.CENTER);
        // Title sits above abstract; jsp2 puts the chemical list to their right and jsp3 puts the
        // MeSH list left of everything. jsp3 and jsp2 are the outer and inner splits that
        // SplitResizeListener moves.
        JSplitPane jsp1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, tPanel, aPanel);
        JPanel lPanel = new JPanel(new BorderLayout());
        lPanel.setBorder(new TitledBorder("MeSH list"));
        lPanel.add(new JScrollPane(meshList), BorderLayout.CENTER);
        JPanel rPanel = new JPanel(new BorderLayout());
        rPanel.setBorder(new TitledBorder("Chemical list"));
        rPanel.add(new JScrollPane(chemList), BorderLayout.CENTER);
        // Minimum sizes limit how far the vertical divider can squeeze the title or the abstract.
        tPanel.setMinimumSize(new Dimension(500,50));
        aPanel.setMinimumSize(new Dimension(500,250));
        JSplitPane jsp2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jsp1, rPanel);
        JSplitPane jsp3 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lPanel, jsp2);
        setLayout(new BorderLayout());
        add(jsp3, BorderLayout.CENTER);
        // A Swing component has one parent, so adding the shared status bar here moves it out of
        // any container that held it before.
        add(Controller.statusBar, BorderLayout.SOUTH);
        addComponentListener(new SplitResizeListener(this, jsp3, jsp2));
    }
    
    /**
     * getSelectedText returns null when nothing is selected, so any caret move without a selection
     * clears selectedText; both panes write this one field, so the pane touched last wins.
     */
    private CaretListener selectionWatcher = new CaretListener() {
        public void caretUpdate(CaretEvent event) {
        	JTextPane where = (JTextPane)event.getSource();
                selectedText = where.getSelectedText();
        	
        }
    };
    
    /**
     * Used until the caret first moves in either pane.
     */
    private String selectedText = "PubMed assistant";

	public String getSelectedText() {
        return selectedText;
    }

    /**
     * The text is replaced and reset to normalAttr before highlightCitation styles it. A null
     * record fills both panes with "Not in PubMed" and empties both lists.
     */
    public void updateCitation(MedCitation cit, Element full) {
        updateTitleAbs(full);
        updateMeshList(full);
        updateChemList(full);
        highlightCitation(false);
    }

    /**
     * Highlights citation text.
     * @param reset  whether to reset texts before highlighting
     */
    void highlightCitation(boolean reset) {
        // updateCitation passes false because the text was just replaced and carries no
        // highlighting.
        if (reset) {
            titlePane.reset();
            abstractPane.reset();
        }
        Controller.highlighter.resetLocalDictionary();
        Controller.highlighter.highlight(titlePane);
        Controller.highlighter.highlight(abstractPane);
        // Moving the caret to the start scrolls each pane to the top and drops any selection,
        // which the caret watcher records.
        titlePane.setCaretPosition(0);
        abstractPane.setCaretPosition(0);
    }

    /**
     * Update chemical list according to a citation.
     * @param full
     */
    private void updateChemList(Element full) {
        if (full == null) {
            chemModel.clear();
            return;
        }
        // The leading // makes the XPath search from the document root rather than only below
        // full. Each Chemical yields a name row and, when its registry number is not "0", an
        // indented row with that number in parentheses.
        List chems = full.selectNodes("//Chemical");
        chemModel.clear();
        int n = chems.size();
        for (int i=0; i<n; i++) {
            Element chem = (Element) chems.get(i);
            Element name = chem.element("NameOfSubstance");
            Element reg = chem.element("RegistryNumber");
            chemModel.addElement(name.getText());
            if (! reg.getText().equals("0"))
                chemModel.addElement("   (" + reg.getText() + ")");
        }
    }
    
    /**
     * Update Title and abstract pane according to a citation.
     * @param full
     */
    private void updateTitleAbs(Element full) {
        String abs = "Not in PubMed";
        String title = "Not in PubMed";
        if (full != null) {
            title = full.selectSingleNode("//ArticleTitle").getText();
            // A record without AbstractText shows "Abstract not available." instead of the
            // no-record text.
            Node absNode = full.selectSingleNode("//AbstractText");
            if (absNode != null) abs = absNode.getText();
            else abs = "Abstract not available.";
        }

        titlePane.setText(title);
        // Selecting all and setting normalAttr with replace true wipes styles left from the
        // previous article and sets the 16-point font. The selection also fires the caret watcher,
        // so selectedText holds the whole text until highlightCitation moves the caret.
        titlePane.selectAll();
        titlePane.setCharacterAttributes(normalAttr, true);
        abstractPane.setText(abs);
        abstractPane.selectAll();
        abstractPane.setCharacterAttributes(normalAttr, true);
    }

    /**
     * Update Mesh list according to a citation.
     * @param full
     */
    private void updateMeshList(Element full) {
        if (full == null) {
            meshModel.clear();
            return;
        }
        // Each heading becomes a MeshDescriptor row followed by one String row per qualifier.
        // Qualifiers with MajorTopicYN "Y" are bold HTML indented by non-breaking spaces; the
        // others are indented by three spaces.
        List meshs = full.selectNodes("//MeshHeading");
        meshModel.clear();
        int n = meshs.size();
        for (int i=0; i<n; i++) {
            MeshDescriptor d = new MeshDescriptor((Element) meshs.get(i));
            meshModel.addElement(d);
            List quals = d.getQualifiers();
            int m = quals.size();
            for (int j=0; j<m; j++) {
                Element q = (Element) quals.get(j);
                if (q.attributeValue("MajorTopicYN").equals("Y"))
                    meshModel.addElement(
                            "<html><body><b>&nbsp;&nbsp; " + q.getText() + "</b></body></html>");
                else
                    meshModel.addElement("   " + q.getText());
            }
        }
    }
}
