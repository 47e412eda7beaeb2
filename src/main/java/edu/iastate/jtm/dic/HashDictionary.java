package edu.iastate.jtm.dic;

import edu.iastate.jtm.util.RunningBuffer;
import edu.iastate.jtm.util.SlidingWindow;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This dictionary structure is based on the Java Hashtable class.
 * Among the various functions it inherits from <code>AbstractDictionary</code>,
 * the most basic ones are {@link #addEntry} to preload the dictionary,
 * and {@link #match} to look up strings in the dictionary.
 */
public class HashDictionary extends AbstractDictionary
{
    /**
     * Keys are stored lowercased when the dictionary is case-insensitive.
     */
    private Hashtable dictionary;
    private boolean caseSensitive;

    private RunningBuffer lookupBuffer;

    /**
     * Constructs a case-sensitive dictionary using a hash table.
     */
    public HashDictionary()
    {
        // The no-argument form is case-sensitive.
        init(true);
    }

    /**
     * Constructs a dictionary using a hash table structure.
     *
     * @param caseSense
     *            <code>true</code> for case-sensitive matching
     */
    public HashDictionary(boolean caseSense)
    {
        init(caseSense);
    }

    /**
     * Construct a dictonary with tokenization and case-sensitivity.
     *
     * @param tokenizer
     * @param partial
     * @param skipSpace
     * @param caseSense
     */
    public HashDictionary(SlidingWindow tokenizer, boolean partial,
	boolean skipSpace, boolean caseSense)
    {
        super(tokenizer, partial, skipSpace);
        init(caseSense);
    }


    private void init(boolean caseSense)
    {
        dictionary = new Hashtable();
        caseSensitive = caseSense;

        // Holds the text matched so far. match resets it and continueMatch appends to it.
        lookupBuffer = new RunningBuffer(MAX_ENTRY_LENGTH);
    }


    /**
     * Checks if the dictionary does case-sensitive match.
     * @return <code>true</code> if match is case-sensitive;
     *         <code>false</code> otherwise
     */
    @Override
    public boolean isCaseSensitive()
    {
        return caseSensitive;
    }

    /**
     * Enters an entry into the dictionary.
     *
     * @param key
     *            the key set
     * @param val
     *            the value set
     */
    @Override
    public void putEntry(String key, Object val)
    {
        if (caseSensitive)
            dictionary.put(key, val);
        else // store all keys in lowercase
            dictionary.put(key.toLowerCase(), val);
    }

    /**
     * Removes an entry from a dictionary.
     *
     * @param key
     *          the key to a dictionary entry
     * @return the value corresponding to the key in the dictionary
     */
    @Override
    public Object removeEntry(String key)
    {
        Object val = null;
        if (caseSensitive)
            val = dictionary.remove(key);
        else
            val = dictionary.remove(key.toLowerCase());

        // PARTIAL_ENTRY is recognised by reference. A partial key is put back, since the longer
        // entries that start with it are reached through it; this returns null and leaves
        // entryCount unchanged, since partial keys were never counted.
        if (val == PARTIAL_ENTRY)
            dictionary.put(caseSensitive ? key : key.toLowerCase(), val);
        if (val == null || val == PARTIAL_ENTRY)
            return null; // no full key found

        entryCount--;
        return val;
    }

    /**
     * Matches an expanded word to the dictionary,
     * given that the partial word or phrase has
     * been associated with a match. The previous
     * match result is thus updated by this call.
     * @see #getMatchedKey
     *
     * @param word  the new word to expand the current context
     * @return either <code>MATCH</code>, <code>PARTIALMATCH</code>,
     *         or <code>MISMATCH</code>
     */
    @Override
    public int continueMatch(CharSequence word)
    {
        if (word == null || word.length() <= 0) {
	    matchedValue = null;
            lookupBuffer.clear();
	    return MISMATCH;
        }
        // The new word is appended directly to the previous text, with no separator added here.
        if (caseSensitive)
            lookupBuffer.put(word.toString());
        else
            // convert to lowercase to be case-insensitive
            lookupBuffer.put(word.toString().toLowerCase());

        return continueMatch();
    }

    /**
     * Matches the buffer to the dictionary.
     *
     * @return the match result type
     */
    private int continueMatch()
    {
        // Looks up everything accumulated since the last match. On a miss the buffer is cleared,
        // so getMatchedKey then returns empty text and the next continueMatch starts from nothing.
        matchedValue = dictionary.get(lookupBuffer.getString(false));

        if (matchedValue != null) { // improved match exists
            if (matchedValue == PARTIAL_ENTRY)
                return PARTIALMATCH;
            else
                return MATCH;
        }
        lookupBuffer.clear();
        return MISMATCH;
    }

    /**
     * Determines the largest match allowed by the dictionary
     * from the <code>word</code> as input.
     * Returns the match type,
     * as well as the matched string and value
     * from the dictionary.
     * @see #getMatchedKey
     *
     * @param word  the potential entry
     * @return either <code>MATCH</code>, <code>PARTIALMATCH</code>,
     *			      or <code>MISMATCH</code>
     */
    @Override
    public int match(CharSequence word)
    {
	// Starts a fresh lookup. The buffer receives the key only on a hit, so after a miss
	// getMatchedKey is empty. For case-insensitive dictionaries the stored key is the lowercased
	// form.
	lookupBuffer.clear();

        String toMatch = word.toString();
        if (!caseSensitive)
            toMatch = toMatch.toLowerCase();
        matchedValue = dictionary.get(toMatch);

	if (matchedValue != null) { // improved match exists
            lookupBuffer.put(toMatch);
	    if (matchedValue == PARTIAL_ENTRY)
		return PARTIALMATCH;
	    else
		return MATCH;
	}
	return MISMATCH;
    }

    /**
     * Returns the longest matched string from the last match.
     *
     * @return matched string
     */
    @Override
    public String getMatchedKey()
    {
	return lookupBuffer.getString(false);
    }


    /**
     * Clears all entries from the dictionary.
     */
    @Override
    public void clear()
    {
        // Partial entries are cleared too, but the lookup buffer and last match are kept.
        dictionary.clear();
	entryCount = 0;
    }


    /**
     * Returns all the keys in the dictionary.
     *
     * @return a list of keys used in the machine
     */
    @Override
    public Enumeration keys()
    {
        return dictionary.keys();
    }

    /**
     * Tests the dictionary by loading a dictionary file
     * specified by the command-line argument.
     * the first argument is required to be a dicitonary file.
     * the second argument is optional.
     */
    public static void main(String[] args)
    {
        if (args.length < 1) {
            System.out.println("Need 1 argument: <dictionary>");
            return;
        }
        HashDictionary dic = null;
        // The optional second argument selects a case-insensitive dictionary.
        if (args.length > 1)
            dic = new HashDictionary(false);
        else
            dic = new HashDictionary();

        // test memory
        Runtime runtime = Runtime.getRuntime();

        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        long memUsed = totalMemory - freeMemory;
        System.out.println("Total memory before loading dictionary: "
        	+ totalMemory);

        try {
            // The file is read value first, the format that saveToFile writes.
            dic.readFromFile(new File(args[0]), false);
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        totalMemory = runtime.totalMemory();
        freeMemory = runtime.freeMemory();
        // Used heap after loading minus used heap before. No garbage collection is requested, so
        // the figure is approximate.
        long dicUsed = totalMemory - freeMemory;
        System.out.println("Total memory after loading dictionary: "
        	+ totalMemory);
        System.out.println("Memory used by the dictionary: "
        	+ (dicUsed - memUsed));

    }
}
