package edu.iastate.jtm;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AbbreviationChecker {
	private static final Matcher abbMatcher = Pattern.compile(
			"[\\w -]{2,15}").matcher("");
	
	/**
	 * Meet a set of inclusive rules for abbreviation cancidate
	 */
	public boolean likeAbbreviation(CharSequence abb) {
		abbMatcher.reset(abb);
		return abbMatcher.matches();
	}

	/**
	 * Check if the window contains definition of the abbr. Here we assume the
	 * definition appears in the sentence or window preceding the abbr.
	 */
	public String findLongForm(CharSequence window, CharSequence abb) {
		return findLongForm(window, abb, false);
	}

	public String findLongForm(CharSequence window, CharSequence abb,
			boolean cancatenate) {
		// Each abbreviation character may be followed by anything. For example, "EBV" gives
		// "(^|\p{Punct}| )(E.*B.*V.*)". Group 1 makes the long form begin at the start, after
		// punctuation or after a space.
		StringBuffer pattern = new StringBuffer("(^|\\p{Punct}| )(");
		int n = abb.length();
		for (int i = 0; i < n; i++) {
			pattern.append(abb.charAt(i));
			// prefix, infix, suffix
			pattern.append(".*");
		}
		pattern.append(")");

		Pattern p = Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE);
		Matcher matcher = p.matcher(window);
		// The match ignores case, and the trailing .* is greedy, so group 2 always runs to the end
		// of the window.
		if (matcher.find()) {
			String longform = matcher.group(2);
			if (cancatenate) {
				longform = longform.replaceAll("( |-)", "");
			}
			return longform;
		}
		return null;
	}

}
