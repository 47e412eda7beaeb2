/*
 * Trie node for word and phrase keys with 27 slots. The static table folds 'A'-'Z' and 'a'-'z'
 * onto slots 0-25 and gives the space character the last slot, 26, so multi-word keys branch at
 * spaces.
 */
package edu.iastate.jtm.dic;

import java.util.Arrays;

public class WordTrieNode extends AbstractTrieNode {
    private static final int DEGREE = 27;
    
    private static final int[] index;
    static {
        index = new int[123];
        Arrays.fill(index, -1);
        int c;
        for (c = 'A'; c <= 'Z'; c++)
            index[c] = c - 'A';
        for (c = 'a'; c <= 'z'; c++)
            index[c] = c - 'a';
        index[' '] = DEGREE - 1;
    }
    
    protected TrieNode createNodeInstance() {
        return new WordTrieNode();
    }
    
    public TrieNode[] createChildren() {
        return children = new WordTrieNode[DEGREE];
    }
    
    public int getDegree() {
        return DEGREE;
    }
    
    /**
     * Any other char, such as a digit or hyphen, yields -1.
     */
    public int getIndex(char c) {
        if (c >= 0 && c <= 'z')
            return index[c];
        else
            return -1;
    }
}
