/*
 * Keeps two keyword lists, one of terms pulled from a search translation and one of keywords the
 * user adds, and loads the enabled lists into the inherited global dictionary so that findEntity
 * marks them in text. parseTranslation reads the translation XML, strips quotes and field tags,
 * singularizes each term and rebuilds the dictionary; highlight then walks a Highlightable piece
 * by piece. The Settings frame edits the same two list models directly, so its JLists show every
 * change at once. Edits to the lists and the Highlight checkboxes reach the dictionary only
 * through updateDictionary, which the Done button calls. User keywords can be saved to and loaded
 * from plain text files, one per line.
 */
package edu.iastate.jtm.assistant;

import edu.iastate.jtm.EntityFinder;
import edu.iastate.jtm.gui.Highlightable;
import edu.iastate.jtm.gui.IconLib;
import edu.iastate.jtm.gui.ScreenUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.dom4j.Element;
import org.dom4j.Node;

public class Highlighter extends EntityFinder {
  /**
   * XPath union that selects the Term children of each TermSet whose Field is one of six field
   * names; terms under any other field are skipped.
   */
  private static String fieldsWanted ="//TermSet[Field='All Fields']/Term | //TermSet[Field='TIAB']/Term | //TermSet[Field='MeSH Terms']/Term | //TermSet[Field='Text Word']/Term | //TermSet[Field='TW']/Term | //TermSet[Field='TI']/Term";
  /**
   * One static matcher is reused through reset for every term. matches() needs the whole string,
   * so the lazy group grows until only an optional quote and an optional bracketed tag are left:
   * cancer[MeSH Terms] gives cancer, and heart attack gives heart attack.
   */
  private static Matcher termMatcher=Pattern.compile("\"?(.+?)\"?(\\[.+\\])?").matcher(""); // "aged"[TW] -> group(1) = aged

  /**
   * Both models are shared with the JLists in Settings. Query keywords are stored singular and
   * without repeats, while user keywords may repeat when added through moveKeyword or the Add
   * button.
   */
  DefaultListModel userKeywords = new DefaultListModel();
  DefaultListModel queryKeywords = new DefaultListModel();

  /**
   * Read only by updateDictionary; they are changed by the setters below or by the Done button.
   */
  boolean highlightUserKey = true;
  boolean highlightQueryKey = true;

  /**
   * Each label is used both as the dictionary category for an entry and as the titled border of
   * the matching panel.
   */
  static String QUERY_KEYWORD = "Query keywords";
  static String USER_KEYWORD = "User keywords";

  Settings settings; // settings dialog, created on first use

  /**
   * Loads the dictionary through loadPluralDictionary; an IOException from reading it propagates
   * to the caller.
   */
  public Highlighter(File singleDic) throws java.io.IOException {
    super(2000, true);
    loadPluralDictionary(singleDic);
  }

  public Highlighter(URL singleDic) throws java.io.IOException {
    super(2000, true);
    loadPluralDictionary(singleDic);
  }

  /**
   * Clears only localDic; both keyword lists and globalDic are left as they are.
   */
  public void resetLocalDictionary() {
    localDic.clear();
  }

  public void setHighlightUserKeyword(boolean h) {
    highlightUserKey = h;
  }

  public void setHighlightQueryKeyword(boolean h) {
    highlightQueryKey = h;
  }

  /**
   * A null stack returns with nothing changed. Any mode other than MODE_REPLACE appends to the
   * current query keywords.
   */
  public void parseTranslation(Element translationStack, int mode) {
    if (translationStack==null) return;
    // a replacing search starts anew: drop the previous query keywords
    if (mode == CitationPool.MODE_REPLACE) queryKeywords.removeAllElements();
    List terms = translationStack.selectNodes(fieldsWanted);
    int n = terms.size();
    String term;
    for (int i=0; i<n; ++i) {
      term = ((Node)terms.get(i)).getText();
      termMatcher.reset(term);
      // Text that fails to match, such as an empty string (.+? needs at least one character), goes
      // to singlize unchanged.
      if (termMatcher.matches()) term=termMatcher.group(1);

      term = pluralDetector.singlize(term);
      // contains compares with equals, so Aged and aged are both kept.
      if (!queryKeywords.contains(term)) queryKeywords.addElement(term);
    }
    // The dictionary is rebuilt even when no terms were selected, so it always reflects the
    // current lists and flags.
    updateDictionary();
    System.out.println("Dictionary entries: "+globalDic.size());
  }

