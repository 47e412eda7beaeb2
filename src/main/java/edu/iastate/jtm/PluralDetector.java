package edu.iastate.jtm;

import edu.iastate.jtm.dic.AbstractDictionary;
import edu.iastate.jtm.dic.HashDictionary;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The class is used to detect the singles of a plural. The singularization does
 * naive lookup in the dictionary.
 * 
 */
public class PluralDetector {

	/**
	 * The whole input must match: optional leading non-word characters, then one word ending in s.
	 * Text with inner spaces, such as "red blood cells", never matches.
	 */
	private Matcher pluralMatcher = Pattern.compile(
			"(\\W*)(\\w+s)").matcher(
			"");

	/**
	 * Tried only when the first pattern fails, so it applies to text with a space or hyphen
	 * inside. "EBV-LMPs" becomes "EBV-LMP", while "PKCs" changes only through the dictionary.
	 */
	private Matcher abbMatcher = Pattern.compile(
			"([\\w -]{2,13}[A-Z])s").matcher(
			"");

	private AbstractDictionary dictionary;

	private boolean checkAbb = true;

	/**
	 * User should configure the plural detector before load the input stream.
	 * Default value of checkAbb = true.
	 */
	public PluralDetector(File dicFile) throws IOException {
		this();
		loadDictionary(dicFile, true);
	}

	public PluralDetector(URL dicUrl) throws IOException {
		this();
		loadDictionary(dicUrl, true);
	}

	public PluralDetector() {
		dictionary = new HashDictionary(false);
	}

	public void setCheckAbb(boolean c) {
		checkAbb = c;
	}

	/**
	 * Load dictionary from local file.
	 */
	public void loadDictionary(File dicFile, boolean keyFirst)
			throws IOException {
		dictionary.readFromFile(dicFile, keyFirst);
	}

	/**
	 * Load dictionary from a remote location.
	 */
	public void loadDictionary(URL dicUrl, boolean keyFirst) throws IOException {
		dictionary.readFromUrl(dicUrl, keyFirst);
	}

	/**
	 * This method is intended to make faster singlization but non-side effect.
	 * I hope most plural won't have leading group.
	 */
	public synchronized String singlize(String plural) {
		pluralMatcher.reset(plural);
		String lookup = plural;
		if (pluralMatcher.matches()) {
			String leading = pluralMatcher.group(1);
			String toMatch = pluralMatcher.group(2);
			lookup = toMatch;
			if (dictionary.match(toMatch) == AbstractDictionary.MATCH) {
				lookup = (String) dictionary.getMatchedValue();
			}
			if (leading != null && leading.length() > 0) {
				lookup = leading + lookup;
			}
		} else if (checkAbb) {
			abbMatcher.reset(plural);
			if (abbMatcher.matches()) {
				lookup = abbMatcher.group(1);
			}
		}
		return lookup;
	}

	public synchronized void singlize(CharBuffer plural) {
		pluralMatcher.reset(plural);
		if (pluralMatcher.matches()) {
			int oriPosition = plural.position();
			int matchOffset = pluralMatcher.start(2);
			// Matcher offsets are relative to the buffer position, hence the sum. On a match, the
			// limit is opened to capacity so a longer singular fits, and the singular is written
			// over the word. The limit is then cut to its end, and the position is restored so
			// leading characters remain.
			plural.position(oriPosition + matchOffset);
			if (dictionary.match(plural) == AbstractDictionary.MATCH) {
				// modify the content if some match has been found
				plural.limit(plural.capacity());
				plural.put((String) dictionary.getMatchedValue());
				plural.limit(plural.position());
			}
			plural.position(oriPosition);
		} else if (checkAbb) {
			abbMatcher.reset(plural);
			if (abbMatcher.matches()) {
				// Drops the trailing s by shrinking the limit by one.
				plural.limit(plural.limit() - 1);
			}
		}
	}

	public static void main(String[] args) {
		PluralDetector pd = null;
		try {
			pd = new PluralDetector(new File("singles.txt"));
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		CharBuffer buf = CharBuffer.allocate(100);
		String[] sample = { "red blood cells", "Cells", "ABCs", " PKCs",
				"suspicious", " serine-kinases", "kinases" };
		if (args.length > 0)
			sample = args;
		for (int i = 0, n = sample.length; i < n; i++) {
			buf.put(sample[i]);
			buf.flip();
			pd.singlize(buf);
			System.out.println(sample[i] + "-->" + buf.toString());
			buf.clear();
		}
	}

}
