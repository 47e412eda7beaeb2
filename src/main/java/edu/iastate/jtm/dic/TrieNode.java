package edu.iastate.jtm.dic;

/**
 * Node of a compressed trie holding a key segment. A child sits in the slot given by the index of
 * its segment's first char, and a null value marks a node that is no entry. compareKey on segment
 * "car": "card" gives 3, "car" 0, "cat" -2.
 */
public interface TrieNode {
    /**
     * Gets the index of the given character.
     * 
     * @param c
     *                the character whose index is sought.
     * @return index of the given character.
     */
    public abstract int getIndex(char c);
    
    /**
     * Gets the index of the first character in the given key segment.
     * 
     * @param keySegment
     *                the key segment whose first character's index is sought.
     * @return index of the first character in the given key segment.
     */
    public abstract int getIndex(char[] keySegment);
    
    /**
     * Trie passes its key buffer mid-read, so only the chars from its position onward form the
     * key.
     */
    public abstract int getIndex(CharSequence key);
    
    /**
     * Size of the children array; the shown nodes return -1 for characters without a slot.
     */
    public abstract int getDegree();
    
    public abstract Object getValue();
    
    /**
     * Sets the value of this node. If this node is not the final node of the
     * key, then the value should be null.
     * 
     * @param value
     */
    public abstract void setValue(Object value);
    
    public abstract char[] getKey();
    
    public abstract String getKeyString();
    
    /**
     * Sets the key segment of this node.
     * 
     * @param key
     *                the key segment.
     */
    public abstract void setKey(char[] key);
    
    /**
     * Null until createChildren runs; Trie checks for that before indexing.
     */
    public abstract TrieNode[] getChildren();
    
    public abstract TrieNode getParent();
    
    public abstract void setParent(TrieNode parent);
    
    /**
     * The shown nodes allocate a fresh array each time, dropping any existing children.
     */
    public abstract TrieNode[] createChildren();
    
    public abstract TrieNode createChild(int index);
    
    public abstract void removeChild(int index);
    
    public abstract void removeChildren();
    
    /**
     * Compares the segment of the given key to this node's key segment. If
     * exact matching, 0 is returned. If this node should be split into an
     * intermediate node, the negated length of the matching prefix is
     * returned. If the given key fully matches this node's key segment and has
     * characters left, the length of this node's key segment is returned.
     * 
     * @param key
     *                the key whose segment is to be compared.
     * @return An integer indicating the matching length and its nature.
     */
    public abstract int compareKey(CharSequence key);
    
    public abstract String supportedCharacters();
    
    public abstract void printIndexMapping();
    
    public abstract boolean isCaseSensitive();
}