  /**
   * Rebuilds from scratch: query keywords go in first with the query label, then user keywords
   * with the user label. With both flags false the dictionary is left empty.
   */
  public void updateDictionary() {
    globalDic.clear();
    String uKey;
    if (highlightQueryKey) {
      int n = queryKeywords.getSize();
      for (int i=0; i<n; ++i) {
        uKey = (String) queryKeywords.getElementAt(i);
        globalDic.addEntry(uKey, QUERY_KEYWORD);
      }
    }
    if (highlightUserKey) {
      int n = userKeywords.getSize();
      for (int i=0; i<n; ++i) {
        uKey = (String) userKeywords.getElementAt(i);
        globalDic.addEntry(uKey, USER_KEYWORD);
      }
    }
  }

  /**
   * i must be a valid index in queryKeywords, or getElementAt throws
   * ArrayIndexOutOfBoundsException. Unlike moveAll, this does not check the user list for the
   * word. The dictionary is not rebuilt here.
   */
  public void moveKeyword(int i) {
    userKeywords.addElement(queryKeywords.getElementAt(i));
    queryKeywords.removeElementAt(i);
  }

  /**
   * Walks backwards, so the order is reversed: query [a, b, c] appends c, b, a to the user list.
   * Words already in the user list are skipped, then the query list is emptied.
   */
  public void moveAll() {
    Object keyword;
    for (int i=queryKeywords.getSize()-1; i>=0; --i) {
      keyword = queryKeywords.getElementAt(i);
      if (!userKeywords.contains(keyword)) userKeywords.addElement(keyword);
    }
    queryKeywords.removeAllElements();
  }

  /**
   * Copies the list into an array, sorts it in natural order, then refills the model. For Strings
   * this is case-sensitive, so Zinc sorts before aspirin. An empty list returns at once.
   */
  public void sortKeywords(DefaultListModel keywords) {
    int size = keywords.getSize();
    if (size == 0) return;
    Object[] entities = new Object[size];
    for (int i=0; i<size; ++i) entities[i] = keywords.getElementAt(i);
    Arrays.sort(entities);
    keywords.removeAllElements();
    for (int i=0; i<size; ++i) keywords.addElement(entities[i]);
  }

