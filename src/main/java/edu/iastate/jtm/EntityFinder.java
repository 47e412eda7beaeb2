package edu.iastate.jtm;

import edu.iastate.jtm.dic.AbstractDictionary;
import edu.iastate.jtm.dic.FuzzyTrieNode;
import edu.iastate.jtm.dic.HashDictionary;
import edu.iastate.jtm.dic.Trie;
import edu.iastate.jtm.dic.TrieDictionary;
import edu.iastate.jtm.dic.TrieNode;
import edu.iastate.jtm.gui.DefaultMonitorable;
import edu.iastate.jtm.util.SlidingWindow;
import edu.iastate.jtm.util.TokenProcessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.CharBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds dictionary entities in one sentence per call. It walks a token window, matching a global
 * trie dictionary and a local dictionary of abbreviations defined in the text. Results of a call
 * stay here until the next call.
 */
public class EntityFinder extends DefaultMonitorable {
	/* ------ Instance Data Members ------- */
	private TokenProcessor tokenProcessor;

	private SlidingWindow slidingWindow;

	private CharBuffer taggedBuffer;

	// buffer used to hold 1 token at a time for lookup
	private CharBuffer lookupBuffer;

	// to hold 1 abbreviation appeared in window.
	private CharBuffer abbBuffer;

	// checks abbreviation candidates and finds their long forms
	private AbbreviationChecker abbChecker;

	private Set entitiesFound;

	private int hitsCount;

	private int totalHitsCount;

	private int totalSenCount;

	/************** Configurations ********************************/

	// user configurable
	private boolean verbose;

	private boolean skipSpace;

	private boolean peekNext;

	private boolean rejectLong;

	private boolean rejectHits;

	// Maximum length of the sentence that can be handled
	private int maxSentenceLength = 1000;

	// Maximum number of hits that are allowed to be found in a single sentence
	private int hitsThreshold = 20;

	private int hitsCapacity = 50;

	public PluralDetector pluralDetector;

	protected TrieDictionary globalDic;

	/**
	 * This contains tokens that may be used to detect a term is a component
	 * within a longer named entity. e.g. binding. Such peek tokens usually are
	 * simple strings.
	 */
	protected AbstractDictionary peekDic;

	/**
	 * This contains regular expressions that are used to detect a term is a
	 * component within a longer named entity. e.g. \S+ase. Such peek tokens are
	 * regular expressions and importance of a brute-force pattern matching
	 * approach.
	 */
	protected LinkedHashMap peekRegex;

	// local dictionary is specific to 1 sentence for abbreviation
	protected AbstractDictionary localDic;

	/*** Collection of all the Hit **/
	protected Hit[] hits;

	/*** Constructor with parameters **/
	public EntityFinder(int maxLength, boolean skipSpace) {
		this.skipSpace = skipSpace;
		slidingWindow = new SlidingWindow(true);
		tokenProcessor = new TokenProcessor();

		Trie trie = new Trie(new FuzzyTrieNode());
		globalDic = new TrieDictionary(trie, slidingWindow, true, skipSpace);
		globalDic.setTokenProcessor(tokenProcessor);

		// For local dictionary, the dictionary is regenerated for every
		// new sentence, so no trie is used.
		localDic = new HashDictionary(new SlidingWindow(true), true, skipSpace,
				true);

		pluralDetector = new PluralDetector();

		peekDic = new HashDictionary(false);
		peekRegex = new LinkedHashMap();

		maxSentenceLength = maxLength;
		// Buffers are sized once from maxLength, so setMaxSentenceLength later changes only the length
		// check in findEntity. The tagged buffer is four times longer to leave room for inserted
		// tags.
		taggedBuffer = CharBuffer.allocate(maxSentenceLength << 2);
		lookupBuffer = CharBuffer.allocate(maxSentenceLength);
		abbBuffer = CharBuffer.allocate(maxSentenceLength);
		abbChecker = new AbbreviationChecker();

		entitiesFound = new HashSet();

		// Hit objects are preallocated and reused across sentences; markHit doubles the array when
		// it fills.
		hits = new Hit[hitsCapacity];
		for (int i = 0; i < hitsCapacity; i++) {
			hits[i] = new Hit();
		}
	}

