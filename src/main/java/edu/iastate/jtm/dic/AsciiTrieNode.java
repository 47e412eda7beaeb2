/*
 * Trie node with one case-sensitive child slot for each printable ASCII character.
 */
package edu.iastate.jtm.dic;

public class AsciiTrieNode extends AbstractTrieNode
{
    private static final int DEGREE = 95;

    @Override
    protected TrieNode createNodeInstance()
    {
        return new AsciiTrieNode();
    }

    @Override
    public TrieNode[] createChildren()
    {
        return children = new AsciiTrieNode[DEGREE];
    }

    @Override
    public int getDegree()
    {
        return DEGREE;
    }

    @Override
    public int getIndex(char c)
    {
        // Space maps to 0 and '~' to 94. Char 127 gives 95 and becomes -1, and chars below space
        // give a negative index.
        int i = c - 32;
        if (i >= DEGREE)
            i = -1;
        return i;

    }

    @Override
    public boolean isCaseSensitive()
    {
        return true;
    }
}
