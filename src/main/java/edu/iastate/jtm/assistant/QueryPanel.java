/*
 * Builds the PubMed query bar and limits row, and turns each search into an eSearch request whose
 * hits are merged into Controller.pmidPool. A search reads the query text and, unless called from
 * applyQuery, the field and date controls into the shared limits object. It then sends the request
 * through eSearch under its lock, reports the hit count and hands the translation to the
 * highlighter. With 1 to MAX_HITS hits it parses the translated query and starts a background
 * worker that adds the results to the pool in the within, append or replace mode. Otherwise it
 * clears translatedQuery and shows a message. As a QueryConsumer, the panel also lets the query
 * builder append to, replace or run the query text.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.SwingWorker;
import edu.iastate.jtm.jmed.ESearch;
import edu.iastate.jtm.jmed.Limits;
import edu.iastate.jtm.jmed.Query;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.dom4j.Element;
import org.xml.sax.SAXException;

public class QueryPanel extends JPanel implements QueryConsumer
{
  private JButton searchButton = new JButton(" Search ");
  private JButton saveButton = new JButton("Save");
  private JButton openButton = new JButton("Open");
  private JButton editButton = new JButton("Visual editor");
  /**
   * The three mode buttons share one ButtonGroup in buildGUI, so only one is selected at a time;
   * replace starts selected and is also what mode() falls back to.
   */
  private JRadioButton andButton = new JRadioButton("within");
  private JRadioButton orButton = new JRadioButton("append");
  private JRadioButton repButton = new JRadioButton("replace", true);
  /**
   * The placeholder is matched by its prefix in the Visual editor handler, so a change to this
   * text needs the same change there.
   */
  private JTextField queryField = new JTextField("Type in a query here, or use the Visual editor.");

  /**
   * Only the selected index reaches Limits.setField, so reordering or inserting entries changes
   * which field a search uses.
   */
  private JComboBox fieldComboBox = new JComboBox(
    new String[] {"All fields", "Affiliation", "Author", "EC/RN number", "Journal", "Issue",
      "MeSH terms", "MeSH major topic", "MeSH date", "pagination", "Publication date",
      "Publication type", "Secondary source id", "Substance name", "MeSH subheading",
      "Title and abstract", "Text word", "Title", "Language", "Unique identifier (PMID)", "Filter",
      "Volume"});
  /**
   * As with fieldComboBox, only the index is passed on, through Limits.setDateType.
   */
  private JComboBox dateTypeComboBox = new JComboBox(
    new String[] {"Publication date", "Entrez date"});
  private JTextField dateFromField = new JTextField("yyyy/mm/dd");
  private JTextField dateToField = new JTextField("yyyy/mm/dd");
  private JCheckBox absBox = new JCheckBox("with abstracts only");
  /**
   * Index i selects relativeDateIndex[i]; entry 0, All time, sets no relative date at all.
   */
  private JComboBox relativeDateComboBox = new JComboBox(
    new String[] {"All time", "Last week", "Last 2 weeks", "Last 3 weeks", "Last 4 weeks",
      "Last month", "Last 2 months", "Last 3 months", "Last 6 months", "Last year", "Last 2 years",
      "Last 5 years", "Last 10 years"});
  // number of days back for each entry of relativeDateComboBox
  private static final int[] relativeDateIndex = new int[13];

  /**
   * Fills slots 1 to 12 from the Limits constants; slot 0 stays 0 and is never read, because
   * search skips index 0. The array length of 13 has to equal the combo's entry count, or a
   * selection would fall outside the array.
   */
  static
  {
    relativeDateIndex[1] = Limits.LAST1WEEK;
    relativeDateIndex[2] = Limits.LAST2WEEK;
    relativeDateIndex[3] = Limits.LAST3WEEK;
    relativeDateIndex[4] = Limits.LAST4WEEK;
    relativeDateIndex[5] = Limits.LAST1MONTH;
    relativeDateIndex[6] = Limits.LAST2MONTH;
    relativeDateIndex[7] = Limits.LAST3MONTH;
    relativeDateIndex[8] = Limits.LAST6MONTH;
    relativeDateIndex[9] = Limits.LAST1YEAR;
    relativeDateIndex[10] = Limits.LAST2YEAR;
    relativeDateIndex[11] = Limits.LAST5YEAR;
    relativeDateIndex[12] = Limits.LAST10YEAR;
  };

  /**
   * Shared by every search; search clears it before filling it again, so no limit carries over
   * from the previous search.
   */
  private Limits limits = new Limits();
  /**
   * Used by search on the calling thread and by the background fetch; both lock on this object.
   */
  ESearch eSearch = new ESearch(Controller.email, Controller.tool);

  /**
   * Set by the last search with hits in range, and null after a search with no hits or too many;
   * read through getTranslatedQuery.
   */
  private Query translatedQuery;

  /**
   * Searches with more hits than this are not fetched; the user is asked to refine the query
   * instead.
   */
  private static final int MAX_HITS = 5000;
  /**
   * Passed to eSearch in the constructor through setFirstSize and setBatchSize.
   */
  private static final int FIRST_SIZE = 50;
  private static final int BATCH_SIZE = 500;

  /**
   * Parsed by the query builder at start-up, giving it an initial example query.
   */
  private static String sampleQuery = "journal [TA] AND author [AU] AND title words [TI]";

  /**
   * Configures eSearch before any search can run, registers with the query builder and gives it
   * the sample query, then lays out the controls.
   */
  public QueryPanel() throws UnsupportedEncodingException, SAXException
  {
    eSearch.setXmlParser(Controller.xmlParser);
    eSearch.setFirstSize(FIRST_SIZE);
    eSearch.setBatchSize(BATCH_SIZE);
    Controller.queryBuilder.addQueryConsumer(this);
    Controller.queryBuilder.parseQuery(sampleQuery);
    buildGUI();
  }

  private void buildGUI()
  {
    saveButton.setMargin(Controller.slimButtonSize);
    openButton.setMargin(Controller.slimButtonSize);
    editButton.setMargin(Controller.slimButtonSize);
    searchButton.setToolTipText("Search");
    saveButton.setToolTipText("Save the query to a file");
    openButton.setToolTipText("Open a query from a file");
    editButton.setToolTipText("Edit advanced Boolean queries");
    ButtonGroup modeGroup = new ButtonGroup();
    modeGroup.add(andButton);
    modeGroup.add(orButton);
    modeGroup.add(repButton);
    // Selecting all text on focus lets a typed entry replace the placeholder or the previous query
    // in one step.
    FocusListener textFocusListener = new FocusAdapter()
      {
        public void focusGained(FocusEvent e)
        {
          JTextComponent field = (JTextComponent) e.getSource();
          field.setSelectionStart(0);
          field.setSelectionEnd(field.getText().length());
        }
      };
    queryField.addFocusListener(textFocusListener);
    dateFromField.addFocusListener(textFocusListener);
    dateToField.addFocusListener(textFocusListener);
    // Both this button and Enter in the query field search with the limit controls applied.
    searchButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          search(true);
        }
      });
    queryField.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          search(true);
        }
      });
    openButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          openQuery();
        }
      });
    saveButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          saveQuery();
        }
      });
    editButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Empty text, or text still starting with the placeholder, is not sent to the builder,
          // which then keeps its current query.
          String t = queryField.getText();
          if ((t.length() > 0) && !t.startsWith("Type in a query here, "))
            Controller.queryBuilder.parseQuery(t);
          // Shows the builder if it is hidden, otherwise only raises it.
          if (!Controller.queryBuilder.isVisible())
          {
            Controller.queryBuilder.setVisible(true);
          }
          else
          {
            Controller.queryBuilder.toFront();
          }
        }
      });
    // The abstract filter goes straight to eSearch rather than into limits, so the limits.clear()
    // in search does not reset it; it holds until the box is toggled.
    absBox.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          eSearch.setHasAbstract(absBox.isSelected());
        }
      });

    setBorder(new TitledBorder("PubMed query"));
    Box termBar = Box.createHorizontalBox();
    termBar.add(saveButton);
    termBar.add(openButton);
    termBar.add(editButton);
    termBar.add(queryField);
    termBar.add(searchButton);
    termBar.add(andButton);
    termBar.add(orButton);
    termBar.add(repButton);
    termBar.add(new JLabel(" previous results"));

    Box dateBar = Box.createHorizontalBox();
    dateBar.add(new JLabel("In "));
    dateBar.add(fieldComboBox);
    dateBar.add(new JLabel(" Limited to: "));
    dateBar.add(dateTypeComboBox);
    dateBar.add(new JLabel(" in "));
    dateBar.add(relativeDateComboBox);
    dateBar.add(new JLabel(" Or from "));
    dateBar.add(dateFromField);
    dateBar.add(new JLabel(" to "));
    dateBar.add(dateToField);
    dateBar.add(absBox);

    setLayout(new BorderLayout());
    add(termBar, BorderLayout.NORTH);
    add(dateBar, BorderLayout.SOUTH);
  }

  /**
   * With useLimits false, only the query text and the history setting apply; with true, the field,
   * date type, relative date and typed date range are added. For example, choosing Last 3 months
   * (index 7) sets the relative date to Limits.LAST3MONTH.
   */
  public void search(boolean useLimits)
  {
    limits.clear();
    // History use is set on every search, whether or not the limit controls apply.
    limits.setUseHistory(true);
    if (useLimits)
    {
      limits.setField(fieldComboBox.getSelectedIndex());
      limits.setDateType(dateTypeComboBox.getSelectedIndex());
      int relId = relativeDateComboBox.getSelectedIndex();
      if (relId > 0)
        limits.setRelativeDate(relativeDateIndex[relId]);
      // The date fields are passed as typed, including the yyyy/mm/dd placeholder when the user
      // leaves them untouched.
      limits.setFromDate(dateFromField.getText());
      limits.setToDate(dateToField.getText());
    }
    // The wait cursor stays up while sendQuery runs on the calling thread and is reset before the
    // background fetch starts.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // Waits for the fetch of the previous search, which pages through eSearch too
    synchronized (eSearch)
    {
      eSearch.sendQuery(queryField.getText(), limits);
    }
    int hits = eSearch.getHits();
    Element translation = eSearch.getTranslationStack();
    Controller.statusBar.showMessage("Total hits: " + hits);
    // The highlighter gets the translation stack and the current mode on every search, even one
    // with no hits.
    Controller.highlighter.parseTranslation(translation, mode());
    setCursor(Cursor.getDefaultCursor());
    // Three cases: 1 to 5000 hits fetches the results, more than 5000 gives a warning, and zero or
    // fewer shows the returned error list if there is one. For example, 4200 hits fetches and 6000
    // warns.
    if (hits > 0 && hits <= MAX_HITS)
    {
      Element translationSet = eSearch.getTranslationSet();
      translatedQuery = Controller.queryParser.parseTranslation(translationSet);
      // When the translation set yields no Query, the translation stack is parsed instead.
      if (translatedQuery == null)
      {
        Element transStack = eSearch.getTranslationStack();
        translatedQuery = Controller.queryParser.parseStack(transStack);
      }

      // fetch the results in the background
      SwingWorker worker = new SwingWorker()
        {
          // Written by construct and read by finished; it stays 0 if the fetch throws.
          private int added = 0;

          // Holds the eSearch lock for the whole fetch, so a new search blocks in its own
          // synchronized block until the pool has taken these results.
          public Object construct()
          {
            try
            {
              Controller.statusBar.showProgress(-1);
              synchronized (eSearch)
              {
                added = Controller.pmidPool.addSearchResult(eSearch, mode());
              }
            }
            catch (Exception e)
            {
              // Any failure is logged and reported in a dialog; finished still runs afterward and
              // reports 0 added.
              e.printStackTrace();
              JOptionPane.showMessageDialog(null, "PubMed query error.");
            }
            return null;
          }

          // Reports the number of citations added and the pool's new row count, then attaches the
          // pool to the status bar.
          public void finished()
          {
            System.out.println(added + " citations added.");
            String msg = added + " added to the final result (" + Controller.pmidPool.getRowCount() + ").";
            Controller.statusBar.showMessage(msg);
            Controller.statusBar.attachProcess(Controller.pmidPool, true);
          }
        };
      worker.start();
    }
    else if (hits > MAX_HITS)
    {
      translatedQuery = null;
      JOptionPane.showMessageDialog(null,
        "<html><body>The prototype can only handle " + MAX_HITS + " hits or less.<br> Your query has "
          + hits + " hits.<br> Please refine your query.</body></html>");
    }
    else
    {
      translatedQuery = null;
      // A null error list produces no dialog, so a query with no hits and no errors shows only the
      // hit count in the status bar.
      Element errors = eSearch.getErrorList();
      if (errors != null)
      {
        StringBuffer msg = new StringBuffer("<html><body>Error(s) in the query:<ul>");
        // Each child element becomes one list item, shown as its element name followed by its
        // text.
        List elist = errors.elements();
        int n = elist.size();
        for (int i = 0; i < n; i++)
        {
          Element error = (Element) elist.get(i);
          msg.append("<li>").append(error.getName()).append(": ");
          msg.append(error.getText()).append("</li>");
        }
        msg.append("</ul></body></html>");
        JOptionPane.showMessageDialog(null, msg.toString());
        return;
      }
    }

  }

  /**
   * Null unless the most recent search returned 1 to MAX_HITS hits and a query could be parsed
   * from its translation.
   */
  public Query getTranslatedQuery()
  {
    return translatedQuery;
  }

  /**
   * Writes the current query text as a single line to the chosen file, replacing its contents; a
   * cancelled dialog does nothing.
   */
  private void saveQuery()
  {
    int action = Controller.fileChooser.showSaveDialog(null);
    if (action != JFileChooser.APPROVE_OPTION)
      return;
    File queryFile = Controller.fileChooser.getSelectedFile();
    try
    {
      PrintWriter pwriter = new PrintWriter(new FileWriter(queryFile));
      pwriter.println(queryField.getText());
      pwriter.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, "Query save error");
    }
  }

  /**
   * Reads only the first line of the chosen file into the query field, which matches what
   * saveQuery writes; it does not run a search.
   */
  private void openQuery()
  {
    int action = Controller.fileChooser.showOpenDialog(null);
    if (action != JFileChooser.APPROVE_OPTION)
      return;
    File queryFile = Controller.fileChooser.getSelectedFile();
    try
    {
      BufferedReader br = new BufferedReader(new FileReader(queryFile));
      queryField.setText(br.readLine());
      br.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, "Query open error");
    }
  }

  // within, append or replace previous results
  public int mode()
  {
    // The ButtonGroup allows only one selection, so the final else covers replace, which is also
    // the initial choice.
    if (andButton.isSelected())
      return CitationPool.MODE_AND;
    else if (orButton.isSelected())
      return CitationPool.MODE_OR;
    else
      return CitationPool.MODE_REPLACE;
  }

  //---- QueryConsumer ----
  public void appendQuery(String query)
  {
    // A single space separates the old and new text: "cancer [TI]" followed by "AND p53" gives
    // "cancer [TI] AND p53". The placeholder is kept if it is still present.
    queryField.setText(queryField.getText() + " " + query);
  }

  public void replaceQuery(String query)
  {
    queryField.setText(query);
  }

  public void applyQuery(Query query)
  {
    // Searches without the field and date controls; only the query text and the history setting
    // apply.
    queryField.setText(query.getQueryString());
    search(false);
  }
}
