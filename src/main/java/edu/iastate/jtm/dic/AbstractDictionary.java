package edu.iastate.jtm.dic;

import edu.iastate.jtm.util.RunningBuffer;
import edu.iastate.jtm.util.SlidingWindow;
import edu.iastate.jtm.util.TokenProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.Enumeration;

/**
 * Provides a dictionary that is on a par with the HashMap API.
 * Makes use of the <code>SlidingWindow</code> class
 * for loading dictionaries containing entries of multiple words,
 * and <code>TokenProcessor</code> class for pre-processing the
 * strings to be matched. Partial entries can be allowed in case
 * of incremental match demands in the text. This feature can be
 * disabled.
 *
 * @see HashDictionary
 */
public abstract class AbstractDictionary
{
    public static final int MISMATCH = 0;
    public static final int PARTIALMATCH = 1;
    public static final int MATCH = 2;

    /**
     * This sentinel value is stored under the leading word sequences of multi-word entries when
     * partial entries are allowed.
     */
    public static final String PARTIAL_ENTRY = "partial entry";

    protected Object matchedValue;

    protected int entryCount;

    protected SlidingWindow entryTokenizer;
    protected TokenProcessor tokenProcessor;

    // builds the keys read from the dictionary file
    protected RunningBuffer keyBuffer = new RunningBuffer(MAX_ENTRY_LENGTH);

    /**
     * Each token window lands here before it is stripped and appended to keyBuffer.
     */
    protected CharBuffer tokenBuffer = CharBuffer.allocate(MAX_TOKEN_LENGTH);

    protected boolean skipSpace;
    protected boolean partialAllowed;
    protected static final int MAX_ENTRY_LENGTH = 2000;
    protected static final int MAX_TOKEN_LENGTH = 200;

    /**
     * Constructs a dictionary with default configurations.
     */
    public AbstractDictionary()
    {
        // With no tokenizer, addEntry stores keys exactly as given and never produces partial
        // entries.
        this(null, false, false);
    }

    /**
     * Constructs a dictionary with the specified partial entry setting.
     */
    public AbstractDictionary(boolean partial)
    {
        // The partial setting only takes effect with a tokenizer, which this constructor leaves
        // null.
        this(null, partial, false);
    }

    /**
     * Constructs a dictionary with specified parser and partial entry
     * settings.
     */
    public AbstractDictionary(SlidingWindow tokenizer, boolean partial, boolean skip)
    {
        entryTokenizer = tokenizer;
	skipSpace = skip;
        partialAllowed = partial;
    }

    /**
     * Specifies the token processor to process the keys in the dictionary.
     */
    public void setTokenProcessor(TokenProcessor tp)
    {
        tokenProcessor = tp;
    }

    /**
     * Provides the matched the value of the last match.
     */
    public Object getMatchedValue()
    {
        return matchedValue;
    }

    /**
     * Returns the longest matched string from the last match result.
     * This is the actual string matched, which may be affected by
     * lower-casing, white-space morphing, tokenization, etc.
     *
     * Use {@link #getMatchedValue} to get the dictionary value
     * for the matched key.
     */
    public abstract String getMatchedKey();

    /**
     * Returns the size of the dictionary
     * (number of keys).
     *
     * @return entry count
     */
    public int size()
    {
	return entryCount;
    }

    /**
     * Loads a dictionary from the specified file.
     * That dicitonary file must contain key and value in each line,
     * separated by a bar '|'. The key string comes first
     * if <code>keyFirst</code> is set.
     *
     * @param dicFile
     *            dictionary file
     */
    public void readFromFile(File dicFile, boolean keyFirst) throws IOException
    {
        System.out.println("Load dictionary from "+dicFile);
        BufferedReader br =
            new BufferedReader(new FileReader(dicFile));
        read(br, keyFirst);
        br.close();
    }

    /**
     * Loads a dictionary from the specified URL.
     * That dicitonary file must contain key and value in each line,
     * separated by a bar '|'. The key string comes first
     * if <code>keyFirst</code> is set.
     *
     * @param dicUrl
     *            URL containing dictionary
     */
    public void readFromUrl(URL dicUrl, boolean keyFirst) throws IOException
    {
        System.out.println("Load dictionary from "+dicUrl);
        InputStream dicStream = dicUrl.openStream();
        BufferedReader br =
            new BufferedReader(new InputStreamReader(dicStream));
        read(br, keyFirst);
        br.close();
    }


    /**
     * Reads lines of the form a|b until the end of the stream. Blank lines are skipped. Every
     * other line needs at least one bar, or reading the second field throws. Fields after the
     * second are ignored. Because split drops trailing empty strings, a line like "key|" has only
     * one field.
     */
    private void read(BufferedReader br, boolean keyFirst) throws IOException
    {
        String buf = br.readLine();
        String[] fields;
        String key, value;
        String preVal = null;
        while (buf != null) {
            if (buf.length() == 0) {
                buf = br.readLine();
                continue;
            }
            fields = buf.split("\\|");
            if (keyFirst) {
                key = fields[0];
                value = fields[1];
            }
            else {
                key = fields[1];
                value = fields[0];
            }

            // Attempt to reuse value strings to save space
            if (!value.equals(preVal)) {
                preVal = value;
            }

            addEntry(key, preVal);
            buf = br.readLine();
        }
    }