  /**
   * Writes only the user keywords, each on its own line as toString gives it, replacing any
   * existing content of the file. An IOException is printed and not rethrown.
   */
  public void saveKeywords(File outfile) {
    try {
      PrintWriter pwriter = new PrintWriter(new FileWriter(outfile));
      int n = userKeywords.getSize();
      for (int i=0; i<n; ++i) {
        pwriter.println(userKeywords.getElementAt(i));
      }
      pwriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Appends each non-empty line not already in the list. Lines are neither trimmed nor
   * singularized, unlike words entered through the Add button.
   */
  public void loadKeywords(File infile) {
    try {
      BufferedReader br = new BufferedReader(new FileReader(infile));
      for (String buf = br.readLine(); buf!=null; buf=br.readLine()) {
        if (buf.length()== 0) continue;
        if (!userKeywords.contains(buf)) userKeywords.addElement(buf);
      }
      br.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * For each piece of text, findEntity scans it against the dictionary first, and only then does
   * the Highlightable get this finder. Each highlight call therefore follows the scan of the piece
   * just taken.
   */
  public void highlight(Highlightable highlightable) {
    String text;
    while (highlightable.hasMoreText()) {
      text = highlightable.nextText();
      super.findEntity(text);
      highlightable.highlight(this);
    }
  }

  /**
   * The frame is built once and reused, so later calls show the same window with the current
   * lists.
   */
  public void showDialog() {
    if (this.settings == null)
      this.settings = new Settings(this);
    this.settings.setVisible(true);
  }

  /**
   * Frame with the query list on the left, move buttons in the middle and the user list on the
   * right. Every button works on the highlighter's models right away; the Highlight checkboxes
   * take effect only when Done is pressed.
   */
  static class Settings extends JFrame {
    private boolean small;
    JList queryList;
    JList userList;

    JCheckBox queryBox;
    JCheckBox userBox;

    JTextField addField;
    private JButton addButton;

    private JButton moveOneButton;
    private JButton moveAllButton;

    private JButton saveButton, openButton;
    private JButton sortUserButton, sortQueryButton;
    private JButton delUserButton, delQueryButton;
    private JButton clearUserButton, clearQueryButton;
    private JButton doneButton;

    final Highlighter highlighter;

    public Settings(Highlighter highlighter) {
      super("Highlighter settings");
      this.highlighter = highlighter;
      this.small = false;

      queryList = new JList(highlighter.queryKeywords);
      userList = new JList(highlighter.userKeywords);

      // Both boxes start checked, whatever the highlighter's current flags are.
      queryBox = new JCheckBox("Highlight", true);
      userBox = new JCheckBox("Highlight", true);

      addField = new JTextField();
      addButton = new JButton(" Add ");

      moveOneButton = new JButton(IconLib.getPlayIcon(small));
      moveAllButton = new JButton(IconLib.getFastForwardIcon(small));

      saveButton = new JButton(" Save ");
      openButton = new JButton(" Open ");
      sortUserButton = new JButton(" Sort ");
      sortQueryButton = new JButton(" Sort ");
      delUserButton = new JButton(" Del ");
      delQueryButton = new JButton(" Del ");
      clearUserButton = new JButton(" Clear ");
      clearQueryButton = new JButton(" Clear ");

      doneButton = new JButton("Done");

      // This static call affects every JDialog created afterwards in the process, including the
      // message dialogs below.
      JDialog.setDefaultLookAndFeelDecorated(true);

      // Blue marks query keywords and red marks user keywords while checked; the listeners below
      // switch a box to black when it is unchecked.
      queryBox.setForeground(Color.BLUE);
      userBox.setForeground(Color.RED);

      addButton.setMargin(Controller.slimButtonSize);

      moveOneButton.setMargin(Controller.iconButtonSize);
      moveAllButton.setMargin(Controller.iconButtonSize);

      saveButton.setMargin(Controller.slimButtonSize);
      openButton.setMargin(Controller.slimButtonSize);
      sortUserButton.setMargin(Controller.slimButtonSize);
      delUserButton.setMargin(Controller.slimButtonSize);
      clearUserButton.setMargin(Controller.slimButtonSize);
      sortQueryButton.setMargin(Controller.slimButtonSize);
      delQueryButton.setMargin(Controller.slimButtonSize);
      clearQueryButton.setMargin(Controller.slimButtonSize);
      doneButton.setMargin(Controller.textButtonSize);

      addButton.setToolTipText("Add to user keywords");
      moveOneButton.setToolTipText("Move selected to user keywords");
      moveAllButton.setToolTipText("Move all to user keywords");
      saveButton.setToolTipText("Save user keywords to a file");
      openButton.setToolTipText("Load user keywords from a file");
      sortUserButton.setToolTipText("Sort keyword ascendingly");
      delUserButton.setToolTipText("Delete selected keyword");
      clearUserButton.setToolTipText("Delete all keywords");
      sortQueryButton.setToolTipText("Sort keyword ascendingly");
      delQueryButton.setToolTipText("Delete selected keyword");
      clearQueryButton.setToolTipText("Delete all keywords");

      queryBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (queryBox.isSelected())
            queryBox.setForeground(Color.BLUE);
          else
            queryBox.setForeground(Color.BLACK);
        }
      });

      userBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          if (userBox.isSelected())
            userBox.setForeground(Color.RED);
          else
            userBox.setForeground(Color.BLACK);
        }
      });

