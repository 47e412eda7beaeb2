/*
 * Runs commands on a remote host over SSH through the JSch library and passes everything the
 * remote side prints to the registered receivers. Each public execute call opens its own session,
 * reads until the command or batch is done, then disconnects; the instance itself is the UserInfo
 * that supplies the password and answers JSch's questions. The single-command form uses an exec
 * channel; the batch form drives an interactive shell and finds the end of each command by
 * matching the last two characters of the shell greeting as a prompt. One shared char array is
 * reused for every read and handed straight to receivers, so a receiver must copy what it keeps.
 */
package edu.iastate.jtm.util;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Vector;

/**
 * Control a remote machine via ssh.
 *
 */
public class RemoteControl implements UserInfo {
    private String user, host, pass;
    
    private JSch jsch = new JSch();
    private Session session;
       
    private static final int bufferSize = 5*1024;
    private CharBuffer charBuffer = CharBuffer.allocate(bufferSize);
    /**
     * The backing array of charBuffer; all reads fill this array directly, and receivers are given
     * it with an offset of 0.
     */
    private char[] charArray = charBuffer.array();
    
    private Vector receivers = new Vector();
    
    public RemoteControl() {
    }
    
    public RemoteControl(String user, String host, String pass) {
        this.user = user;
        this.host = host;
        this.pass = pass;
    }
    
    public void addRemoteReceiver(RemoteReceiver rr) {
        if (!receivers.contains(rr)) receivers.add(rr);
    }
    
    public void removeRemoteReceiver(RemoteReceiver rr) {
        receivers.remove(rr);
    }
    
    private void startSession() throws JSchException {
        // the host must be listed with its key in the user's known_hosts, as for ssh itself
        jsch.setKnownHosts(System.getProperty("user.home") + "/.ssh/known_hosts");
        // Always connects on port 22.
        session = jsch.getSession(user, host, 22);
        session.setUserInfo(this);
        session.connect();
    }
    
    private void stopSession() {
        if (session != null) {
            session.disconnect();
            session = null;
        }
    }
    
    public void execute(String command) throws JSchException, IOException {
        startSession();
        ChannelExec channel = (ChannelExec) session.openChannel("exec");
        channel.setCommand(command);
        channel.setErrStream(System.err);
        Reader fromServer = new InputStreamReader(channel.getInputStream());
        channel.connect();
 
        // Keeps reading until the channel reports EOF and no buffered characters remain; reads of
        // zero or end-of-stream are not passed on.
        while (!channel.isEOF() || fromServer.ready()) {
            int charRead = fromServer.read(charArray);
            if (charRead > 0) evokeReceiver(charRead);
        }
 
        channel.disconnect();
        stopSession();
    }
    
    private void evokeReceiver(int charRead) {
        int n = receivers.size();
        for(int i=0; i<n; i++) {
            RemoteReceiver rr = (RemoteReceiver) receivers.get(i);
            rr.receive(charArray, 0, charRead);
        }
    }
    
    public void execute(String[] batch) throws JSchException, IOException {
        startSession();
        Channel channel = session.openChannel("shell");
        PrintWriter toServer = new PrintWriter(channel.getOutputStream(), true);
        Reader fromServer = new InputStreamReader(channel.getInputStream());
        channel.connect();
         
        int charRead = 0;
        // read the greeting until it rests; its last two chars are taken as the prompt
        do {
            // The loop continues while more input is ready, while fewer than two characters have
            // arrived, or while more arrives within 300 ms, so a greeting such as "Welcome\n$ "
            // yields '$' and ' ' as the prompt.
            charRead += fromServer.read(charArray, charRead, bufferSize-charRead);
        } while (fromServer.ready() || charRead < 2 || readyWithin(fromServer, 300));
         
        evokeReceiver(charRead);
        // Needs at least two characters, which the loop above guarantees.
        extractPrompt(charRead);
        
        int i = 0;
        // running commands
        while (i < batch.length) {
            toServer.println(batch[i]);
            char bufferLast = 0;
            charRead = 0;
            // Collects one command's output until the prompt shows at the end of what was read, or
            // the stream ends.
            while (true) {
                int n = fromServer.read(charArray, charRead, bufferSize-charRead);
                if (n < 0) { // the shell has closed, e.g. on exit
                    evokeReceiver(charRead);
                    i = batch.length;
                    break;
                }
                charRead += n;
                // With one character read after a refill, it is compared with the last character
                // of the flushed buffer, so a prompt split across the boundary, such as '$' ending
                // a full 5120-char buffer and ' ' read next, is still found.
                if ((charRead>1 && isPrompt(charArray[charRead-1],charArray[charRead-2])) || 
                        (charRead==1 && isPrompt(charArray[0], bufferLast))) {
                    evokeReceiver(charRead);
                    i++;
                    break;
                }
                // Flushes the full buffer to receivers and starts again at index 0, keeping the
                // last char for the split-prompt check.
                if (charRead == bufferSize) {
                    // Buffer full and no sign of prompt
                    evokeReceiver(charRead);
                    bufferLast = charArray[charRead-1];
                    charRead = 0;
                }
            }
        }
     
        channel.disconnect();
        stopSession();
    }
    
    private static boolean readyWithin(Reader r, long millis) throws IOException {
        // Polls every 10 ms until the reader is ready or the time runs out; an interrupt restores
        // the flag and stops waiting early.
        for (long end = System.currentTimeMillis() + millis; !r.ready() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(10);
            }
            catch(InterruptedException ie) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return r.ready();
    }
    
    /**
     * Set once per batch from the greeting and compared against every later chunk.
     */
    private char lastChar, nextLast;
    private void extractPrompt(int bufferLimit) {
        lastChar = charArray[bufferLimit-1];
        nextLast = charArray[bufferLimit-2];
    }
  
    private boolean isPrompt(char last, char next) {
        if (nextLast == next && lastChar == last) return true;
        return false;
    }
    
    public String getPassphrase() {
        return null;
    }
    public String getPassword() {
        return pass;
    }
    public void showMessage(String message) {
        System.out.println(message);
    }
    /**
     * Returning true lets JSch go on to call getPassword, which gives the password set by the
     * constructor or setPass.
     */
    public boolean promptPassword(String message) {
        System.out.println(message);
        return true;
    }
    public boolean promptPassphrase(String message) {
        System.out.println(message);
        return true;
    }
    public boolean promptYesNo(String message) {
        System.out.println(message);
        return false; // an unknown or changed host key is refused
    }
	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}
	/**
	 * @param host the host to set
	 */
	public void setHost(String host) {
		this.host = host;
	}
	/**
	 * @return the pass
	 */
	public String getPass() {
		return pass;
	}
	/**
	 * @param pass the pass to set
	 */
	public void setPass(String pass) {
		this.pass = pass;
	}
	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}
	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}
    
}
