/*
 * Trie node with one child slot per decimal digit.
 */
package edu.iastate.jtm.dic;

public class DigitTrieNode extends AbstractTrieNode
{
    private static final int DEGREE = 10;

    @Override
    protected TrieNode createNodeInstance()
    {
        return new DigitTrieNode();
    }

    @Override
    public TrieNode[] createChildren()
    {
        return children = new DigitTrieNode[DEGREE];
    }

    @Override
    public int getDegree()
    {
        return DEGREE;
    }

    @Override
    public int getIndex(char c)
    {
        // '0' to '9' map to 0 to 9. Chars above '9' give -1, and chars below '0' give a negative
        // difference, e.g. ' ' gives -16.
        int i = c - '0';
        if (i >= DEGREE)
            return -1;
        return i;
    }
}
