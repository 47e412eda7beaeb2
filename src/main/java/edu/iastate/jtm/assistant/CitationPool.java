package edu.iastate.jtm.assistant;

import edu.iastate.jtm.gui.MarkListener;
import edu.iastate.jtm.gui.Markable;
import edu.iastate.jtm.gui.Monitorable;
import edu.iastate.jtm.jmed.CitationManager;
import edu.iastate.jtm.jmed.EFetch;
import edu.iastate.jtm.jmed.ESearch;
import edu.iastate.jtm.jmed.MedCitation;
import edu.iastate.jtm.jmed.MedlineParser;
import edu.iastate.jtm.util.Queue;
import edu.iastate.jtm.util.QueueListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.xml.sax.SAXException;

public class CitationPool extends AbstractTableModel implements Markable, Monitorable, Queue {
	private List pmidList   = new ArrayList();
	private Map pmid2Cit   = new HashMap();
	private int markCount;
	private LinkedList newbie = new LinkedList();
	private Map citationPool;
	int capacity;
	
	private static final int BATCH_SIZE = 100;
	private EFetch fetcher;
	private MedlineParser parser;
	private String[] pmidBuf = new String[BATCH_SIZE];
	private static final String NOT_IN_PUBMED="Not in PubMed";
	/* Use 'm' suffix to imply marked in the saved file */
	private static Matcher pmidMatcher = Pattern.compile("(\\d+)(m?)").matcher("");
	
	private Vector citationListeners = new Vector();
	private Vector markListeners     = new Vector();
	private Vector queueListeners     = new Vector();
	
	private boolean stopFlag;
	
	public final static int MODE_AND=0;
	public final static int MODE_OR=1;
	public final static int MODE_REPLACE=2;
	
	public CitationPool(int cap) throws SAXException { 
		capacity=cap;
		// Access-ordered map used as an LRU cache of citation to full record: each get or put
		// makes an entry youngest, and once size exceeds capacity the least recently used entry is
		// evicted after the insert.
		citationPool = new LinkedHashMap(capacity, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry eldest) {
				if(size()>capacity) {
					MedCitation cit = (MedCitation)eldest.getKey();
					System.out.println(cit.pmid()+" removed from cache.");
					return true;
				}
				else
					return false;
			}
		};
		fetcher=new EFetch(Controller.email, Controller.tool);
		parser = new MedlineParser(true);
		parser.setSaxParser(Controller.xmlParser);