	public EntityFinder() {
		this(1000, true);
	}

	/******************* Methods for initialization ********************/

	public void loadPluralDictionary(File dic) throws IOException {
		message = "Loading plural dictionary: " + dic.getName();
		pluralDetector.loadDictionary(dic, true);
	}

	public void loadPluralDictionary(URL dic) throws IOException {
		message = "Loading plural dictionary: " + dic.toString();
		pluralDetector.loadDictionary(dic, true);
	}

	public PluralDetector getPluralDetector() {
		return pluralDetector;
	}

	public void loadGlobalDictionary(File dic, boolean keyFirst)
			throws IOException {
		message = "Loading entity dictionary: " + dic.getName();
		globalDic.readFromFile(dic, keyFirst);
	}

	public TrieDictionary getGlobalDictionary() {
		return globalDic;
	}

	public void loadPeekDefinition(File dic) throws IOException {
		// Each line not starting with "#" must hold two fields, "action|token". Action "1" means
		// include and anything else means discard. A token starting with "regex:" becomes a
		// pattern that must match a whole token; any other token becomes an exact peek dictionary
		// entry.
		BufferedReader br = new BufferedReader(new FileReader(dic));
		String buf = br.readLine();
		while (buf != null) {
			if (!buf.startsWith("#")) {
				String[] fields = buf.split("\\|");
				Object action = PEEK_DISCARD;
				if (fields[0].equals("1")) {
					action = PEEK_INCLUDE;
				}
				if (fields[1].startsWith("regex:")) {
					String rex = fields[1].substring(6);
					Matcher m = Pattern.compile(rex).matcher("");
					peekRegex.put(m, action);
				} else {
					peekDic.addEntry(fields[1], action);
				}
			}
			buf = br.readLine();
		}
		br.close();
	}

	/***************** Methods for Configuration *************************/

	/**
	 * Set whether to output to console.
	 */
	public void setVerbose(boolean v) {
		verbose = v;
	}

	/**
	 * Set whether reject a sentence that's longer than the predefined maximal
	 * length when finding entities.
	 */
	public void setRejectLong(boolean r) {
		rejectLong = r;
	}

	/**
	 * Set whether reject a sentence that contains more hits that the specified
	 * threshold
	 */
	public void setRejectHits(boolean h) {
		rejectHits = h;
	}

	/**
	 * Set whether should peek next token when a term matched dictionary to see
	 * if this term is a component of the upper-level named entity. For example,
	 * a term "estrogen" can match the dictionary, and so "estrogen" is suggseted
	 * to be an entity. However, if the next token is "receptor", then this
	 * peeking action will extend the token to "estrogen receptor".
	 */
	public void setPeekNext(boolean p) {
		peekNext = p;
	}

	/**
	 * Sets the maximal length of a sentence that is allowed by the engine.
	 */
	public void setMaxSentenceLength(int m) {
		maxSentenceLength = m;
	}

	/**
	 * Sets the maximum hits allowed by a single sentence. If a sentence has
	 * more hits than this number that this sentence is very weird and so will
	 * be rejected. Only valid if rejected hits is set.
	 */
	public void setHitsThreshold(int t) {
		hitsThreshold = t;
	}

	/********************** Methods for Statistics *************************/

	public int getTotalHitsCount() {
		return totalHitsCount;
	}

	/** Returns number of hits in total for the last call */
	public int getHitsCount() {
		return hitsCount;
	}

	/** Returns detailed information of a hit */
	public Hit getHit(int count) {
		// Valid from 0 to getHitsCount() - 1. The returned object is overwritten by the next
		// findEntity call.
		return hits[count];
	}

	public int getTotalSenCount() {
		return totalSenCount;
	}

	/**
	 * Returns the number of deduplicated entities found by the last call
	 */
	public int getEntityCount() {
		return entitiesFound.size();
	}

