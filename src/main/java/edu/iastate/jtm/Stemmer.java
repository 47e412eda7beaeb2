package edu.iastate.jtm;

import java.util.regex.Pattern;

/**
 * Stemmer interface.
 */
public interface Stemmer {

    /**
     * Interface fields are implicitly public static final, so these patterns and case codes are
     * shared constants.
     */
    String delimiters = " .,-\";()!"; //default delimiters for sentence stringtokenizer

    Pattern noCapPattern = Pattern.compile("[a-z]+");
    /**
     * The capital is optional, so an all-lowercase word such as "protein" also matches.
     */
    Pattern firstCapPattern = Pattern.compile("[A-Z]?[a-z]+"); //0 or 1 upper char and 1 or more lower char
    Pattern allCapPattern = Pattern.compile("[A-Z]+");
    Pattern anyWordPattern = Pattern.compile("[A-Za-z]+");

    //case of words
    int NOCAP = 0;
    int FIRSTCAP = 1;
    int ALLCAP = 2;
    int ANYWORD = 3; //any word (alphabetic only)

    /**
     * Stem a word with the given case mode (NOCAP, FIRSTCAP, ALLCAP or ANYWORD).
     */
    public abstract String stemWord(String word, int ret);

    /**
     * Overloaded stemWord method.
     */
    public abstract String stemWord(String word);

    /**
     * Method to stem a sentence.
     */
    public abstract String stemSentence(String sen);

}
