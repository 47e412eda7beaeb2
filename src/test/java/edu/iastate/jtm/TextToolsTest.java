/*
 * Checks the text utilities one at a time with small inputs: tokenizing, sentence bounds, singular
 * forms read from a dictionary file, dictionary and trie lookups with whole, partial and split
 * keys, and finding the long form of an abbreviation. Each test builds its own objects and takes
 * its files from the temporary folder rule, so the tests share no state.
 */
package edu.iastate.jtm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import edu.iastate.jtm.dic.AbstractDictionary;
import edu.iastate.jtm.dic.AsciiTrieNode;
import edu.iastate.jtm.dic.HashDictionary;
import edu.iastate.jtm.dic.LowerTrieNode;
import edu.iastate.jtm.dic.Trie;
import edu.iastate.jtm.dic.TrieDictionary;
import edu.iastate.jtm.util.SlidingWindow;

/** C8 and L5: tokenizer, sentence splitter, plurals, dictionaries, tries and abbreviations. */
public class TextToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void tokenizerSplitsAtSpacesDelimitersGreekNamesAndDigits() {
		// Tokens split where letters meet digits ('IL2R' gives 'IL', '2', 'R'), where a Greek
		// letter name meets the next word ('alphaKinase'), and at '-' and '/'; case is kept here.
		assertArrayEquals(new String[] { "IL", "2", "R", "alpha", "kinase", "binds", "IL", "2", "3" },
				TokenAnalyzer.tokenize("IL2R alphaKinase binds IL-2/3"));
		String out = StandIns.stdoutUnchecked(() -> TokenAnalyzer.main(new String[] { "Beta2 receptors" }));
		// main prints one lower-cased token per line, so 'Beta2' comes out as 'beta' and '2'.
		assertEquals("beta\n2\nreceptors\n", out);
	}

	@Test
	public void sentenceParserSplitsAParagraph() {
		SentenceParser sp = new SentenceParser();
		String text = "Cells grew in 2.5 mM NaCl. Was it real? Yes";
		// The dot inside '2.5' ends no sentence and the final 'Yes' counts without a closing mark,
		// giving 3; start and end are character offsets of the sentence at that index.
		assertEquals(3, sp.parse(text));
		assertEquals("Was it real?", text.substring(sp.start(1), sp.end(1)));
	}

	@Test
	public void pluralDetectorUsesItsDictionaryAndAbbreviationRule() throws Exception {
		File singles = tmp.newFile("singles.txt");
		Files.write(singles.toPath(), "cells|cell\nkinases|kinase\n".getBytes());
		PluralDetector pd = new PluralDetector(singles);
		// Lookup ignores case, a leading space is kept, a word missing from the file comes back as
		// given, an upper-case token loses its final 's', and a phrase of several words is left
		// unchanged.
		assertEquals("cell", pd.singlize("Cells"));
		assertEquals(" kinase", pd.singlize(" kinases"));
		assertEquals(" cytokines", pd.singlize(" cytokines"));
		assertEquals("EBV-LMP", pd.singlize("EBV-LMPs"));
		assertEquals("red blood cells", pd.singlize("red blood cells"));
	}

	@Test
	public void dictionariesMatchWholeAndPartialKeys() throws Exception {
		File file = tmp.newFile("d.dic");
		Files.write(file.toPath(), "PROTEIN|estrogen receptor\nHORMONE|estrogen\n".getBytes());
		HashDictionary hash = new HashDictionary(true);
		// Read this way, each line's text after '|' is the key and the text before it the value,
		// so 'estrogen receptor' gives PROTEIN, while 'receptor', only a tail of that entry, gives
		// MISMATCH.
		hash.readFromFile(file, false);
		assertEquals(AbstractDictionary.MATCH, hash.match("estrogen receptor"));
		assertEquals("PROTEIN", hash.getMatchedValue());
		assertEquals(AbstractDictionary.MISMATCH, hash.match("receptor"));

		Trie trie = new Trie(new LowerTrieNode());
		trie.put("in", "IN");
		trie.put("to", "TO");
		trie.put("into", "INTO");
		assertEquals("INTO", trie.get("into"));
		// With true the whole stored key 'into' comes back; with false it splits into the stored
		// parts 'in' and 'to'; a key that cannot be split into stored parts gives null.
		assertArrayEquals(new String[] { "into" }, trie.splitKey("into", true));
		assertArrayEquals(new String[] { "in", "to" }, trie.splitKey("into", false));
		assertNull(trie.splitKey("inx"));

		TrieDictionary dic = new TrieDictionary(new Trie(new AsciiTrieNode()), new SlidingWindow(true), true, false);
		dic.addEntry("protein kinase", "K");
		// A leading part of an entry gives PARTIALMATCH, the full entry gives MATCH and records
		// its key, and a trailing word alone gives MISMATCH.
		assertEquals(AbstractDictionary.PARTIALMATCH, dic.match("protein"));
		assertEquals(AbstractDictionary.MATCH, dic.match("protein kinase"));
		assertEquals("protein kinase", dic.getMatchedKey());
		assertEquals(AbstractDictionary.MISMATCH, dic.match("kinase"));
	}

	@Test
	public void abbreviationCheckerFindsLongForms() {
		AbbreviationChecker ac = new AbbreviationChecker();
		assertTrue(ac.likeAbbreviation("EBV-LMP1"));
		assertFalse(ac.likeAbbreviation("a"));
		// The long form of 'EBV' is cut from the text without the leading 'the'; with true it
		// comes back with spaces and hyphens removed; when no words fit, the result is null.
		assertEquals("Epstein-Barr virus", ac.findLongForm("the Epstein-Barr virus", "EBV"));
		assertEquals("EpsteinBarrvirus", ac.findLongForm("the Epstein-Barr virus", "EBV", true));
		assertNull(ac.findLongForm("no match here", "XYZ"));
	}
}
