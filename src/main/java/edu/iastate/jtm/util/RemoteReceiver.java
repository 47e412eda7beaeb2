package edu.iastate.jtm.util;

/**
 * This interface is provided for communication outcomings
 * of a RemoteControl.
 */
public interface RemoteReceiver {

    /**
     * When performing a command, a RemoteControl
     * will transfer the outcome from stdout/strerr to
     * this receiver through this method.
     *
     * @param buffer The buffer holding the incoming
     *      characters.
     * @param offset The position in the buffer before 
     *      which is the report from the remote machine. 
     */
    public void receive(char[] buffer, int offset, int length);
}
