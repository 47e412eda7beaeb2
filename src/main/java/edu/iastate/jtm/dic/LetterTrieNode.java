/*
 * Trie node with 26 child slots, one per letter, where the static table folds 'A'-'Z' and 'a'-'z'
 * onto the same slots 0-25. createChildren and createNodeInstance keep all descendants the same
 * node type.
 */
package edu.iastate.jtm.dic;

import java.util.Arrays;

public class LetterTrieNode extends AbstractTrieNode {
    private static final int DEGREE = 26;
    
    private static final int[] index;
    static {
        index = new int[123];
        Arrays.fill(index, -1);
        int c;
        for (c = 'A'; c <= 'Z'; c++)
            index[c] = c - 'A';
        for (c = 'a'; c <= 'z'; c++)
            index[c] = c - 'a';
    }
    
    protected TrieNode createNodeInstance() {
        return new LetterTrieNode();
    }
    
    public TrieNode[] createChildren() {
        return children = new LetterTrieNode[DEGREE];
    }
    
    public int getDegree() {
        return DEGREE;
    }
    
    /**
     * Digits, punctuation and any char past 'z' give -1; '7', for example, is inside the table but
     * was never filled.
     */
    public int getIndex(char c) {
        if (c >= 0 && c <= 'z')
            return index[c];
        else
            return -1;
    }
}
