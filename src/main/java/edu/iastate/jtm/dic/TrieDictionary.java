package edu.iastate.jtm.dic;

import edu.iastate.jtm.util.SlidingWindow;

import java.util.Enumeration;

public class TrieDictionary extends AbstractDictionary {
    private Trie dictionary;
    /**
     * Node of the last successful match; continueMatch resumes from it, and a failed match resets
     * it to null.
     */
    private TrieNode preMatchedNode;
    
    /**
     * Constructs a trie dictionary without a tokenizer and the label for partial
     * entries.
     * 
     * @param trie
     *                the underlying trie.
     */
    public TrieDictionary(Trie trie) {
        dictionary = trie;
    }
    
    /**
     * Constructs a trie dictionary with the flag indicating whether to label
     * partial entries.
     * 
     * @param trie
     *                the underlying trie.
     * @param partial
     *                whether to label partial entries.
     */
    public TrieDictionary(Trie trie, boolean partial) {
        super(partial);
        dictionary = trie;
    }
    
    /**
     * Constructs a trie dictionary with a tokenizer and the flag indicating
     * whether to label partial entries.
     * 
     * @param trie
     *                the underlying trie.
     * @param tokenizer
     *                the adapted tokenizer.
     * @param partial
     *                whether to label partial entries.
     */
    public TrieDictionary(Trie trie, SlidingWindow tokenizer,
            boolean partial, boolean skipSpace) {
        super(tokenizer, partial, skipSpace);
        dictionary = trie;
    }
    
    /**
     * Treats word as the continuation of the previous match: after "new" matched, " york" can
     * reach "new york". Without a previous match it starts at root.
     */
    public int continueMatch(
            CharSequence word) {
        if (preMatchedNode != null)
            return matchFromNode(word, preMatchedNode);
        else
            return match(word);
    }
    
    public int match(CharSequence word) {
        return matchFromNode(word, dictionary.getRoot());
    }
    
    /**
     * Returns MISMATCH for no entry, PARTIALMATCH for a partial-entry marker, MATCH for a full
     * entry, and keeps the value in matchedValue.
     */
    private int matchFromNode(CharSequence word, TrieNode start) {
        preMatchedNode = dictionary.incrementalGet(word, start);
        if (preMatchedNode == null) {
            matchedValue = null;
            return MISMATCH;
        }
        matchedValue = preMatchedNode.getValue();
        // Identity test: only values stored as PARTIAL_ENTRY or an interned equal string count as
        // partial; other equal strings count as full entries.
        if (matchedValue == PARTIAL_ENTRY)
            return PARTIALMATCH;
        else
            return MATCH;
    }
    
    public void putEntry(String key, Object val) {
        dictionary.put(key, val);
    }
    
    public Object removeEntry(String key) {
        Object val = dictionary.remove(key);
        // Same identity test. Removing a partial marker still clears it in the trie, but the count
        // drops only for full entries.
        if (val != null && val != PARTIAL_ENTRY) {
            entryCount--;
            return val;
        } else
            return null; // non-existing entry or partial entry
    }
    
    /**
     * Clears the underlying trie.
     */
    public void clear() {
        dictionary.clear();
        entryCount = 0;
    }
    
    public boolean isCaseSensitive() {
        return dictionary.isCaseSensitive();
    }
    
    public Enumeration keys() {
        return dictionary.keys();
    }
    
    /**
     * Full key from root, not just the last word passed to continueMatch.
     */
    public String getMatchedKey() {
        if (preMatchedNode != null)
            return dictionary.getCompleteKey(preMatchedNode);
        else
            return null;
    }
    
    public TrieNode getPreMatchedNode() {
        return preMatchedNode;
    }
    
    public void setPreMatchedNode(TrieNode node) {
        preMatchedNode = node;
    }
}
