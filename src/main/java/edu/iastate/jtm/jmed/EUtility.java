package edu.iastate.jtm.jmed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * All instances share one static queue and one worker thread, so requests from every subclass run
 * one at a time, at least INTERVAL apart.
 */
public abstract class EUtility {
private class Job {
    String url;
    Processor processor;
    Job(String parameter, Processor processor) {
	url = baseUrl + parameter;
	this.processor = processor;
    }
}

protected interface Processor {
    void processResult(InputStream result);
}

/**
 * Minimum interval in milliseconds between service calls.*/
private static final int INTERVAL = 3000;

public static final int MAX_IDS = 900;

private static long lastServiceTime;
private static boolean inService;
private static LinkedList jobQueue = new LinkedList();

protected static Logger logger = Logger.getLogger(EUtility.class.getName());

/**
 * Check the jobQueue for any new job and service the job.*/
public static synchronized void startService() {
    // Checked under the class lock, so only one worker thread is started.
    if(inService) {
	return;
    }
    inService = true;
    logger.info("eUtility service started.");

    // Start the service as a new thread.
    new Thread() {
	public void run() {
	    while(inService) {
		Job job = null;
		synchronized(jobQueue) {
		    if(!jobQueue.isEmpty()) {
			job = (Job)jobQueue.removeFirst();
		    }
		    else {
			logger.fine("eUtility is waiting for next job...");
			try {
			    // After waking, the loop checks inService and the queue again.
			    jobQueue.wait();
			} catch(InterruptedException e) {}
		    }
		}
		if(job != null) {
		    logger.info(" eUtility is processing job: " + job.url);
		    // ensure minimum interval between service calls
		    long timeNow = System.currentTimeMillis();
		    long passed = timeNow - lastServiceTime;
		    if(passed < INTERVAL) {
			logger.fine("eUtility is waiting for the next interval.");
			try {
			    Thread.sleep(INTERVAL - passed);
			} catch(InterruptedException e) {}
		    }
		    // excute each job and process results
		    InputStream response = null;
		    try {
			URL serviceURL = new URL(job.url);        // Construct the URL
			response = serviceURL.openStream(); // Read the response
			lastServiceTime = System.currentTimeMillis();
		    } catch (MalformedURLException e) {
			logger.warning("Error in sending the service.");
			e.printStackTrace();
		    } catch (IOException e) {
			logger.warning("Error in getting the service response.");
			e.printStackTrace();
		    } finally {
			// The processor is always called, with null on failure, so a caller blocked in addJob
			// resumes.
			job.processor.processResult(response);
		    }
		}
	    }
	    logger.info("eUtility service stopped.");
	}
    }.start();
}

/**
 * Stop the service and, if requested, drop all queued jobs.*/
public static void stopService(boolean dropAllJobs) {
    // class lock for static field
    synchronized(EUtility.class) {
	inService = false;
    }
    // A worker waiting on the empty queue wakes, sees inService false and ends.
    synchronized(jobQueue) {
	jobQueue.notifyAll();
    }
    if(dropAllJobs) {
	while(!jobQueue.isEmpty()) {
	    Job job = (Job)jobQueue.removeFirst();
	    logger.fine("eUtility drops job: " + job.url);
	    // Each dropped job gets null, so its waiter resumes with no result.
	    job.processor.processResult(null);
	}
    }
}

protected String database = "";
protected Boolean resultReady = new Boolean(true);
protected Document xmlResult;

protected SAXReader xmlParser;
protected XMLWriter xmlWriter;
protected boolean showOriginal;

private String baseUrl;

public EUtility(String base, String email, String tool) {
    // base ends with ?, so every job parameter must start with &.
    baseUrl = base + "email=" + email + "&tool=" + tool;
}

public void setDatabase(int index) {
    database = "&db=" + Entrez.databases[index];
}

public void setXmlParser(SAXReader parser) {
    xmlParser = parser;
}

public void setXmlWriter(XMLWriter writer) {
    xmlWriter = writer;
}

public void setShowOriginal(boolean show) {
    showOriginal = show;
}

/**
 * Only wait when the processor notifies resultReady, as defaultProcessor does.
 */
protected void addJob(String parameter, Processor processor, boolean waitForResult) {
    if(!inService) {
	startService();
    }
    
    // resultReady is held from before the job is queued, so the processor's notify cannot come
    // before the wait.
    synchronized(resultReady) {
	synchronized(jobQueue) {
	    jobQueue.addLast(new Job(parameter, processor));
	    jobQueue.notify();
	}

	if(waitForResult) {
	    try {
		resultReady.wait();
	    } catch(InterruptedException e) {}
	}
    }
}

/**
 * xmlParser must be set before any job runs. A null result clears xmlResult; a parse error leaves
 * the previous document in place.
 */
protected Processor defaultProcessor = new Processor() {
    public void processResult(InputStream result) {
	if(result == null) {
	    xmlResult = null;
	}
	else {
	    try {
		// Convert the result to an XML document
		xmlResult = xmlParser.read(result);
		if(showOriginal && xmlWriter != null) {
		    xmlWriter.write(xmlResult);
		    xmlWriter.flush();
		}
	    } catch (DocumentException e) {
		logger.warning("Error in parsing the result.");
		e.printStackTrace();
	    } catch (IOException e) {
		logger.warning("Error in writing raw output.");
		e.printStackTrace();
	    }
	}
	synchronized(resultReady) {
	    resultReady.notifyAll();
	}
    }
};

}