      // Flags are copied and the dictionary is rebuilt before the citation panel is asked to
      // highlight again, so that pass uses the new entries.
      doneButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          highlighter.highlightQueryKey = queryBox.isSelected();
          highlighter.highlightUserKey = userBox.isSelected();
          highlighter.updateDictionary();
          setVisible(false);
          Controller.citationPanel.highlightCitation(true);
        }
      });

      moveOneButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // getSelectedIndex returns -1 when nothing is selected, so a message is shown instead of
          // calling moveKeyword with an invalid index.
          int i = queryList.getSelectedIndex();
          if (i < 0)
            JOptionPane.showMessageDialog(Settings.this, "Select a query keyword.");
          else
            highlighter.moveKeyword(i);
        }
      });

      moveAllButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          highlighter.moveAll();
        }
      });

      delUserButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int i = userList.getSelectedIndex();
          // highlighter.settings is this frame once showDialog has created it, so the message is
          // centred on it.
          if (i < 0)
            JOptionPane.showMessageDialog(highlighter.settings, "Select a keyword.");
          else
            highlighter.userKeywords.removeElementAt(i);
        }
      });

      sortUserButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          highlighter.sortKeywords(highlighter.userKeywords);
        }
      });

      clearUserButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          highlighter.userKeywords.removeAllElements();
        }
      });

      delQueryButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int i = queryList.getSelectedIndex();
          if (i < 0)
            JOptionPane.showMessageDialog(highlighter.settings, "Select a keyword.");
          else
            highlighter.queryKeywords.removeElementAt(i);
        }
      });

      sortQueryButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          highlighter.sortKeywords(highlighter.queryKeywords);
        }
      });

      clearQueryButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          highlighter.queryKeywords.removeAllElements();
        }
      });

      openButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int action = Controller.fileChooser.showOpenDialog(Settings.this);
          if (action == JFileChooser.APPROVE_OPTION) {
            highlighter.loadKeywords(Controller.fileChooser.getSelectedFile());
          }
        }
      });

      saveButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          int action = Controller.fileChooser.showSaveDialog(Settings.this);
          if (action == JFileChooser.APPROVE_OPTION) {
            highlighter.saveKeywords(Controller.fileChooser.getSelectedFile());
          }
        }
      });

      addButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // The text is not trimmed and the field is not cleared. No check for repeats is made.
          // The message appears only when singlize changes more than letter case; a result that
          // differs only in case is added silently.
          String kw = addField.getText();
          String single = highlighter.pluralDetector.singlize(kw);
          if (single.length() > 0) {
            highlighter.userKeywords.addElement(single);
            if (!single.equalsIgnoreCase(kw))
              JOptionPane.showMessageDialog(highlighter.settings,
                  kw + " is transformed to singular form: " + single);
          }
        }
      });

      // Both list panels get the same preferred size, so the packed window starts symmetric.
      Dimension preferSize = new Dimension(250, 250);

      Box queryButtons = Box.createHorizontalBox();
      queryButtons.add(sortQueryButton);
      queryButtons.add(delQueryButton);
      queryButtons.add(clearQueryButton);
      queryButtons.add(Box.createHorizontalGlue());
      queryButtons.add(doneButton);

      JPanel queryPanel = new JPanel(new BorderLayout());
      queryPanel.setBorder(new TitledBorder(QUERY_KEYWORD));
      queryPanel.add(queryBox, BorderLayout.NORTH);
      queryPanel.add(new JScrollPane(queryList), BorderLayout.CENTER);
      queryPanel.add(queryButtons, BorderLayout.SOUTH);
      queryPanel.setPreferredSize(preferSize);

      JPanel moveBar = new JPanel(new BorderLayout());
      Box moveBox = Box.createVerticalBox();
      moveBox.add(Box.createVerticalGlue());
      moveBox.add(moveOneButton);
      moveBox.add(Box.createVerticalGlue());
      moveBox.add(moveAllButton);
      moveBox.add(Box.createVerticalGlue());
      moveBar.add(moveBox, BorderLayout.CENTER);
      // The move bar's packed width plus a small margin; the resize listener subtracts it before
      // splitting the rest in two.
      final int barWidth = moveBar.getPreferredSize().width + 3;

      Box userButtons = Box.createHorizontalBox();
      userButtons.add(sortUserButton);
      userButtons.add(delUserButton);
      userButtons.add(clearUserButton);
      userButtons.add(Box.createHorizontalGlue());
      userButtons.add(saveButton);
      userButtons.add(openButton);

      JPanel userPanel = new JPanel(new BorderLayout());
      userPanel.setBorder(new TitledBorder(USER_KEYWORD));

      Box userBar = Box.createHorizontalBox();
      userBar.add(userBox);
      userBar.add(Box.createHorizontalGlue());
      userBar.add(addField);
      userBar.add(addButton);

      userPanel.add(userBar, BorderLayout.NORTH);
      userPanel.add(new JScrollPane(userList), BorderLayout.CENTER);
      userPanel.add(userButtons, BorderLayout.SOUTH);
      userPanel.setPreferredSize(preferSize);

      // Two nested split panes with zero-width dividers: jsp1 holds the query panel and move bar,
      // and jsp2 holds jsp1 and the user panel.
      final JSplitPane jsp1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      jsp1.add(queryPanel);
      jsp1.add(moveBar);
      jsp1.setDividerSize(0);

      final JSplitPane jsp2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      jsp2.add(jsp1);
      jsp2.add(userPanel);
      jsp2.setDividerSize(0);

      this.getContentPane().add(jsp2, BorderLayout.CENTER);

      this.pack();
      ScreenUtil.centerComponent(this);

      // make sure divider is at the center when user changes window size
      this.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent e) {
          Dimension dim = getSize();
          // Example: a width of 600 and a barWidth of 43 give (557 >> 1) = 278, so jsp1 divides at
          // 278 and jsp2 at 321.
          int listWidth = (dim.width - barWidth) >> 1;
          jsp1.setDividerLocation(listWidth);
          jsp2.setDividerLocation(listWidth + barWidth);
        }
      });
    }
  }
}
