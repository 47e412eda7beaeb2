package edu.iastate.jtm.util;

import java.nio.CharBuffer;

/**
 * A char buffer over which the producer can write,
 * and the contents get cleared once flushed by the 
 * consumer, unless they are asked to be kept in the
 * buffer (hense a _running_ buffer).
 *
 */
public class RunningBuffer {
    private CharBuffer buffer;
    
    public RunningBuffer(int cap) {
        buffer = CharBuffer.allocate(cap);
    }
    
    public RunningBuffer(CharBuffer buf) {
        buffer = buf;
    }
    
    public CharBuffer getBuffer() {
        return buffer;
    }
    
    public void ensureCapacity(CharSequence sen) {
        if (sen != null && sen.length() > buffer.capacity()) {
            buffer = CharBuffer.allocate(2*sen.length());
        }
    }
    
    /**
     * Get the message in the buffer now, as a string.
     * 
     * @param clear When this is true, the buffer is cleared immediately.
     *   If false, the buffer is not cleared so that the current buffer
     *   contents are kept for prepending with next contents.
     */
    public String getString(boolean clear) {
        /* Change the limit to the current position, 
         * and set the current position to the beginning
         */
        buffer.flip(); 
        String str = buffer.toString();
        
        int currentLimit = buffer.limit();
        
        buffer.clear(); 
        
        if (!clear) {
            /* Set the position to the current value (same as limit) for
             * prepending in next buffer cycle.
             */
            buffer.position(currentLimit); 
        }
        return str;
    }
    
    /**
     * @see CharBuffer#put(int, char)
     */
    public RunningBuffer put(int index, char value) {
        buffer.put(index, value);
        return this;
    }

    /**
     * Put the chars in the string btw start and end into buffer.
     */
    public RunningBuffer put(String str, int start, int end) {
        buffer.put(str, start, end);
        return this;
    }
    
    /**
     * Put the chars in s into the buffer.
     * @see CharBuffer#put(java.lang.String)
     */
    public RunningBuffer put(String s) {
        buffer.put(s);
        return this;
    }
    
    /**
     * @see CharBuffer#put(char)
     */
    public RunningBuffer put(char value) {
        buffer.put(value);
        return this;
    }
    
    /**
     * @see CharBuffer#put(char[], int, int)
     */
    public RunningBuffer put(char[] values, int offset, int length) {
        buffer.put(values, offset, length);
        return this;
    }
    
    /**
     * @see CharBuffer#put(CharBuffer)
     */
    public RunningBuffer put(CharBuffer charBuffer) {
        buffer.put(charBuffer);
        return this;
    }
    
    /** 
     * Clear the buffer, also set pos to 0 and limit to cap.
     * 
     * @see CharBuffer#clear()
     */
    public RunningBuffer clear() {
        buffer.clear();
        return this;
    }
    
    /**
     * Get the capacity of this buffer.
     * 
     * @see CharBuffer#capacity()
     */
    public int capacity() {
        return buffer.capacity();
    }
}
