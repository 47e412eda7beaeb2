/*
 * Trie node with 26 slots for lower-case 'a'-'z' only, computing each slot as the char's offset
 * from 'a' instead of using a table, and reporting itself case-sensitive.
 */
package edu.iastate.jtm.dic;

public class LowerTrieNode extends AbstractTrieNode {
    private static final int DEGREE = 26;
    
    protected TrieNode createNodeInstance() {
        return new LowerTrieNode();
    }
    
    public TrieNode[] createChildren() {
        return children = new LowerTrieNode[DEGREE];
    }
    
    public int getDegree() {
        return DEGREE;
    }
    
    public int getIndex(char c) {
        // Upper-case letters give negative offsets, e.g. 'A' - 'a' = -32, so they return -1.
        int i = c - 'a';
        if (i < 0 || i >= DEGREE)
            return -1;
        else
            return i;
    }
    
    public boolean isCaseSensitive() {
        return true;
    }
}
