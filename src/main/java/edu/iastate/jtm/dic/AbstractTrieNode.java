package edu.iastate.jtm.dic;

/**
 * This abstract class implements basic functions of the nodes in a trie.
 * Specific trie node classes can be implemented through this abstract class.
 *
 * An extension of this abstract class needs only to implement these functions:
 *   <li>createNodeInstance(): create a new instance of the node,
 *   which enables appropriate inheritance control
 *   <li>createChildren():     define the set of child nodes the node has
 *   <li>getIndex():           define the external mapping of the character set
 *   to integer indices, so that the child nodes can be stored according to the
 *   character key.
 *   <li>getDegree():          the number of children a node can have
 */
public abstract class AbstractTrieNode implements TrieNode
{
    private char key[];

    private Object value;

    /**
     * This is null until createChildren runs. createChild fills the slot at the given index.
     */
    protected TrieNode[] children;
    protected TrieNode parent;

    /**
     * Compares the sequence to the key of this node.
     * Returns 0 if both are equal, the negated position of the
     * first differing character, the common length if the
     * sequence is longer than the key, or the negated common
     * length if the key is longer.
     */
    @Override
    public int compareKey(CharSequence str)
    {
        // determine the common and different parts of the two strings;
        // the shorter string is included in the common part
        int kLen = this.key.length;
        int sLen = str.length();
        int minLen = Math.min(kLen, sLen);
        // Characters are compared through getIndex, so characters sharing an index count as equal.
        // With key "abc": "abc" gives 0, "abd" gives -2, "abcde" gives 3, and "ab" gives -2.
        for (int i = 0; i < minLen; i++) {
            if (getIndex(this.key[i]) != getIndex(str.charAt(i)))
                return -i;
        }
        if (kLen == sLen) {
            return 0;
        }
        return sLen > kLen ? minLen : -minLen;
    }

    /**
     * Creates a child with the key index.
     */
    @Override
    public TrieNode createChild(int id)
    {
        // createChildren must have been called first, and id must lie within 0 to getDegree()-1.
        TrieNode child = createNodeInstance();
        child.setParent(this);
        children[id] = child;
        return child;
    }

    /**
     * Creates an instance of the instant node.
     */
    protected abstract TrieNode createNodeInstance();

    /**
     * Creates the array of children nodes.
     */
    @Override
    abstract public TrieNode[] createChildren();

    @Override
    public TrieNode[] getChildren()
    {
        return children;
    }

    @Override
    public TrieNode getParent()
    {
        return parent;
    }

    @Override
    public void setParent(TrieNode parent)
    {
        this.parent = parent;
    }

    /**
     * Returns the number of different indices returned
     * by getIndex(). It is also the number of children
     * this node can have.
     */
    @Override
    public abstract int getDegree();

    /**
     * Returns the mapping of c to internal index.
     */
    public abstract int getIndex(char c);

    /**
     * Returns the key appropriate for getIndex() to generate
     * the mapping.
     */
    public int getIndex(char[] key)
    {
        // Only the first character decides the index.
        return getIndex(key[0]);
    }

    @Override
    public int getIndex(CharSequence key)
    {
        return getIndex(key.charAt(0));
    }

    @Override
    public char[] getKey()
    {
        return key;
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    @Override
    public void setKey(char[] k)
    {
        key = k;
    }

    @Override
    public void setValue(Object obj)
    {
        value = obj;
    }

    /**
     * Lists the printable characters supported by this node.
     * @return all characters supported as a string
     */
    public String supportedCharacters()
    {
        StringBuffer sb = new StringBuffer();
        // Walks printable ASCII from space (32) to tilde (126), keeping characters whose index is
        // non-negative.
        for (char c = 32; c <= 126; c++) {
            if (getIndex(c) >= 0)
                sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Prints all the character and index mapping to the standard output.
    */
    public void printIndexMapping()
    {
        for (char c = 32; c <= 126; c++)
            System.out.println(c + " --> " + getIndex(c));
    }

    /**
     * Removes a child at a particular index by dereferencing it.
     */
    public void removeChild(int index)
    {
        // Does nothing when no children array exists.
        if (children != null)
            children[index] = null;
    }

    /**
     * Dereferences children to release memory for the parent.
     */
    public void removeChildren()
    {
        children = null;
    }

    @Override
    public String getKeyString()
    {
        return new String(key);
    }

    @Override
    public boolean isCaseSensitive()
    {
        // The default is case-insensitive. AsciiTrieNode overrides this to return true.
        return false;
    }

}