		/* the pool retrieves PubMed citations in the background to save for future displaying */
		new Retriever(this).start();
	}
	
	public void setStop(boolean stop) {
		synchronized (this) {
			stopFlag = stop;
		}
	}
	
	/**
	 * Drops any pending retrievals. It then indexes by PMID the current citations whose full record
	 * is cached, so AND and REPLACE can reuse them, and in OR mode all of them, so listed PMIDs are
	 * not added again. The list is emptied except in OR mode, which appends.
	 */
	private void prepareSet(int mode) {
		synchronized(newbie) {
			if(newbie.size()>0) {
				System.out.println("Skip retrieving "+newbie.size()+" citations.");
				newbie.clear();
			}
		}

		pmid2Cit.clear();
		int n = pmidList.size();
		for(int i=0; i<n; i++) {
			MedCitation cit = (MedCitation)pmidList.get(i);
			if(citationPool.containsKey(cit) || mode==MODE_OR)
				pmid2Cit.put(cit.pmid(), cit);
		}
		
		if(mode!=MODE_OR) {
			pmidList.clear();
			markCount=0;
		}
	}
	
	/**
	 * Known PMID: AND and REPLACE re-add the existing citation, keeping its mark or marking it if
	 * markNew, while OR skips it because it is already listed. Unknown PMID: OR and REPLACE queue
	 * a new citation for the Retriever, while AND skips it. Returns true only when a citation was
	 * queued.
	 */
	private boolean addPmid(String pmid, boolean markNew, int mode) {
		synchronized(this) {
			if(stopFlag) return false;
		}
		
		boolean added=false;
		synchronized(newbie) {
			if(pmid2Cit.containsKey(pmid)) {
				if(mode!=MODE_OR) {
					MedCitation cit = (MedCitation)pmid2Cit.get(pmid);
					if(markNew || cit.isMarked()) {
						cit.mark(true);
						markCount++;
					}
					
					pmidList.add(cit);
				}
			}
			else {
				if(mode!=MODE_AND) {
					MedCitation cit = new MedCitation(pmid);
					if(markNew) {
						cit.mark(true);
						markCount++;
					}
					
					pmidList.add(cit);
					newbie.add(cit);
					// Wakes the Retriever if it is waiting on an empty queue.
					newbie.notifyAll();
					
					added=true;
					fireQueueChanged();
				}
			}
			fireTableDataChanged();
			fireMarkChanged();
		}
		
		return added;
	}
	
	/* Mark all the citations displayed */
	public void markAll() {		
		int n = pmidList.size();
		for(int i=0; i<n; i++) {
			MedCitation cit = (MedCitation)pmidList.get(i);
			cit.mark(true);
		}
		markCount=pmidList.size();
		
		fireTableDataChanged();
		fireMarkChanged();
	}
	
	/* Unmark all the citations displayed */
	public void markNone() {		
		int n = pmidList.size();
		for(int i=0; i<n; i++) {
			MedCitation cit = (MedCitation)pmidList.get(i);
			cit.mark(false);
		}
		markCount=0;
		
		fireTableDataChanged();
		fireMarkChanged();
	}
	
	/**
	 * 3 means an empty list, 2 none marked, 0 all marked and 1 some marked.
	 */
	public int markStatus() {
		int count = pmidList.size();
		if(count==0)
			return Markable.EMPTY;
		if(markCount<=0)
			return Markable.NONE_MARKED;
		else if(markCount>=count)
			return Markable.ALL_MARKED;
		else
			return Markable.SOME_MARKED;
	}
	
	public int getMarkCount() {
		return markCount;
	}
	
	public void addMarkListener(MarkListener ml) {
		if(!markListeners.contains(ml))
			markListeners.add(ml);
	}
	
	public void removeMarkListener(MarkListener ml) {
		markListeners.remove(ml);
	}
	
	public void addQueueListener(QueueListener ql) {
		if(!queueListeners.contains(ql))
			queueListeners.add(ql);
	}
	
	public void removeQueueListener(QueueListener ql) {
		queueListeners.remove(ql);
	}
	
	public void fireMarkChanged() {
		int n = markListeners.size();
		MarkListener ml;
		for(int i=0; i<n; i++) {
			ml = (MarkListener)markListeners.get(i);
			ml.markChanged(this);
		}
	}
	
	public void fireQueueChanged() {
		int n = queueListeners.size();
		QueueListener ql;
		for(int i=0; i<n; i++) {
			ql = (QueueListener)queueListeners.get(i);
			ql.queueChanged(this);
		}
	}
	
	/* Remove the citation at the given row from the current citation set */
	public int removeCitation(int row) {
		MedCitation cit = (MedCitation)pmidList.remove(row);
		if(cit.isMarked())
			markCount--;

		fireTableDataChanged();
		fireMarkChanged();
		return pmidList.size();
	}
	
	/* Remove unmarked PMIDs from the current citation set */
	public int removeUnmarked() {
		// Walks backwards so that a removal does not shift indices still to be visited.
		for(int i=pmidList.size()-1; i>=0; i--) {
			MedCitation cit = (MedCitation)pmidList.get(i);
			if(!cit.isMarked())
				pmidList.remove(i);
		}

		fireTableDataChanged();
		fireMarkChanged();
		return pmidList.size();
	}
	
	/* export marked citations to an XML file. */
	public int export(File of, CitationManager cm) throws DocumentException, IOException {
		Element[] markedElement = getMarkedCitations();
		cm.export(of, markedElement);
		return markCount;
	}
	
	public Element[] getMarkedCitations() throws DocumentException, IOException {
		// The array is sized from markCount, so markCount must equal the number of marked
		// citations in pmidList.
		Element[] markedElement = new Element[markCount];
		int markId=0;
		int n = pmidList.size();
		for(int i=0; i<n; i++) {
			MedCitation cit = (MedCitation)pmidList.get(i);
			if(cit.isMarked())
				markedElement[markId++]=getFullCitation(i);
		}
		return markedElement;
	}
	
	/**
	 * One PMID per line, with 'm' appended when the citation is marked. This is the format open
	 * reads back.
	 */
	public void save(File toFile) throws IOException {
		PrintWriter pwriter = new PrintWriter(new FileWriter(toFile));
		int n=pmidList.size();
		for(int i=0; i<n; i++) {
			MedCitation cit = (MedCitation)pmidList.get(i);
			pwriter.print(cit.pmid());
			if(cit.isMarked())
				pwriter.print('m');
			pwriter.println();
		}
		pwriter.close();
	}
	
	public int open(File fromFile, int mode) throws IOException {
		synchronized(this) {
			stopFlag=false;
		}
		BufferedReader br = new BufferedReader(new FileReader(fromFile));
		prepareSet(mode);
		
		int actualAdded=0;
		for(String buf=br.readLine(); buf!=null; buf=br.readLine()) {
			if(buf.length()==0)
				continue;
			pmidMatcher.reset(buf);
			if(pmidMatcher.matches()) {
				boolean mark = buf.endsWith("m");
				if(addPmid(pmidMatcher.group(1), mark, mode)) {
					actualAdded++;
				}
			}
		}
		br.close();
		System.out.println(actualAdded+" citations added.");
		return actualAdded;
	}
	
	/* Add PMIDs of a result set returned from an ESearch query. 
	 * Before invoking this method, the caller should set up the 
	 * ESearch object properly to make sure that all the PMIDs 
	 * that match the criteria are included in this function.
	 * Otherwise those non-included PMIDs will be removed from 
	 * this citation pool.
	 */
	public int addSearchResult(ESearch querier, int mode) 
	throws DocumentException, IOException {
		synchronized(this) {
			stopFlag=false;
		}
		prepareSet(mode);

		int actualAdded=0;
		// The array length is the hit count; retrieveAll fills it.
		String[] ps = new String[querier.getHits()];
		querier.retrieveAll(ps);
		for(int i=0; i<ps.length; i++)
			if(addPmid(ps[i], false, mode))
				actualAdded++;
		
		return actualAdded;
	}
	
	/* Related articles to the list on Pubmed side */
	public int appendLinkResult(String[] related) {
		synchronized(this) {
			stopFlag=false;
		}
		prepareSet(MODE_OR);
		
		int actualAdded=0;
		for(int i=0; i<related.length; i++)
			if(addPmid(related[i], false, MODE_OR))
				actualAdded++;

		return actualAdded;
	}
	
	/***********************************
	 * Methods for the TableModel view *
	 ***********************************/
	public MedCitation getCitation(int row) {
		return (MedCitation)pmidList.get(row);
	}
	
	/**
	 * The Retriever thread uses the same fetcher, parser and PMID buffer while it holds newbie, so
	 * this holds it too.
	 */
	public Element getFullCitation(int row) throws DocumentException, IOException {
		synchronized(newbie) {
			return fetchFullCitation(row);
		}
	}

	/* TODO: do we really need this caching system? */
	private Element fetchFullCitation(int row) throws DocumentException, IOException {
		MedCitation cit = (MedCitation)pmidList.get(row);
		// Reference comparison with the constant the Retriever assigns to PMIDs that EFetch did
		// not return.
		if(cit.title()==NOT_IN_PUBMED)
			return null;
		
		Element full = (Element)citationPool.get(cit);
		if(full==null) {
			// obtain more than 1 citation using EFetch each time
			int pmidCount = Math.min(pmidList.size()-row, BATCH_SIZE);
			for(int i=0; i<pmidCount; i++)
				pmidBuf[i] = ((MedCitation)pmidList.get(i+row)).pmid();
			
			if(pmidCount>0) {
				parser.open(fetcher.fetchStream(pmidBuf, 0, pmidCount), true);
				int i=0;
				while(parser.nextUnit()) {
					Element citation=parser.getUnit();
					String retPmid=CitationManager.getPmid(citation);
					// Records are assumed to come back in request order; i only moves forward,
					// past PMIDs with no record.
					while(i<pmidCount) {
						cit = (MedCitation)pmidList.get(row+i++);
						String citPmid=cit.pmid();
						if(retPmid.equals(citPmid)) {
							System.out.println(citPmid+" retrieved and cached.");
							citationPool.put(cit, citation);
							break;
						}
					}
				}
			}
			// Still null if EFetch returned nothing for this row's PMID.
			return (Element)citationPool.get(pmidList.get(row));
		}
		return full;
	}
	
	public void addCitationListener(CitationListener cl) {
		if(!citationListeners.contains(cl))
			citationListeners.add(cl);
	}
	
	public void removeCitationListener(CitationListener cl) {
		citationListeners.remove(cl);
	}
	
	public void fireCitationUpdate(int row) {
		CitationListener cl; 
		int n = citationListeners.size();
		for(int i=0; i<n; i++) {
			cl = (CitationListener)citationListeners.get(i);
			try {
				cl.updateCitation(getCitation(row), getFullCitation(row));
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	/************************************
	 * Methods for the TableModel view  *
	 ************************************/
	public int getRowCount() {
		return pmidList.size();
	}
	
	public Object getValueAt(int row, int col) {
		MedCitation cit = (MedCitation)pmidList.get(row);
		switch(col) {
		case 0: return (cit.isMarked()? Boolean.TRUE : Boolean.FALSE);
		case 1: return new Integer(cit.pmid());
		case 2: return cit.title();
		case 3: return cit.journal();
		case 4: return cit.firstAuthor();
		case 5: return new Integer(cit.year());
		case 6: return "GS";
		default: return null;
		}
	}
	
	public void setValueAt(Object value, int row, int col) {
		if(col==0) {
			boolean mark = ((Boolean)value).booleanValue();
			MedCitation cit = (MedCitation)pmidList.get(row);
			cit.mark(mark);
			if(mark)
				markCount++;
			else
				markCount--;
			fireMarkChanged();
		}
	}
	
	public int getColumnCount() {
		return 7;
	}
	
	public Class getColumnClass(int column) {
		switch(column) {
		case 0:
			return Boolean.class;
		case 2:
		case 3:
		case 4:
		case 6:
			return String.class;
		case 1:
		case 5:
			return Integer.class;
		default:
			return null;
		}
	}
	
	public String getColumnName(int col) {
		switch(col) {
		case 0: return "";
		case 1: return "PMID";
		case 2: return "Title";
		case 3: return "Journal";
		case 4: return "1st Author";
		case 5: return "Year";
		case 6: return "Cited";
		default: return "";
		}
	}
	
	public boolean isCellEditable(int row, int col) {
		if(col==0)
			return true;
		else
			return false;
	}
	
	/************************************
	 *     Methods for Monitorable      *
	 ************************************/
	private String message;
	private double progress;
	private boolean monitorable;
	
	public String getMessage() {
		return message;
	}
	
	public double getProgress() {
		return progress;
	}
	
	protected void setMessage(String m) { message=m; }
	
	protected void setProgress(double p) { progress = p; }
	
	public void setMonitorable(boolean m) {
		monitorable=m;
	}
	
	public boolean isMonitorable() {
		return monitorable;
	}
	
	/**
	 * A negative progress means the amount of work is not known.
	 */
	public boolean isDeterministic() {
		if(progress>=0)
			return true;
		else
			return false;
	}
	
	public boolean isFinished() {
		if(progress>=1)
			return true;
		else
			return false;
	}
	
	public boolean isRunning() {
		if(progress!=0)
			return true;
		else
			return false;
	}
	
	/************************************
	 * Background thread to get Pubmed  *
	 * Citations in batches to fill in  *
	 * Various fields in the TableView  *
	 ************************************/
	private static class Retriever extends Thread {
		final CitationPool pool;
		
		Retriever(CitationPool pool) {
			this.pool=pool;
		}
		
		/**
		 * Endless loop that takes up to BATCH_SIZE queued PMIDs at a time, fetches them and fills
		 * in the summary fields. When the queue is empty it sets progress to 1 and waits on newbie
		 * until addPmid notifies it.
		 */
		public void run() {
			while(true) {
				synchronized(pool) {
					if(pool.stopFlag)
						pool.newbie.clear();
				}
				
				synchronized(pool.newbie) {
					int totalCount = pool.newbie.size();
					int fetchCount = Math.min(totalCount, BATCH_SIZE);
					int left = fetchCount;
					for(int i=0; i<fetchCount; i++) {
						pool.pmidBuf[i] = ((MedCitation)pool.newbie.get(i)).pmid();
					}
					
					if(fetchCount>0) {
						pool.message = "Fetch "+fetchCount+" PMIDs out of "+totalCount;
						// For example, 100 fetched out of 400 queued gives 0.25.
						pool.progress = (double)fetchCount/totalCount;
						try {
							pool.parser.open(pool.fetcher.fetchStream(pool.pmidBuf, 0, fetchCount), true);
							Element fullCit = null;
							while(pool.parser.nextUnit()) {
								fullCit = pool.parser.getUnit();
								String retPmid=CitationManager.getPmid(fullCit);
								// Returned records are matched against the queue head in request
								// order. Queued entries skipped before a match are labelled
								// NOT_IN_PUBMED and dropped, and so are the batch's entries after
								// the last returned record.
								while(!pool.newbie.isEmpty()) {
									MedCitation cit = (MedCitation)pool.newbie.removeFirst();
									left--;
									String citPmid=cit.pmid();
									if(!retPmid.equals(citPmid)) {
										System.err.println(citPmid+" not retrieved");
										cit.title(NOT_IN_PUBMED);
										continue;
									}
									else {
										System.out.println(citPmid+" retrieved and cached.");
										cit.title(CitationManager.getTitle(fullCit));
										cit.firstAuthor(CitationManager.getFirstAuthor(fullCit,true));
										cit.year(CitationManager.getPubYear(fullCit,false));
										cit.journal(CitationManager.getJournal(fullCit));
										pool.citationPool.put(cit, fullCit);
										pool.fireTableDataChanged();
										
										break;
									}
								}
							}
							for(; left>0 && !pool.newbie.isEmpty(); left--) {
								MedCitation cit = (MedCitation)pool.newbie.removeFirst();
								System.err.println(cit.pmid()+" not retrieved");
								cit.title(NOT_IN_PUBMED);
								pool.fireTableDataChanged();
							}
						} catch(Exception e) {
							e.printStackTrace();
							// A failing batch is tried again after a pause, not at once and
							// without end, so the rows fill once the service is back; Stop
							// drops it.
							try {
								pool.newbie.wait(3000);
							} catch (InterruptedException ie) {}
						}
					}
					else {
						pool.progress = 1;
						try {
							System.out.println("Retriever is waiting...");
							pool.fireQueueChanged();
							pool.newbie.wait();
						} catch (InterruptedException e) {
							System.out.println("Retriever wakes up to work.");
						}
					}
				}
			}
		}
	}

	/**
	 * 0 when no citations wait for retrieval, 1 otherwise.
	 */
	public int status() {
		int count=0;
		synchronized(newbie) {
			count=newbie.size();
		}
		if(count==0)
			return Queue.EMPTY;
		else
			return Queue.SOME;
	}
}
