/*
 * Builds a small entity dictionary and a plural dictionary in a temporary folder before each test,
 * then runs EntityFinder over sentences and compares the tagged text, the hit count and the hit
 * spans. The helper tag calls findEntity and then getTaggedText on the same finder, and the
 * assertions on hits read what the last findEntity call left behind.
 */
package edu.iastate.jtm;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** L1: dictionary tagging with EntityFinder, and its bracket and local abbreviation rules. */
public class EntityFinderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private EntityFinder finder;

	@Before
	public void dictionary() throws Exception {
		File dic = tmp.newFile("entities.dic");
		// Each line holds a key and its value split by '|'; the key 'estrogen (E2)' carries its
		// own bracket, which the bracket test depends on.
		Files.write(dic.toPath(), ("estrogen (E2)|E2\nestrogen|HORMONE\nestrogen receptor|PROTEIN\n"
				+ "latent membrane protein 1|PROTEIN\n").getBytes());
		File plurals = tmp.newFile("plurals.dic");
		// Maps a plural to its singular, so 'estrogen receptors' in the first test is tagged under
		// the 'estrogen receptor' entry.
		Files.write(plurals.toPath(), "receptors|receptor\n".getBytes());
		finder = new EntityFinder();
		finder.loadGlobalDictionary(dic, true);
		finder.loadPluralDictionary(plurals);
	}

	private String tag(String text) {
		finder.findEntity(text);
		// The name 'e' becomes the element name in the output, giving the '<e=VALUE>...</e>' form
		// of the expected strings.
		return finder.getTaggedText("e", null, true);
	}

	@Test
	public void tagsEntitiesAndPluralsInText() {
		// Two hits: the longer 'estrogen receptors' is tagged instead of the 'estrogen' inside it,
		// and the lone 'estrogen' later is the second, so hit 0 holds PROTEIN.
		assertEquals("Both <e=PROTEIN>estrogen receptors</e> bind <e=HORMONE>estrogen</e> in cells",
				tag("Both estrogen receptors bind estrogen in cells"));
		assertEquals(2, finder.getHitsCount());
		assertEquals("PROTEIN", finder.getHit(0).getValue());
	}

	@Test
	public void anEntityAtTheStartTakesItsBracket() {
		assertEquals("<e=E2>Estrogen (E2)</e> levels rise", tag("Estrogen (E2) levels rise"));
		// The capitalised form at the start and the lower-case form after 'The' both match the
		// bracketed key.
		assertEquals("The <e=E2>estrogen (E2)</e> levels rise", tag("The estrogen (E2) levels rise"));
	}

	@Test
	public void aLocalAbbreviationOfSeveralTokensIsFoundAgain() {
		String text = "The latent membrane protein 1 (EBV-LMP1) binds TRAF. Cells lacking EBV-LMP1 die.";
		finder.findEntity(text);
		assertEquals(2, finder.getHitsCount());
		// The second hit spans only the abbreviation, found again in the next sentence; getLeft
		// and getRight are character offsets into the text.
		assertEquals("EBV-LMP1", text.substring(finder.getHit(1).getLeft(), finder.getHit(1).getRight()));
		assertEquals("The <e=PROTEIN>estrogen receptor</e> (ER) binds", tag("The estrogen receptor (ER) binds"));
	}

	@Test
	public void anEmptyBracketIsLeftOutOfTheHit() {
		// An empty or blank bracket after a match stays outside the tag.
		assertEquals("The <e=HORMONE>estrogen</e> () level.", tag("The estrogen () level."));
		assertEquals("The <e=HORMONE>estrogen</e> ( ) level.", tag("The estrogen ( ) level."));
	}
}
