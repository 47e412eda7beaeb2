/*
 * Builds and shows the main PubMed Assistant window. main shows a splash image, sets the look and
 * feel, builds the frame and then hides the splash. The constructor fills the shared static fields
 * of Controller in a fixed order: the XML parser, status bar, highlighter, citation pool, panels
 * and query tools. It then registers the bibliography and citation panels as listeners on the
 * citation pool and lays them out around the PMID table. search() lets other code run a query
 * through the query panel.
 */
package edu.iastate.jtm.assistant;

import com.Ostermiller.util.Browser;

import edu.iastate.jtm.gui.ScreenUtil;
import edu.iastate.jtm.gui.SplashWindow;
import edu.iastate.jtm.gui.StatusBar;
import edu.iastate.jtm.jmed.QueryParser;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIManager;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PubMedAssistant extends JFrame 
  {    
  private static final String version = "PubMed Assistant - " +
      Controller.version; 
    
  public PubMedAssistant() throws SAXException, IOException
    {   
    super(version);  
    
    // create a Piccolo SAX parser
    
    System.setProperty("org.xml.sax.driver", "com.bluecast.xml.Piccolo");
    
    // create a dom4j reader that is based on the Piccolo reader
    
    XMLReader xmlReader = XMLReaderFactory.createXMLReader();    
   
    // Each Controller field is assigned before any later line reads it; for example, the pool is
    // built before PmidTablePanel receives it.
    Controller.assistant   = this;
    Controller.statusBar   = new StatusBar("Open a PMID file or submit a query.");    
    Controller.xmlParser   = new SAXReader(xmlReader);
    
    URL dicUrl = Controller.jarOpener.getResource("single.dic");  
    Controller.highlighter  = new Highlighter(dicUrl);
    
    Controller.pmidPool  = new CitationPool(1000);
    
    Controller.pmidTablePanel = new PmidTablePanel(Controller.pmidPool, this);
    Controller.queryParser    = new QueryParser();
    // QueryBuilder parses its template strings while it is being constructed, so
    // Controller.queryParser must already be set on the previous line.
    Controller.queryBuilder   = new QueryBuilder(Controller.fileChooser);
    Controller.queryPanel     = new QueryPanel();      
    Controller.biblioPanel    = new BiblioPanel();
    Controller.exporter       = new Exporter();
        
    Controller.citationPanel = new CitationPanel(null);
    
    // Listeners are added only after both panels exist; from then on every citation event from the
    // pool reaches the bibliography panel first and the citation panel second.
    Controller.pmidPool.addCitationListener(Controller.biblioPanel);
    Controller.pmidPool.addCitationListener(Controller.citationPanel);
    
    // buildGUI reads the Controller panel fields, so it has to run last.
    buildGUI();
    }
  
  // put the query into the query panel and run it
  
  public void search(String query)
    { 
    Controller.queryPanel.replaceQuery(query);
    Controller.queryPanel.search(true);    
    } 
   
  private void buildGUI()
    {
    Container con = getContentPane();
    con.add(Controller.queryPanel, BorderLayout.NORTH);
    
    JPanel cPanel = new JPanel(new BorderLayout());
    cPanel.add(Controller.biblioPanel, BorderLayout.NORTH); 
    cPanel.add(Controller.citationPanel, BorderLayout.CENTER);  
    
    // The PMID table goes in the top half and the bibliography and citation panels in the bottom
    // half.
    JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    jsp.add(Controller.pmidTablePanel);
    jsp.add(cPanel);
    
    con.add(jsp, BorderLayout.CENTER);
    
    ScreenUtil.sizeComponent(this, 0.95, 0.95);
    setLocationRelativeTo(null);
    
    // 0.3 is a proportion of the split pane's size, so the table starts with about 30% of the
    // height.
    jsp.setDividerLocation(0.3);
    }
  
  public static void main(String[] args)
    {  
    // display the splash image
    
    ClassLoader cl = null;
    
    try
      {
      cl = Class.forName("edu.iastate.jtm.gui.SplashWindow").getClassLoader();
      } catch (ClassNotFoundException cnfe) {}
    
    URL splashUrl = cl.getResource("pmassistant.jpg");
    
    Image splashImage = Toolkit.getDefaultToolkit().createImage(splashUrl);
    Frame splash      = SplashWindow.splash(splashImage);
    
    // Any failure while building the frame is printed and not rethrown, so the splash is still
    // hidden and disposed afterwards.
    try
      {
      UIManager.setLookAndFeel("com.birosoft.liquid.LiquidLookAndFeel");
      JFrame.setDefaultLookAndFeelDecorated(true);
      
      Browser.init();
      
      PubMedAssistant frame = new PubMedAssistant();          
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);    
      frame.setVisible(true);
      }
    catch (Exception e) { e.printStackTrace(); }
    
    splash.hide();
    splash.dispose();      
    }
  }
