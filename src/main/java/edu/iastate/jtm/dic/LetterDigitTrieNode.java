/*
 * Trie node whose children are indexed by the 36 ASCII digits and letters. The static table maps
 * '0'-'9' to slots 0-9 and both 'A'-'Z' and 'a'-'z' to slots 10-35, so upper and lower case share
 * a slot. createChildren and createNodeInstance keep every descendant the same node type.
 */
package edu.iastate.jtm.dic;

import java.util.Arrays;

public class LetterDigitTrieNode extends AbstractTrieNode {
    private static final int DEGREE = 36;
    
    private static final int[] index;
    static {
        // The table is sized 'z' + 1 so any char up to 'z' is a direct lookup, and unfilled
        // entries stay -1.
        index = new int[123];
        Arrays.fill(index, -1);
        int c;
        for (c = '0'; c <= '9'; c++)
            index[c] = c - '0';
        for (c = 'A'; c <= 'Z'; c++)
            index[c] = c - 'A' + 10;
        for (c = 'a'; c <= 'z'; c++)
            index[c] = c - 'a' + 10;
    }
    
    protected TrieNode createNodeInstance() {
        return new LetterDigitTrieNode();
    }
    
    public TrieNode[] createChildren() {
        return children = new LetterDigitTrieNode[DEGREE];
    }
    
    public int getDegree() {
        return DEGREE;
    }
    
    public int getIndex(char c) {
        if (c >= 0 && c <= 'z')
            return index[c];
        else
            return -1;
    }
}
