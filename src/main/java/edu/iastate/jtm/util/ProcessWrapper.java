package edu.iastate.jtm.util;

import edu.iastate.jtm.gui.DefaultMonitorable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Wrapper for running a process, capable of monitoring the execution of the process.
 *
 */
public class ProcessWrapper extends DefaultMonitorable {
   private static final int BUFFER_SIZE = 4000;

   protected String cmdline;
   
   private Process proc;
   private BufferedReader stdout, stderr;
   private int exitValue;
   private Vector listeners;
   private boolean terminated;
   
   /**
    * The time interval to check on the output of the
    * process. Defaults to 50 millisec. 
    */
   private long waitTime = 50;
  
   public static class CmdNotFoundException extends Exception {
       public CmdNotFoundException(String message) {
           super(message);
       }
   }
   
   /**
    * Construct a ProcessWrapper for running a command.
    * @param cmd The path of the command to run; it must be an existing file.
    */
   public ProcessWrapper(String cmd) throws CmdNotFoundException {
       setCmdline(cmd);
       listeners = new Vector();
   }
   
   public void setCmdline(String c) throws CmdNotFoundException {
       File f = new File(c);
       if (!f.exists() || !f.isFile()) 
        throw new CmdNotFoundException(c + " does not exist, or is not a file.");
       cmdline = c;
   }
   
   /**
    * Whether the process has gone.
    */
   public synchronized boolean isTerminated() {
       return terminated;
   }
   
   /**
    * Get the exit value of the process.
    */
   public synchronized int getExitValue() {
       return exitValue;
   }
   
   public void setWaitTime(long wt) {
       waitTime = wt;
   }
   
   public synchronized void addProcessListener(ProcessListener pl) {
       if (!listeners.contains(pl)) listeners.add(pl);
   }
   
   public synchronized void removeProcessListener(ProcessListener pl) {
       if (listeners.contains(pl)) listeners.remove(pl);
   }
   
   protected synchronized void report(String message, float progress) {
       int n = listeners.size();
       for(int i=0; i<n; i++) {
           ProcessListener pl = (ProcessListener) listeners.get(i);
           pl.processReport(message, progress);
       }
   }
   
   protected synchronized void end(int eValue) {
       int n = listeners.size();
       for(int i=0; i<n; i++) {
           ProcessListener pl = (ProcessListener) listeners.get(i);
           pl.processEnded(eValue);
       }       
   }
   
   /**
    * Run the program.
    * @return The exit value of the command.
    */
   public int run(String args) throws IOException {
       if (args == null) args = "";
       // the command path is one argument, even with spaces; the arguments split on white space
       Vector argv = new Vector(Collections.list(new StringTokenizer(args)));
       argv.add(0, cmdline);
       proc = Runtime.getRuntime().exec((String[]) argv.toArray(new String[0]));
       stderr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
       stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));
       
       terminated = false;
       char[] cbuf = new char[BUFFER_SIZE];
       while (!terminated) {
           boolean gotoSleep = true; 
           if (stdout.ready()) {
               int count = stdout.read(cbuf, 0, BUFFER_SIZE);
               processStdout(cbuf, count);
               gotoSleep = false;
           }
           if (stderr.ready()) {
               int count = stderr.read(cbuf, 0, BUFFER_SIZE);
               processStderr(cbuf, count);
               gotoSleep = false;
           }
           if (gotoSleep) {
               try {
                   exitValue = proc.exitValue(); // Has process finished?
                   // read what the process wrote just before it ended
                   for (int count; (count = stdout.read(cbuf, 0, BUFFER_SIZE)) > 0; ) processStdout(cbuf, count);
                   for (int count; (count = stderr.read(cbuf, 0, BUFFER_SIZE)) > 0; ) processStderr(cbuf, count);
                   terminated = true;
                   end(exitValue);
                   stdout.close();
                   stderr.close();
                   return exitValue;
               } 
               catch (IllegalThreadStateException itse) {
                   // Not terminated yet
                   if (waitTime > 0)
                   try {
                       Thread.sleep(waitTime);
                   }
                   catch(InterruptedException ie) {
                       // cancelled: end the process, and keep the interrupt for the caller
                       proc.destroy();
                       Thread.currentThread().interrupt();
                   }
               }
           }
       }
       
       return -1;
   }
   
   /**
    * Process the characters from the standard output, 
    * triggering reports to ProcessListeners.
    * Subclasses of ProcessWrapper can overide this to 
    * intercept the reports from the process (specifically, stdout).
    */
   protected void processStdout(char[] output, int count) {
       StringBuffer sb = new StringBuffer().append(output, 0, count);
       report("stdout: " + sb.toString(), -1);
   }
   
   protected void processStderr(char[] output, int count) {
       StringBuffer sb = new StringBuffer().append(output, 0, count);
       report("stderr: " + sb.toString(), -1);
   }
   
   public static void main(String[] args) throws IOException, CmdNotFoundException {
       if (args.length == 0) return;
       
       ProcessWrapper pw = new ProcessWrapper(args[0]);
       pw.addProcessListener(new ProcessListener() {
           public void processReport(String message, float progress) {
               System.out.println(message);
           }
           public void processEnded(int exitValue) {
               System.out.println("Process ended with: " + exitValue);
           }
       });
       pw.run(null);
       System.out.println("Dead.");
       pw.run("");
   }
}
