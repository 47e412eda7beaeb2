/*
 * Runs a separate window for editing a PubMed boolean query as a drag-and-drop tree whose model is
 * a Query. Selecting a tree node sends the term to the registered QueryListeners, which are the
 * operator panel and the term panel. setQuery installs a new model and tells those listeners.
 * Queries come from parsed templates, from the first line of a file, or from QueryParser text.
 * Search hides the window and gives the current model to each registered QueryConsumer. Save
 * writes the query string as a single line, and Open reads it back.
 */
package edu.iastate.jtm.assistant;

import com.Ostermiller.util.Browser;

import edu.iastate.jtm.gui.DnDTree;
import edu.iastate.jtm.gui.ScreenUtil;
import edu.iastate.jtm.gui.TreeUtil;
import edu.iastate.jtm.jmed.Query;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class QueryBuilder extends JFrame
  {    
  private DemoFrame demoFrame;
  
  /**
   * These strings are parsed by Controller.queryParser while the field initializers run, before
   * the constructor body. The "None" entry holds a null query, so newQuery treats index 0
   * separately.
   */
  private QueryTemplate[] templates = new QueryTemplate[] 
    {
    new QueryTemplate("None", null), 
    new QueryTemplate("Single term", 
      "protein kinase C[MH]"),    
    new QueryTemplate("Simple AND",
      "biotin[TIAB] AND arabidopsis AND English[LA]"),
    new QueryTemplate("AND of OR",
      "biotin[TIAB] AND (pathway OR gene OR DNA) " +
      "AND (arabidopsis OR yeast)"),
    new QueryTemplate("Single citation matcher",
      "journal [TA] AND author [AU] AND title words [TI]"),
    new QueryTemplate("Only interested in some species",
      "starch AND (polysaccharide OR gene OR DNA) AND English[LA] AND " +
      "(animal[MH] OR rat[MH] OR chicken[MH])"),
    new QueryTemplate("Not interested in these species",
      "(starch AND (polysaccharide OR gene OR DNA) AND English[LA]) " +
      "NOT (animal[MH] OR rat[MH] OR chicken[MH])")
    };  
        
  private static String version = "PubMed Boolean Query Builder - " + Controller.version; 
  
  private DnDTree queryTree;
  
  private CompositeTermPanel operatorPanel;  
  private SimpleTermPanel termPanel;    
   
  /**
   * Field initializers run in order, so templates already exists here; the combo box shows each
   * template through its toString description.
   */
  private JComboBox tempBox = new JComboBox(templates);  
  
  private JButton saveButton   = new JButton("Save");
  private JButton openButton   = new JButton("Open");
  private JButton applyButton  = new JButton("Search");
  private JButton demoButton   = new JButton("Demo");
  private JButton helpButton   = new JButton("Help");
  
  private JFileChooser fileChooser;  
  /**
   * The listeners are the two panels added in the constructor. Consumers are registered from
   * outside through addQueryConsumer.
   */
  private Vector queryListeners = new Vector();  
  private Vector queryConsumers = new Vector();  
  
  private DefaultTreeCellRenderer queryRenderer = new QueryTreeCellRenderer2();  
  
  public QueryBuilder(JFileChooser jfc)
    {
    super(version);     
    
    // The first model gets no newNodeExpander; only queries installed through setQuery have it
    // attached.
    queryTree = new DnDTree(Query.EMPTY_QUERY);
    queryTree.setCellRenderer(queryRenderer);    
    queryTree.setCellEditor(
        new QueryTreeCellEditor(queryTree, queryRenderer));
    
    queryTree.addTreeSelectionListener(new TreeSelectionListener()
      {
      public void valueChanged(TreeSelectionEvent e) 
        {
        // A cleared selection gives a null path, and then no listener is called. The last path
        // component is cast to Query.Term, so every node of the tree model is expected to be a
        // term.
        TreePath path = queryTree.getSelectionPath();
        
        if (path != null) 
          {            
          Query.Term term = (Query.Term) path.getLastPathComponent();
          
          int n = queryListeners.size();
          
          for (int i=0; i < n; i++)
            {
            QueryListener tl = (QueryListener) queryListeners.get(i); 
            tl.termSelected(term);
            }
          }
        }
      });
    
    operatorPanel = new CompositeTermPanel();
    termPanel     = new SimpleTermPanel();
    
    // This order is the order of notification: the operator panel is called before the term panel
    // for each selection and each query update.
    queryListeners.add(operatorPanel);    
    queryListeners.add(termPanel);    
       
    fileChooser  = jfc;  
    
    buildGUI();    
    }    
  
  public void addQueryConsumer(QueryConsumer qc)
    {
    // The contains check means a consumer registered twice still receives each applied query only
    // once.
    if (! queryConsumers.contains(qc))
      queryConsumers.add(qc);    
    }
  
  public void removeQueryConsumer(QueryConsumer qc)
    {
    queryConsumers.remove(qc);
    }  
  
  private void applyQuery()
    {
    // The window is hidden first. Each consumer then gets the tree's own model object rather than
    // a copy.
    setVisible(false);
    
    Query q = (Query) queryTree.getModel();
    
    int n = queryConsumers.size();
    
    for (int i=0; i < n; i++)
      {
      QueryConsumer qc = (QueryConsumer) queryConsumers.get(i);
      qc.applyQuery(q);
      }   
    }
  
  private void openQuery()
    {
    int action = fileChooser.showOpenDialog(this);
    
    if (action == JFileChooser.APPROVE_OPTION)
      {
      File f = fileChooser.getSelectedFile();
      
      try
        {
        BufferedReader br = new BufferedReader(new FileReader(f));
        
        // Only the first line is read, which matches saveQuery, where the whole query is written
        // with a single println.
        String q = br.readLine();
        
        // An unparsable line leaves the current tree unchanged and only shows a message.
        if (!parseQuery(q))
          {
          JOptionPane.showMessageDialog(this, "Not a valid query.");
          }
        
        br.close();
        }
      catch (IOException e)
        {
        e.printStackTrace();
        }
      }
    }
  
  private void saveQuery()
    {
    int action = fileChooser.showSaveDialog(this);
    
    if (action == JFileChooser.APPROVE_OPTION)
      {
      File f = fileChooser.getSelectedFile();
      
      try
        {
        // FileWriter replaces any existing contents of the chosen file.
        PrintWriter pwriter = new PrintWriter(new FileWriter(f));
        
        pwriter.println( ((Query)queryTree.getModel()).getQueryString() );
        
        pwriter.close();
        }
      catch (IOException e)
        {
        e.printStackTrace();
        }
      }
    }    
  
  public void newQuery()
    {    
    // Index 0 is "None", which has no parsed query, so a fresh empty AND composite is created. Any
    // other choice installs the template's own Query instance, so later tree edits act on that
    // stored template object.
    if (tempBox.getSelectedIndex() == 0)
      setQuery(new Query(new Query.CompositeTerm(Query.Operator.AND)));
    else
      setQuery( ((QueryTemplate) tempBox.getSelectedItem()).query);        
    }
  
  private void demo()
    {
    // The demo frame is created once and then reused. If construction throws AWTException,
    // demoFrame stays null, so the next click tries again.
    if (demoFrame == null)
      {
      try
        {
        demoFrame = new DemoFrame(this, new DemoBot(this));
        }
      catch (AWTException e)
        {
        JOptionPane.showMessageDialog(this,
            "Demo function is not fully supported under Linux.");
        return;
        }
      }
    
    demoFrame.setVisible(true);
    }  
  
  private void buildGUI()
    {    
    // The Search button keeps its default margin; the other four are made slim.
    saveButton.setMargin(Controller.slimButtonSize);    
    openButton.setMargin(Controller.slimButtonSize);
    demoButton.setMargin(Controller.slimButtonSize);
    helpButton.setMargin(Controller.slimButtonSize);
    
    tempBox.setToolTipText(
        "Create a new query from a template");
    saveButton.setToolTipText("Save the query to a file");
    openButton.setToolTipText("Read a query from a file");    
    applyButton.setToolTipText("Search");
    demoButton.setToolTipText("Demo of sample queries");
    helpButton.setToolTipText("Open online manual");
    
    applyButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        applyQuery();
        }
      });
    
    saveButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        saveQuery();
        }
      });
    
    openButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        openQuery();
        }
      });
    
    demoButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        demo();
        }
      });
    
    helpButton.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        try
          {
          Browser.displayURL(
              "http://docs.example/browser/manual.htm#booleanquery");
          }
        catch (IOException e1)
          {
          e1.printStackTrace();
          }
        }
      });
    
    // Choosing a template replaces whatever query is currently in the tree.
    tempBox.addActionListener(new ActionListener()
      {
      public void actionPerformed(ActionEvent e)
        {
        newQuery();
        }
      });
   
    
    // Glue at both ends and between the two groups centres the template selector and spreads the
    // buttons along the bar.
    Box queryBar = Box.createHorizontalBox();   
    
    queryBar.add(Box.createHorizontalGlue());
    queryBar.add(new JLabel("Template: "));
    queryBar.add(tempBox);
    queryBar.add(Box.createHorizontalGlue());
    queryBar.add(applyButton);
    queryBar.add(saveButton);
    queryBar.add(openButton);
    queryBar.add(demoButton);
    queryBar.add(helpButton);
    queryBar.add(Box.createHorizontalGlue());
    
    JPanel queryPanel = new JPanel(new BorderLayout());
    queryPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.RAISED,      
	      Color.BLUE, Color.GRAY), "Query"));
    queryPanel.add(queryBar, BorderLayout.NORTH);
    
    
    JPanel lowBar = new JPanel(new BorderLayout());
    lowBar.add(operatorPanel, BorderLayout.WEST);
    lowBar.add(queryPanel, BorderLayout.CENTER);
    
    Container con = getContentPane();    
    con.add(termPanel, BorderLayout.NORTH);
    con.add(new JScrollPane(queryTree), BorderLayout.CENTER);
    con.add(lowBar, BorderLayout.SOUTH);
    
    // pack must come before centring, because centring uses the packed size.
    pack();
    ScreenUtil.centerComponent(this);       
    }
  
  /**
   * The tree changes only when the parser returns a non-null Query. The return value tells callers
   * such as openQuery whether the text was accepted.
   */
  public boolean parseQuery(String q)
    {
    Query query = Controller.queryParser.parseText(q);
    
    if (query != null)
      {
      setQuery(query);
      return true;
      }
    
    return false;    
    }
  
  /**
   * Used by the demo to find screen positions of the builder's controls; it then asks both panels
   * to add their own positions. getLocationOnScreen throws IllegalComponentStateException if the
   * tree is not showing, so this must run while the window is visible.
   */
  public void getCoordinates(DemoCoordinates coordinates)
    {    
    coordinates.builderCenter  =  ScreenUtil.componentCenter(this);
     
    coordinates.queryTemp  =  ScreenUtil.componentCenter(tempBox);
    coordinates.querySave  =  ScreenUtil.componentCenter(saveButton);
    coordinates.queryOpen  =  ScreenUtil.componentCenter(openButton);
    coordinates.queryApply  =  ScreenUtil.componentCenter(applyButton);
    coordinates.queryHelp  =  ScreenUtil.componentCenter(helpButton);
    coordinates.templateBox  =  tempBox;
        
    coordinates.queryTree    =  queryTree;
    coordinates.treeOrigin   =  queryTree.getLocationOnScreen();
    
    operatorPanel.getCoordinates(coordinates);
    termPanel.getCoordinates(coordinates);
        
    }
  
  /**
   * Attached by setQuery to each installed model so that the parent path of newly inserted nodes
   * is expanded and the new nodes appear.
   */
  private TreeModelListener newNodeExpander = new TreeModelListener()
    {    
      public void treeNodesChanged(TreeModelEvent e){}

      public void treeNodesRemoved(TreeModelEvent e){}

      public void treeStructureChanged(TreeModelEvent e){}

      public void treeNodesInserted(TreeModelEvent e)
        {
        // expanding is necessary as new-inserted nodes are 
        // collapsed by default
        
        queryTree.expandPath(e.getTreePath());                
        }      
    };
  
  private void setQuery(Query query)
    {             
    // The expander is attached to each newly installed model before the tree's own listener,
    // which is notified first and so sees an insert before the expander expands its path.
    query.addTreeModelListener(newNodeExpander);
    queryTree.setModel(query);    
    
    // The tree is expanded to level 1 before the listeners are told, so they react to a model the
    // tree is already showing.
    TreeUtil.expandToLevel(queryTree, 1);
    
    int n = queryListeners.size();
    
    for (int i=0; i < n; i++)
      {
      QueryListener tl = (QueryListener) queryListeners.get(i);
      
      tl.queryUpdated(query);
      }           
    }   
    
  /**
   * An inner class pairing the label shown in the combo box with a query that was parsed once.
   * When the query string is null, query stays null.
   */
  class QueryTemplate
    {    
    String description;
    Query query;
    
    public QueryTemplate(String d, String q)
      {       
      description = d;
      
      if (q != null)
        query = Controller.queryParser.parseText(q);
      }    
    
    public String toString()
      {
      return description;    
      }
    }
  }