	/**
	 * Returns the live set, which is cleared at the start of each findEntity call.
	 */
	public Set getEntitiesFound() {
		return entitiesFound;
	}

	public void outputHits() {
		System.out.println(slidingWindow.getAllText());
		if (hitsCount > 0) {
			for (int i = 0; i < hitsCount; i++) {
				Hit hit = hits[i];
				System.out.print(hit.getLeft() + "|" + hit.getRight());
				System.out.println("|" + hit.getValue().toString());
			}

			System.out.println(getTaggedText("e", null, false));
		} else {
			System.out.println("No hits.");
		}

	}

	/**
	 * Returns the sentence being processed with every hit wrapped in an element
	 * named by the given tag, whose name is followed by the hit value
	 * (separated by "=" if addEqual is set). The appendix, if not null, is
	 * added at the end.
	 */
	public String getTaggedText(String value, String appendix, boolean addEqual) {
		// Hits are copied in array order, so they must run left to right without overlap. With tag
		// "e" and hit value X, a hit is wrapped as "<eX>...</e>", or as "<e=X>...</e>" when
		// addEqual is set.
		taggedBuffer.clear();
		int from = 0;
		for (int i = 0; i < hitsCount; i++) {
			int hitLeft = hits[i].getLeft();
			int hitRight = hits[i].getRight();
			slidingWindow.copyFromTo(taggedBuffer, from, hitLeft);
			taggedBuffer.put('<').put(value);
			if (addEqual)
				taggedBuffer.put('=');
			taggedBuffer.put(hits[i].getValue().toString()).put('>');
			slidingWindow.copyFromTo(taggedBuffer, hitLeft, hitRight);
			taggedBuffer.put("</").put(value).put('>');
			from = hitRight;
		}
		slidingWindow.copyFromTo(taggedBuffer, from, slidingWindow.length());
		if (appendix != null) {
			taggedBuffer.put(appendix);
		}
		taggedBuffer.flip();
		return taggedBuffer.toString();
	}

	/** ******************* Core Methods *************************** */