    /**
     * Loads a dictionary from the specified file.
     * That dicitonary file must contain key and value in each line,
     * separated by a bar '|'. The key string comes first.
     *
     * @param dicFile
     *            dictionary file
     */
    public void readFromFile(File dicFile) throws IOException
    {
        readFromFile(dicFile, true);
    }

    /**
     * Saves a dictionary to the specified file.
     * A value and key will appear in each line,
     * separated by a bar '|'. The value comes first.
     *
     * @param dicFile
     *            dictionary file
     */
    public void saveToFile(File dicFile) throws IOException
    {
        // The value is written first, so the file reads back with readFromFile(file, false). Each
        // key is looked up with match, so partial entries are left out. The last match state is
        // overwritten.
        PrintWriter pw = new PrintWriter(new FileWriter(dicFile));
        Enumeration keys = keys();
        String aKey;
        while (keys.hasMoreElements()) {
            aKey = (String) keys.nextElement();
            if (match(aKey) == MATCH)
		pw.println(getMatchedValue().toString() + "|" + aKey);
        }
        pw.close();
    }

    /**
     * Adds an entry to the dictionary.
     *
     * @param key
     *            the key set
     * @param val
     *            the value set
     */
    public void addEntry(String key, Object val)
    {
        // With a tokenizer, the key is rebuilt token by token. Each prefix before the last window
        // is stored as PARTIAL_ENTRY only when partial entries are allowed and the prefix is not
        // already present. So existing entries are never downgraded to partial.
        if (entryTokenizer != null) {
            tokenBuffer.clear();
            entryTokenizer.resetWindow(key, tokenBuffer);
            // flip turns the buffer from writing to reading, so strip and put see only the
            // characters just produced.
            tokenBuffer.flip();
            if (tokenProcessor != null) {
                tokenProcessor.strip(tokenBuffer);
            }
            keyBuffer.put(tokenBuffer);

            String pKey;
            while (!entryTokenizer.reachEnd()) {
                pKey = keyBuffer.getString(false);
                if (partialAllowed && match(pKey) == MISMATCH)
                    putEntry(pKey, PARTIAL_ENTRY);
                tokenBuffer.clear();
                entryTokenizer.expandWindow(tokenBuffer, false, skipSpace);
                tokenBuffer.flip();
                if (tokenProcessor != null) {
                    tokenProcessor.strip(tokenBuffer);
                }
                keyBuffer.put(tokenBuffer);
            }
            pKey = keyBuffer.getString(true);
            putEntry(pKey, val);
        }
        else {
            putEntry(key, val);
        }
        // Counts every call, including calls whose key was already present. Partial entries are
        // not counted.
        entryCount++;
    }

    /**
     * Extends the buffer to be large enough to store the sequence.
     * Avoids growing the buffer internally while scanning the text.
     *
     * @param sen the sequence to be contained
     */
    public void ensureBufferCapacity(CharSequence sen)
    {
        keyBuffer.ensureCapacity(sen);
    }

    /**
     * Checks if the dictionary does case-sensitive match.
     * @return <code>true</code> if match is case-sensitive;
     *         <code>false</code> otherwise
     */
    public abstract boolean isCaseSensitive();

    /**
     * Determines the largest match
     * allowed by the dictionary from the
     * <code>word</code> as input.
     * Returns the match type,
     * as well as the matched string and value
     * from the dictionary.
     * The matched string is given by {@link #getMatchedKey}.
     *
     * @param word  the potential entry
     * @return either <code>MATCH</code>, <code>PARTIALMATCH</code>,
     *         or <code>MISMATCH</code>
     */
    public abstract int match(CharSequence word);

    /**
     * Matches an expanded word to the dictionary,
     * given that the partial word or phrase has
     * been associated with a match. The previous
     * match result is thus updated by this call.
     * The matched string is given by {@link #getMatchedKey}.
     *
     * @param word  the new word to expand the current context
     * @return either <code>MATCH</code>, <code>PARTIALMATCH</code>,
     *         or <code>MISMATCH</code>
     */
    public abstract int continueMatch(CharSequence word);

    /**
     * Enters an entry into the dictionary.
     *
     * @param word
     *            the key set
     * @param val
     *            the value set
     */
    public abstract void putEntry(String word, Object val);

    /**
     * Removes an entry from a dictionary.
     *
     * @param word
     *          the key to a dictionary entry
     * @return the value corresponding to the key in the dictionary
     */
    public abstract Object removeEntry(String word);

    /**
     * Returns all the keys in the dictionary.
     *
     * @return a list of keys used in the machine
     */
    public abstract Enumeration keys();

    /**
     * Clears all entries from the dictionary.
     */
    public abstract void clear();
}
