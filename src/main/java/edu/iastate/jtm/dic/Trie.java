/*
 * Compressed trie mapping character keys to object values, where each node holds a key segment and
 * a child array whose slots come from the node type's character index. put walks down by comparing
 * segments and splits a node when only a prefix matches. incrementalGet, get, remove and splitKey
 * walk the same way. put, incrementalGet and the key enumerator all use one shared key buffer, so
 * each call overwrites what the previous one left there.
 */
package edu.iastate.jtm.dic;

import java.io.PrintStream;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public class Trie {
    /**
     * Capacity of the shared key buffer; a longer key makes CharBuffer.put throw
     * BufferOverflowException.
     */
    private static final int MAX_KEY_LENGTH = 500;
    
    private TrieNode root;
    private int entryCount;
    private CharBuffer keyBuffer;
    
    public Trie(TrieNode rootNode) {
        keyBuffer = CharBuffer.allocate(MAX_KEY_LENGTH);
        root = rootNode;
    }
    
    public TrieNode getRoot() {
        return root;
    }
    
    public void put(String key, Object val) {
        put(key, val, true);
    }
    
    /**
     * Reads the next length chars and advances the buffer position, so later steps see only the
     * rest of the key.
     */
    private char[] extractKey(int length) {
        char[] key = new char[length];
        keyBuffer.get(key);
        return key;
    }
    
    /**
     * Returns the suffix after the first matchedLength chars, e.g. "cart" with 3 gives "t".
     */
    private char[] stripMatchedKey(char[] oldKey, int matchedLength) {
        int newLength = oldKey.length - matchedLength;
        char[] newKey = new char[newLength];
        for (int i = 0; i < newLength; i++)
            newKey[i] = oldKey[matchedLength + i];
        return newKey;
    }
    
    /**
     * Leaves the key between position 0 and limit key.length(); a null key leaves the buffer
     * empty, so no walk loop runs.
     */
    private void prepareKeyBuffer(CharSequence key) {
        keyBuffer.clear();
        if (key != null)
            if (key instanceof CharBuffer)
                keyBuffer.put((CharBuffer) key);
            else if (key instanceof String)
                keyBuffer.put((String) key);
            else
                keyBuffer.put(key.toString());
        keyBuffer.flip();
    }
    
    /**
     * Puts a key-(Object)value entry to the trie.
     * 
     * @param key
     *                the key entry.
     * @param val
     *                the associated value - an Object.
     * @param replace
     *                whether to replace existing entries.
     */
    public void put(CharSequence key, Object val, boolean replace) {
        // Null values are refused because a null value is what marks a node as a mere branch
        // point.
        if (key == null || val == null || key.length() == 0)
            return;
        TrieNode currentNode = root;
        prepareKeyBuffer(key);
        while (keyBuffer.remaining() > 0) {
            int index = currentNode.getIndex(keyBuffer);
            TrieNode[] children = currentNode.getChildren();
            if (children == null)
                children = currentNode.createChildren();
            TrieNode child = children[index];
            if (child == null)
                child = currentNode.createChild(index);
            // A freshly created child has no segment yet, so the whole remaining key becomes one
            // leaf.
            if (child.getKey() == null) { // add a new branch
                child.setKey(extractKey(keyBuffer.remaining()));
                child.setValue(val);
                entryCount++;
                return;
            }
            int comp = child.compareKey(keyBuffer);
            if (comp == 0) { // exact match
                // set the child's value
                if (child.getValue() == null) {
                    child.setValue(val);
                    entryCount++;
                } else if (replace)
                    child.setValue(val);
                return;
            }
            // The child's whole segment matched and chars remain, so descend past it: segment
            // "car" with key "cart" gives comp 3 and leaves "t".
            if (comp > 0) { // moving down
                currentNode = child;
                keyBuffer.position(keyBuffer.position() + comp);
                continue;
            }
            // insert an internal node and move down
            char[] matchedKey = extractKey(-comp);
            TrieNode newChild = currentNode.createChild(index);
            newChild.setKey(matchedKey);
            TrieNode[] grandChildren = newChild.createChildren();
            // set the child's key segment
            char[] unmatchedOldKey = stripMatchedKey(child.getKey(), -comp);
            child.setKey(unmatchedOldKey);
            child.setParent(newChild);
            grandChildren[child.getIndex(unmatchedOldKey)] = child;
            // If the new key ended at the split, as when adding "car" under "cart", the internal
            // node takes the value and the empty buffer ends the loop.
            if (keyBuffer.remaining() == 0) {
                newChild.setValue(val);
                entryCount++;
                continue;
            }
            // add a new branch
            char[] unmatchedNewKey = extractKey(keyBuffer.remaining());
            TrieNode grandChild2 = newChild.createChild(child.getIndex(unmatchedNewKey));
            grandChild2.setKey(unmatchedNewKey);
            grandChild2.setValue(val); // set the child's value
            entryCount++;
        }
    }
    
    /**
     * Removes the key from the trie if it is present. The value associated with
     * the key that was removed is returned.  A <tt>null</tt> is returned if
     * the key was not present.
     * 
     * @param key
     * @return the removed value.
     */
    public Object remove(CharSequence key) {
        // incrementalGet returns only nodes holding a value, so an absent key or a branch point
        // yields null and leaves the count unchanged.
        TrieNode found = incrementalGet(key, root);
        if (found != null) {
            Object value = found.getValue();
            // only the value is cleared; the node itself stays in the trie
            found.setValue(null);
            entryCount--;
            return value;
        }
        return null;
    }
    
    public void clear() {
        root.removeChildren();
        entryCount = 0;
    }
    
    /**
     * Walks key down from startNode, which may be an earlier match being extended. A node is
     * returned only when the key ends exactly at its segment's end and it holds a value; a missing
     * child, a prefix-only match, a valueless node or an empty key all give null.
     */
    public TrieNode incrementalGet(CharSequence key, TrieNode startNode) {
        if (key == null)
            return null;
        TrieNode currentNode = startNode;
        prepareKeyBuffer(key);
        while (keyBuffer.remaining() > 0) {
            int index = currentNode.getIndex(keyBuffer);
            TrieNode[] children = currentNode.getChildren();
            if (children == null)
                break;
            TrieNode child = children[index];
            if (child == null)
                break;
            int comp = child.compareKey(keyBuffer);
            if (comp == 0) { // exact match
                if (child.getValue() == null)
                    break;
                else
                    return child;
            }
            if (comp > 0) {
                currentNode = child;
                keyBuffer.position(keyBuffer.position() + comp);
            } else
                break;
        }
        // failed to match
        return null;
    }
    
    /**
     * Prepends segments from leaf up its parents, stopping before root: "t" under "car" gives
     * "cart". leaf must lie below root.
     */
    public String getCompleteKey(TrieNode leaf) {
        StringBuffer buffer = new StringBuffer();
        do {
            buffer.insert(0, leaf.getKey());
        } while ((leaf = leaf.getParent()) != root);
        return buffer.toString();
    }
    
    /**
     * Gets the value associated with the given key.
     * 
     * @param key
     *                the key.
     * @return the associated value.
     */
    public Object get(String key) {
        TrieNode found = incrementalGet(key, root);
        if (found == null)
            return null;
        return found.getValue();
    }
    
    /**
     * Depth-first search for a way to cut key into consecutive entries. Each agenda item is a
     * stack of visited nodes with the remaining key on top, and a pushed root marks a token
     * boundary. Returns the tokens, or null when no complete split exists.
     */
    public String[] splitKey(String key, boolean greedy) {
        if (key == null || key.length() == 0)
            return null;
        Stack path = new Stack();
        path.push(root);
        path.push(key);
        Stack agenda = new Stack();
        agenda.push(path);
        Stack completePath = null;
        while (!agenda.empty()) {
            path = (Stack) agenda.pop();
            key = (String) path.pop();
            TrieNode currentNode = (TrieNode) path.peek();
            int index = currentNode.getIndex(key.charAt(0));
            TrieNode[] children = currentNode.getChildren();
            if (children == null)
                continue;
            TrieNode child = children[index];
            if (child == null)
                continue;
            int comp = child.compareKey(key);
            // The key ends on an entry, so the final root marker closes the last token and the
            // first complete split wins.
            if (comp == 0) { // exact match
                if (child.getValue() != null) {
                    completePath = path;
                    completePath.push(child);
                    completePath.push(root);
                    break;
                }
            } else if (comp > 0) {
                path.push(child);
                Stack altPath = null; // an alternative path
                // An entry reached mid-key forks a path that ends a token here and restarts from
                // root.
                if (child.getValue() != null) {
                    altPath = (Stack) path.clone();
                    altPath.push(root);
                }
                key = key.substring(comp);
                path.push(key);
                if (altPath != null)
                    altPath.push(key);
                // The agenda is LIFO, so greedy pops the longer token first. With entries "a",
                // "ab" and "bc", greedy split of "abc" tries "ab", finds no "c", then returns "a",
                // "bc".
                if (greedy) {
                    if (altPath != null)
                        agenda.push(altPath);
                    agenda.push(path);
                } else {
                    agenda.push(path);
                    if (altPath != null)
                        agenda.push(altPath);
                }
            }
        }
        if (completePath != null) {
            TrieNode[] nodes = new TrieNode[completePath.size()];
            completePath.toArray(nodes);
            List tokens = new ArrayList();
            StringBuffer buf = new StringBuffer();
            int n = nodes.length;
            // Joins segments between root markers into tokens; the leading root flushes an empty
            // buffer, which is skipped.
            for (int i = 0; i < n; i++) {
                if (nodes[i] != root)
                    buf.append(nodes[i].getKey());
                else {
                    if (buf.length() > 0)
                        tokens.add(buf.toString());
                    buf = new StringBuffer();
                }
            }
            String[] splited = new String[tokens.size()];
            return (String[]) tokens.toArray(splited);
        }
        return null;
    }
    
    public String[] splitKey(String key) {
        return splitKey(key, true);
    }
    
    public String supportedCharacters() {
        return root.supportedCharacters();
    }
    
    public boolean isCaseSensitive() {
        return root.isCaseSensitive();
    }
    
    /**
     * Returns the number of entries in this trie.
     * 
     * @return the number of entries in this trie.
     */
    public int size() {
        return entryCount;
    }
    
    /**
     * Returns an enumeration of the keys in this trie. Use the Enumeration
     * methods on the returned object to fetch the elements sequentially.
     * 
     * @return an enumeration of the keys in this trie.
     * @see java.util.Enumeration
     */
    public Enumeration keys() {
        return new Enumerator();
    }
    
    public void print(PrintStream ps, boolean printValue) {
        for (Enumeration keys = keys(); keys.hasMoreElements();) {
            String aKey = (String) keys.nextElement();
            ps.print(aKey);
            if (printValue) {
                ps.print("|" + get(aKey).toString());
            }
            ps.println();
        }
    }
    
    /**
     * Depth-first walk keeping the root-to-node path in nodePath. hasMoreElements advances to the
     * next valued node and nextElement joins that path's segments, so hasMoreElements must be
     * called exactly once before each nextElement. An entry comes before its extensions, e.g. "a",
     * "ab", "bc".
     */
    private class Enumerator implements Enumeration {
        private LinkedList nodePath = new LinkedList();
        private int[] idPath = new int[MAX_KEY_LENGTH];
        
        public Enumerator() {
            nodePath.add(root);
        }
        
        public boolean hasMoreElements() {
            TrieNode currentNode = (TrieNode) nodePath.getLast();
            int nextIndex = 0;
            while (true) {
                TrieNode[] children = currentNode.getChildren();
                if (children != null) {
                    boolean goUp = true;
                    // Starting at nextIndex skips siblings already visited; the first child found
                    // is entered and becomes the current element if it holds a value.
                    for (int i = nextIndex, n = currentNode.getDegree(); i < n; i++) {
                        TrieNode child = children[i];
                        if (child != null) {
                            nodePath.addLast(child);
                            nextIndex = 0;
                            if (child.getValue() != null)
                                return true;
                            currentNode = child;
                            goUp = false;
                            break;
                        }
                    }
                    if (!goUp)
                        continue;
                }
                // no further child here: go back up and resume at the next sibling
                currentNode = (TrieNode) nodePath.removeLast();
                char[] currentKey = currentNode.getKey();
                if (nodePath.isEmpty())
                    return false;
                TrieNode parentNode = (TrieNode) nodePath.getLast();
                nextIndex = parentNode.getIndex(currentKey) + 1;
                currentNode = parentNode;
            }
        }
        
        public Object nextElement() {
            keyBuffer.clear();
            int n = nodePath.size();
            for (int i = 1; i < n; i++) {
                TrieNode node = (TrieNode) nodePath.get(i);
                keyBuffer.put(node.getKey());
            }
            keyBuffer.flip();
            // After flip, toString returns the whole rebuilt key.
            return keyBuffer.toString();
        }
    }
}