	/**
	 * Returns size of the entities found in this sentence. The entities can be
	 * retrieved by calling getEntitiesFound() or getHit(int).
	 * 
	 * @param sen -
	 *            any sequence of characters. For here, usually it is a sentence
	 *            and so short enough to process by our algorithms.
	 */
	public int findEntity(CharSequence sen) {
		// Returns -1 when the sentence is rejected: too long with rejectLong set, or too many
		// distinct entities with rejectHits set. Otherwise returns the number of distinct
		// entities.
		if (verbose)
			System.out.println("Processing: " + sen);
		totalSenCount++;
		entitiesFound.clear();
		Object matchedEntity = null;
		TrieNode matchedNode = null;
		String longForm = null;
		hitsCount = 0;
		int skipEnd = -1;
		boolean matched = false;
		// Line 1
		slidingWindow.resetWindow(sen, lookupBuffer);
		// The window is reset before the length check, so a rejected sentence still replaces the
		// previous one for getTaggedText and outputHits.
		if (sen.length() > maxSentenceLength) {
			if (rejectLong) {
				System.err.println("Long sentence rejected!!!");
				return -1;
			}
			System.err.println("Long sentence warning!!!");
		}

		// Line 2
		while (true) {

			// Match local dictionary first. If a match is found, the token in
			// lookupBuffer which is the original abbreviation in the sentence,
			// will be replaced by the long form. However if exact match can't
			// be found in local dictionary, the original token in lookupBuffer
			// remains untouched.
			lookupBuffer.flip();
			// Each token is stripped and singularized first. lookInLocal may then swap it for an
			// abbreviation's long form, so the global dictionary sees normalized text.
			tokenProcessor.strip(lookupBuffer);
			pluralDetector.singlize(lookupBuffer);

			int match = -1;
			lookInLocal();

			// Line 3
			// The matching process depends on whether a match has been found
			if (!matched) {
				match = globalDic.match(lookupBuffer);
			} else {
				// See if there is a match in the extended window
				match = globalDic.continueMatch(lookupBuffer);
			}
			// Cleared so the next expand or walk can write the following token.
			lookupBuffer.clear();

			// Line 4
			if (match == AbstractDictionary.MISMATCH) { // Line 5
				// Nothing matched (not just exactly matched but partially
				// matched in the future)
				// Line 6
			} else {
				// Any partial or exact match keeps extending the window. An exact match is marked,
				// so the longest exact match is the one kept.
				matched = true;
				// Line 6
				if (match == AbstractDictionary.MATCH) {
					// Line 9
					matchedEntity = globalDic.getMatchedValue();
					longForm = globalDic.getMatchedKey();
					slidingWindow.mark();
					// Line 10
				}
				// Line 6
				skipEnd = -1;
				// skippable means that next token is one or more punctuations
				if (slidingWindow.nextSkippable()) {
					// For Line 8
					skipEnd = slidingWindow.end();
					// The end before the punctuation and the trie node reached so far are saved.
					// If matching across the punctuation fails, matching can restart from that
					// node.
					matchedNode = globalDic.getPreMatchedNode();
				}
				// Line 6
				if (slidingWindow.expandWindow(lookupBuffer, true, skipSpace) > 0) {
					continue;
				}
			}

			// This block aims to match the future tokens after passing some
			// skippable tokens.
			if (skipEnd >= 0) {
				// skipEnd is cleared before continuing, so each saved point is retried only once.
				slidingWindow.end(skipEnd);
				skipEnd = -1;
				globalDic.setPreMatchedNode(matchedNode);
				slidingWindow.expandWindow(lookupBuffer, false, skipSpace);
				continue;
			}

			// Line 7
			if (slidingWindow.markValid()) {
				slidingWindow.resetSizeToMark(); // Line 8
				// look ahead for embeded abbreviation definition
				extractEmbededAbbreviation();

				// Checked here, right after the matched term, before peeking can move the window
				// end. The end is then put back, so peeking starts right after the term and the hit
				// span leaves the abbreviation out.
				int termEnd = slidingWindow.end();
				checkAbbreviation(longForm);
				slidingWindow.end(termEnd);
				// peek next to see if a token is the component of a upper-level
				// entity. e.g. estrogen receptor. The cursor position of the
				// sliding window will be kept unchanged even peeking tokens.
				Object action = peekNextToken();

				// Line 9
				if (action != PEEK_DISCARD) {
					// PEEK_DISCARD drops the whole match, with no entity and no hit. The entity is
					// added before the threshold test, so with threshold 20 the 21st distinct
					// entity causes rejection. markHit runs after peeking, so the hit span
					// includes any included tokens.
					entitiesFound.add(matchedEntity);
					if (rejectHits && (entitiesFound.size() > hitsThreshold)) {
						System.err.print("Too many hits in (rejected): ");
						System.err.println(slidingWindow.getAllText());
						return -1;
					}
					// Line 10
					markHit(matchedEntity);

					// detect abbreviation located within the window
					// this step also detect between the trailing token
					// (checkable) and next token.
					checkAbbreviation(longForm);
				}
				slidingWindow.unmark(); // Line 11
				// Cleared so a later window without an exact match cannot reuse this value.
				matchedEntity = null;
			} else {
				slidingWindow.resetSize(); // Line 12
			}

			matched = false;
			// A result of zero or less means no tokens remain.
			if (slidingWindow.walkWindow(lookupBuffer, false, skipSpace) <= 0) {
				break; // Line 2
			}
		} // Line 13

		return entitiesFound.size();
	}

