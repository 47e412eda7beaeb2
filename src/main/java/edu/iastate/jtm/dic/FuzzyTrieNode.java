/*
 * Trie node that folds characters into 44 classes so keys match loosely: letters ignore case, and
 * all bracket kinds share one class for opening and one for closing. A static block fills the
 * class table once, and getIndex reads it.
 */
package edu.iastate.jtm.dic;

public class FuzzyTrieNode extends AbstractTrieNode {

    private static final int DEGREE = 44;

    /**
     * Sized so '}' is the highest entry. Unlisted characters keep the default 0, the same class as
     * space; '.' and ';', for example, both give 0.
     */
    private static final int[] index = new int['}' + 1];
    static {
        index[' '] = 0;
        index['\''] = 1;
        // Opening brackets share class 2 and closing brackets class 3, so compareKey treats "[a]"
        // and "(a)" as equal.
        index['('] = 2;
        index['<'] = 2;
        index['['] = 2;
        index['{'] = 2;
        index[')'] = 3;
        index['>'] = 3;
        index[']'] = 3;
        index['}'] = 3;
        index['+'] = 4;
        index[','] = 5;
        index['-'] = 6;
        index['/'] = 7;
        // Digits take classes 8 to 17.
        index['0'] = 8;
        index['1'] = 9;
        index['2'] = 10;
        index['3'] = 11;
        index['4'] = 12;
        index['5'] = 13;
        index['6'] = 14;
        index['7'] = 15;
        index['8'] = 16;
        index['9'] = 17;
        // Upper and lower case letters share classes 18 to 43. For example, 'A' and 'a' both give
        // 18.
        index['A'] = 18;
        index['B'] = 19;
        index['C'] = 20;
        index['D'] = 21;
        index['E'] = 22;
        index['F'] = 23;
        index['G'] = 24;
        index['H'] = 25;
        index['I'] = 26;
        index['J'] = 27;
        index['K'] = 28;
        index['L'] = 29;
        index['M'] = 30;
        index['N'] = 31;
        index['O'] = 32;
        index['P'] = 33;
        index['Q'] = 34;
        index['R'] = 35;
        index['S'] = 36;
        index['T'] = 37;
        index['U'] = 38;
        index['V'] = 39;
        index['W'] = 40;
        index['X'] = 41;
        index['Y'] = 42;
        index['Z'] = 43;
        index['a'] = 18;
        index['b'] = 19;
        index['c'] = 20;
        index['d'] = 21;
        index['e'] = 22;
        index['f'] = 23;
        index['g'] = 24;
        index['h'] = 25;
        index['i'] = 26;
        index['j'] = 27;
        index['k'] = 28;
        index['l'] = 29;
        index['m'] = 30;
        index['n'] = 31;
        index['o'] = 32;
        index['p'] = 33;
        index['q'] = 34;
        index['r'] = 35;
        index['s'] = 36;
        index['t'] = 37;
        index['u'] = 38;
        index['v'] = 39;
        index['w'] = 40;
        index['x'] = 41;
        index['y'] = 42;
        index['z'] = 43;
    }

    @Override
    protected TrieNode createNodeInstance()
    {
        return new FuzzyTrieNode();
    }

    @Override
    public TrieNode[] createChildren()
    {
        return children = new FuzzyTrieNode[DEGREE];
    }

    @Override
    public int getIndex(char c)
    {
        // Control characters and anything past '}' also fold to 0, which keeps the table lookup
        // within bounds.
        if (c < 32 || c > '}')
            return 0;
        return index[c];
    }

    @Override
    public int getDegree()
    {
        return DEGREE;
    }

}