	/**
	 * Identifies if window contains embeded abbreviation definitions. e.g.
	 * 
	 * "...(strongly expressed Epstein-Barr virus-latent membrane protein 1,
	 * EBV-LMP1) do not..."
	 * 
	 * Here EBV is an abbreviation and its definition is a phrase that exists
	 * in the window. The abbreviation and its definition are then added to the
	 * local dictionary.
	 */
	private void extractEmbededAbbreviation() {
		// Every token boundary inside the window is tried, and the text read by skip() counts only
		// if it ends before the current end. The window end is restored before returning.
		int currentEnd = slidingWindow.end();
		slidingWindow.resetSize();
		int end = slidingWindow.end();
		while (end < currentEnd) {
			if (slidingWindow.nextSkippable()) {
				int skipTo = slidingWindow.getSkipTo(end + 1);
				if (skipTo < currentEnd) {
					abbBuffer.clear();
					slidingWindow.skip(abbBuffer);
					abbBuffer.flip();
					tokenProcessor.strip(abbBuffer, true);
					// The window is cut back to this boundary, so the long form is searched only
					// in text before the abbreviation.
					slidingWindow.end(end);
					// Conformed with an abbreviation.
					if (abbChecker.likeAbbreviation(abbBuffer)) {
						String winText = slidingWindow.getWindowText();
						// Spaces and hyphens are removed from the long form before it is stored.
						String longForm = abbChecker.findLongForm(winText,
								abbBuffer, true);
						if (longForm != null) {
							pluralDetector.singlize(abbBuffer);
							String abbForm = abbBuffer.toString();
							// abbBuffer must deep copied in this since it is
							// local.
							localDic.addEntry(abbForm, longForm);
							if (verbose) {
								System.out.print("Local synonym: ");
								System.out.println(abbForm + " --> "
										+ longForm);
							}
						}
					}
				}
			}
			slidingWindow.end(++end);
		}
		slidingWindow.end(currentEnd);
	}

	/**
	 * Peek next tokens until there is a nonskippable token or there is no more
	 * token to be peeked. The abbBuffer is used to contain the peeking tokens.
	 * Whether to skip a token depends on the action returned by the peekAction
	 * method.
	 * 
	 * @return an Object that contains the returned action for the last peeking
	 *         token.
	 */
	private Object peekNextToken() {
		// Returns PEEK_NOTHING when peeking is off or no token follows. If some tokens were
		// included before the window ran out, it returns PEEK_INCLUDE.
		Object action = PEEK_NOTHING;
		if (!peekNext) {
			return action;
		}
		// Skip nontrivial tokens if neither PEEK_DISCARD nor
		// PEEK_NOTHING is returned by peekAction() method.
		do {
			abbBuffer.clear();
			if (slidingWindow.expandWindow(abbBuffer, true, skipSpace) <= 0) {
				return action;
			}
			abbBuffer.flip();
			tokenProcessor.strip(abbBuffer);
			pluralDetector.singlize(abbBuffer);
			action = peekAction(abbBuffer);
		} while (action == PEEK_INCLUDE);

		// A final token that is neither included nor discarded is given back by stepping the end
		// back one. On PEEK_DISCARD the token stays in the window, but the caller drops the match.
		if (action == PEEK_NOTHING) {
			slidingWindow.end(slidingWindow.end() - 1);
		}

		return action;
	}

	/**
	 * Tokens after a partial match go into abbBuffer. lookupBuffer therefore keeps the original
	 * token unless an exact local match replaces it.
	 */
	private void lookInLocal() {
		int match = localDic.match(lookupBuffer);
		int currentEnd = slidingWindow.end();
		while (match == AbstractDictionary.PARTIALMATCH) {
			abbBuffer.clear();
			slidingWindow.expandWindow(abbBuffer, false, skipSpace);
			abbBuffer.flip();
			tokenProcessor.strip(abbBuffer);
			pluralDetector.singlize(abbBuffer);
			match = localDic.continueMatch(abbBuffer);
			// Reset sliding window in failed matching
			if (match == AbstractDictionary.MISMATCH) {
				// A partial match keeps the extended end, so the next pass reads the next token.
				slidingWindow.end(currentEnd);
			}
		}
		if (match == AbstractDictionary.MATCH) {
			// For our approach global dictionary does not contain abbreviation
			// so we have no interest in matchedKey.
			String longForm = (String) localDic.getMatchedValue();
			// The long form must fit lookupBuffer (maxSentenceLength characters). It is left
			// flipped, ready for the global lookup.
			lookupBuffer.clear();
			lookupBuffer.put(longForm);
			lookupBuffer.flip();
		}
	}

	/**
	 * Records the current window span. The array grows after the write, so a free slot always
	 * exists for the next call; the 50th hit grows capacity from 50 to 100.
	 */
	private void markHit(Object matchedEntity) {
		totalHitsCount++;
		Hit hit = hits[hitsCount++];
		hit.setLeft(slidingWindow.getWindowStartPosition());
		hit.setRight(slidingWindow.getWindowEndPosition());
		hit.setValue(matchedEntity);
		// Double the hits buffer once it is full.
		if (hitsCount >= hitsCapacity) {
			int newCap = hitsCapacity << 1;
			Hit[] newHits = new Hit[newCap];
			for (int i = 0; i < hitsCapacity; i++)
				newHits[i] = hits[i];
			for (int i = hitsCapacity; i < newCap; i++)
				newHits[i] = new Hit();
			hits = newHits;
			hitsCapacity = newCap;
			if (verbose)
				System.out.println("Increase hits buffer to " + newCap);
		}
	}

	/**
	 * Only text read past a punctuation boundary is checked. If it looks like an abbreviation, it
	 * maps to longForm in the local dictionary and the window end stays past it; otherwise the end
	 * is restored.
	 */
	private void checkAbbreviation(String longForm) {
		if (slidingWindow.nextSkippable()) {
			int currentEnd = slidingWindow.end();
			abbBuffer.clear();
			slidingWindow.skip(abbBuffer);
			abbBuffer.flip();
			tokenProcessor.strip(abbBuffer, true);
			if (abbBuffer.length() > 0) {
				if (abbChecker.likeAbbreviation(abbBuffer)) {
					pluralDetector.singlize(abbBuffer);
					String abbForm = abbBuffer.toString();
					localDic.addEntry(abbForm, longForm);
					if (verbose) {
						System.out.print("Local synonym: ");
						System.out.println(abbForm + " --> " + longForm);
					}
				} else {
					slidingWindow.end(currentEnd);
				}
			} else {
				slidingWindow.end(currentEnd);
			}
		}
	}

	private static final Matcher abbMatcher = Pattern.compile(
			"\\w{1,5}[ -]?\\w{1,5}").matcher("");

	private boolean isAbbreviation(CharSequence abb) {
		abbMatcher.reset(abbBuffer);
		return abbMatcher.matches();
	}

	/**
	 * Actions are compared with ==, so only these instances count. loadPeekDefinition stores these
	 * same objects as peek values.
	 */
	private static final Object PEEK_NOTHING = new Integer(0);

	private static final Object PEEK_INCLUDE = new Integer(1);

	private static final Object PEEK_DISCARD = new Integer(2);

	/**
	 * Returns the peek action for a token: the value from the peek dictionary
	 * if the token matches it exactly, otherwise the action of the matching
	 * peek pattern, or PEEK_NOTHING if nothing matches.
	 */
	private Object peekAction(CharSequence token) {
		// An exact peek dictionary entry takes priority over all patterns.
		Object action = PEEK_NOTHING;
		if (peekDic.match(token) == AbstractDictionary.MATCH) {
			return peekDic.getMatchedValue();
		}

		// Apply peek patterns in the order they were added; the last
		// matching pattern decides the action.
		Iterator iter = peekRegex.keySet().iterator();
		while (iter.hasNext()) {
			Matcher matcher = (Matcher) iter.next();
			matcher.reset(token);
			if (matcher.matches()) {
				action = peekRegex.get(matcher);
			}
		}
		return action;
	}

	/**
	 * Reused between sentences; its fields hold only the latest values.
	 */
	public class Hit {

		private int left;

		private int right;

		private Object value;

		public int getLeft() {
			return left;
		}

		public void setLeft(int left) {
			this.left = left;
		}

		public int getRight() {
			return right;
		}

		public void setRight(int right) {
			this.right = right;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}
	}

}
