/*
 * Models a boolean search query as a Swing tree, with a Term at the root. CompositeTerm nodes join
 * their children with one Operator, and SimpleTerm leaves hold a search text plus a Field tag.
 * getQueryString walks the tree recursively to build the query text, and getTermSet gathers the
 * normalized leaf texts. Edits made through the Query methods fire DefaultTreeModel events so that
 * views stay in step, while CompositeTerm.addTerm changes the nodes silently. Parsing and editing
 * of leaves share a single static Matcher.
 */
package edu.iastate.jtm.jmed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class Query extends DefaultTreeModel {
    /**
     * Shared placeholder with a single leaf as its root; because Field.ALL adds no tag, its query
     * string is just Empty.
     */
    public static Query EMPTY_QUERY = new Query(new SimpleTerm("Empty", Field.ALL));

    public Query(Term root) {
        super(root);
    }

    public String getQueryString() {
        // The constructor takes a Term, so the cast holds and the whole query text comes from the
        // root's recursive getQueryString.
        return ((Term)getRoot()).getQueryString();
    }

    public Term getRootTerm() {
        return (Term) getRoot();
    }

    /**
     * A non-null set is filled in place and returned, so passing the same set to several queries
     * accumulates their terms; null gets a fresh HashSet.
     */
    public Set getTermSet(Set terms) {
        if (null == terms) {
            terms = new HashSet();
        }
        ((Term)getRoot()).getTermString(terms);
        return terms;
    }

    /**
     * Fires treeNodesChanged for t, which must already belong to this model; call it after editing
     * a term's text or operator in place so views repaint.
     */
    public void termChanged(Term t) {
        nodeChanged(t);
    }

    public void addTerm(final CompositeTerm parent, final Term child) {
        final Query query = this;
        // Insertion is queued on the Swing event thread, so the child is not in the tree yet when
        // addTerm returns; once run, it is appended as the last child and listeners get an insert
        // event.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    query.insertNodeInto(child, parent, parent.getChildCount());
                }
            });
    }

    public boolean deleteTerm(Term t) {
        // The root has no parent for removeNodeFromParent to detach it from, so it is refused and
        // false is returned.
        if (t == this.getRoot()) {
            return false;
        }
        removeNodeFromParent(t);
        return true;
    }

    /**
     * Type-safe enumeration: the private constructor and a clone that returns this keep exactly
     * AND, OR and NOT, so operators can be compared with ==.
     */
    public static final class Operator implements Serializable {
        public static final Operator AND = new Operator("AND");
        public static final Operator OR = new Operator("OR");
        public static final Operator NOT = new Operator("NOT");

        private String op;
        private Operator(String name) {
            op = name;
        }

        public String toString() {
            return op;
        }

        public static Operator getOperator(String val) {
            // Matching is exact and case-sensitive, so "and" or any other text yields null.
            if (val.equals("AND")) {
                return AND;
            } else if (val.equals("OR")) {
                return OR;
            } else if (val.equals("NOT")) {
                return NOT;
            } else {
                return null;
            }
        }

        // override Object.clone() and make it protected to remain unique
        protected Object clone() throws CloneNotSupportedException {
            return this;
        }
    }

    /**
     * Pairs a bracketed tag, which goes into query text, with a display name, which toString
     * returns; like Operator, instances are unique and compared with ==.
     */
    public static final class Field implements Serializable {
        private String abb;
        private String full;
        private Field(String abbreviation, String fullName) {
            abb = abbreviation;
            full = fullName;
        }

        public String toString() {
            return full;
        }

        public String abbreviation() {
            return abb;
        }

        // override Object.clone() and make it protected to remain unique
        protected Object clone() throws CloneNotSupportedException {
            return this;
        }

        /**
         * Static fields are initialized in text order, so these constants must stay above fieldMap
         * and its static block, or the map would be filled with nulls.
         */
        public static final Field AD = new Field("[AD]", "Affiliation");
        public static final Field ALL = new Field("[ALL]", "All Fields");
        public static final Field AU = new Field("[AU]", "Author");
        public static final Field CN = new Field("[CN]", "Corporate Author");
        public static final Field RN = new Field("[RN]", "EC/RN Number");
        public static final Field EDAT = new Field("[EDAT]", "Entrez Date");
        public static final Field FILTER = new Field("[FILTER]", "Filter");
        public static final Field GR = new Field("[GR]", "Grant Number");
        public static final Field IP = new Field("[IP]", "Issue");
        public static final Field IR = new Field("[IR]", "Investigator");
        public static final Field TA = new Field("[TA]", "Journal Title");
        public static final Field LA = new Field("[LA]", "Language");
        public static final Field MHDA = new Field("[MHDA]", "MeSH Date");
        public static final Field MAJR = new Field("[MAJR]", "MeSH Major Topic");
        public static final Field SH = new Field("[SH]", "MeSH Subheadings");
        public static final Field MH = new Field("[MH]", "MeSH Terms");
        public static final Field JID = new Field("[JID]", "NLM Unique ID");
        public static final Field OT = new Field("[OT]", "Other Term");
        public static final Field OWNER = new Field("[OWNER]", "Owner");
        public static final Field PG = new Field("[PG]", "Pagination");
        public static final Field PS = new Field("[PS]", "Personal Name as Subject");
        public static final Field PA = new Field("[PA]", "Pharmacologic Action MeSH Terms");
        public static final Field PL = new Field("[PL]", "Place of Publication");
        public static final Field DP = new Field("[DP]", "Publication Date");
        public static final Field PT = new Field("[PT]", "Publication Type");
        public static final Field AID = new Field("[AID]", "Publisher Identifier");
        public static final Field SB = new Field("[SB]", "Subset");
        public static final Field NM = new Field("[NM]", "Substance Name");
        public static final Field TW = new Field("[TW]", "Text Words");
        public static final Field TI = new Field("[TI]", "Title");
        public static final Field TIAB = new Field("[TIAB]", "Title/Abstract");
        public static final Field UID = new Field("[UID]", "Unique Identifier");
        public static final Field VI = new Field("[VI]", "Volume");

        /**
         * Keys keep their brackets, and both forms map to one constant, so "[AU]" and "[Author]"
         * both give AU.
         */
        private static Map fieldMap = new HashMap();
        static {
            fieldMap.put("[AD]", AD);
            fieldMap.put("[Affiliation]", AD);
            fieldMap.put("[ALL]", ALL);
            fieldMap.put("[All Fields]", ALL);
            fieldMap.put("[AU]", AU);
            fieldMap.put("[Author]", AU);
            fieldMap.put("[CN]", CN);
            fieldMap.put("[Corporate Author]", CN);
            fieldMap.put("[RN]", RN);
            fieldMap.put("[EC/RN Number]", RN);
            fieldMap.put("[EDAT]", EDAT);
            fieldMap.put("[Entrez Date]", EDAT);
            fieldMap.put("[FILTER]", FILTER);
            fieldMap.put("[Filter]", FILTER);
            fieldMap.put("[GR]", GR);
            fieldMap.put("[Grant Number]", GR);
            fieldMap.put("[IP]", IP);
            fieldMap.put("[Issue]", IP);
            fieldMap.put("[IR]", IR);
            fieldMap.put("[Investigator]", IR);
            fieldMap.put("[TA]", TA);
            fieldMap.put("[Journal Title]", TA);
            fieldMap.put("[LA]", LA);
            fieldMap.put("[Language]", LA);
            fieldMap.put("[MHDA]", MHDA);
            fieldMap.put("[MeSH Date]", MHDA);
            fieldMap.put("[MAJR]", MAJR);
            fieldMap.put("[MeSH Major Topic]", MAJR);
            fieldMap.put("[SH]", SH);
            fieldMap.put("[MeSH Subheadings]", SH);
            fieldMap.put("[MH]", MH);
            fieldMap.put("[MeSH Terms]", MH);
            fieldMap.put("[JID]", JID);
            fieldMap.put("[NLM Unique ID]", JID);
            fieldMap.put("[OT]", OT);
            fieldMap.put("[Other Term]", OT);
            fieldMap.put("[OWNER]", OWNER);
            fieldMap.put("[Owner]", OWNER);
            fieldMap.put("[PG]", PG);
            fieldMap.put("[Pagination]", PG);
            fieldMap.put("[PS]", PS);
            fieldMap.put("[Personal Name as Subject]", PS);
            fieldMap.put("[PA]", PA);
            fieldMap.put("[Pharmacologic Action MeSH Terms]", PA);
            fieldMap.put("[PL]", PL);
            fieldMap.put("[Place of Publication]", PL);
            fieldMap.put("[DP]", DP);
            fieldMap.put("[Publication Date]", DP);
            fieldMap.put("[PT]", PT);
            fieldMap.put("[Publication Type]", PT);
            fieldMap.put("[AID]", AID);
            fieldMap.put("[Publisher Identifier]", AID);
            fieldMap.put("[SB]", SB);
            fieldMap.put("[Subset]", SB);
            fieldMap.put("[NM]", NM);
            fieldMap.put("[Substance Name]", NM);
            fieldMap.put("[TW]", TW);
            fieldMap.put("[Text Words]", TW);
            fieldMap.put("[TI]", TI);
            fieldMap.put("[Title]", TI);
            fieldMap.put("[TIAB]", TIAB);
            fieldMap.put("[Title/Abstract]", TIAB);
            fieldMap.put("[UID]", UID);
            fieldMap.put("[Unique Identifier]", UID);
            fieldMap.put("[VI]", VI);
            fieldMap.put("[Volume]", VI);
        }

        public static Field getField(String f) {
            // Returns null for unknown or unbracketed text (for example "AU", or null itself);
            // SimpleTerm turns that null into Field.ALL.
            return (Field) fieldMap.get(f);
        }

        public static Field[] getFullFieldList() {
            // A new array on each call, so callers may change it; the order follows the display
            // names alphabetically.
            return new Field[] { AD, ALL, AU, CN, RN, EDAT, FILTER, GR, IP, IR, TA, LA, MHDA,
                                 MAJR, SH, MH, JID, OT, OWNER, PG, PS, PA, PL, DP, PT, AID,
                                 SB, NM, TW, TI, TIAB, UID, VI
            };
        }

        public static Field[] getShortFieldList() {
            // A subset of the full list in the same relative order, also freshly built on each
            // call.
            return new Field[] { AD, ALL, AU, TA, LA, MAJR, SH, MH, PT, TW, TI, TIAB, UID };
        }
    }

    /**
     * Each operation recurses through the subtree: composites delegate to their children and
     * leaves do the real work.
     */
    public static abstract class Term extends DefaultMutableTreeNode {
        public abstract String getQueryString();

        public abstract boolean isValid();

        public abstract void getTermString(Set terms);
    }

    /**
     * The user object is always the Operator itself, so a node displays as AND, OR or NOT.
     */
    public static class CompositeTerm extends Term {
        private Operator operator;
        private boolean expanded = true;
        public CompositeTerm(Operator op) {
            operator = op;
            setUserObject(op);
        }

        public void operator(Operator op) {
            operator = op;
            setUserObject(op);
        }

        @Override
        public void setUserObject(Object obj) {
            // The assignment inside the call keeps the field and the user object identical; a
            // non-Operator throws ClassCastException before either one changes.
            super.setUserObject(operator = (Operator)obj);
        }

        public Operator operator() {
            return operator;
        }

        public void addTerm(Term term) {
            // Inserts directly on the node without model events, unlike Query.addTerm, so it suits
            // building a tree before it is attached to a model.
            insert(term, getChildCount());
        }

        /**
         * With AND over leaves a and b [AU] and an OR node over c and d, the result is "a AND b
         * [AU] AND (c OR d)"; only composite children get parentheses.
         */
        public String getQueryString() {
            StringBuffer buffer = new StringBuffer();
            int n = getChildCount();
            if (n >= 1) {
                for (int i = 0; i < n; ++i) {
                    if (i > 0) {
                        buffer.append(' ').append(operator).append(' ');
                    }
                    Term term = (Term)getChildAt(i);
                    if (term instanceof SimpleTerm) {
                        buffer.append(term.getQueryString());
                    } else {
                        buffer.append('(').append(term.getQueryString()).append(')');
                    }
                }
                // A single child x under AND gives "x AND ", with a trailing space.
                if (n == 1) {
                    buffer.append(' ').append(operator).append(" "); // append the operator after the only child
                }
            } else {
                // With no children, AND yields " AND " alone.
                buffer.append(" ").append(operator).append(" "); // insert operator as a white space token
            }
            return buffer.toString();
        }

        public void getTermString(Set terms) {
            // Depth-first walk; only leaves add entries, so operators never reach the set.
            int n = getChildCount();
            for (int i = 0; i < n; ++i) {
                Term term = (Term)getChildAt(i);
                term.getTermString(terms);
            }
        }

        public boolean isValid() {
            // Checks only this node's own child count, not its descendants; zero or one child
            // counts as invalid.
            int childCount = getChildCount();
            if (childCount <= 1) {
                return false;
            }
            return true;
        }

        /**
         * Even an empty composite reports that it is not a leaf and accepts children, so it
         * renders as a container.
         */
        public boolean getAllowsChildren() {
            return true;
        }

        public boolean isLeaf() {
            return false;
        }
    }

    public static class SimpleTerm extends Term {
        private String term;
        private Field field;

        public SimpleTerm(String term, Field field) {
            modify(term, field);
        }

        /**
         * The lazy first group takes the text, optional whitespace is skipped, and an optional
         * bracketed tag must end the input; "cancer [MH]" gives "cancer" and "[MH]". The one
         * static Matcher is shared by parse and by setUserObject on every leaf, so calls must not
         * overlap across threads.
         */
        private static Matcher tfMatcher = Pattern.compile("(.+?)\\s*(\\[.+\\])?").matcher("");

        public static SimpleTerm parse(String tf) {
            tfMatcher.reset(tf);
            if (tfMatcher.matches()) {
                String term = tfMatcher.group(1);
                Field field = null;
                // groupCount counts the groups in the pattern, so it is always 2; with no tag,
                // group(2) is null and the lookup falls back to ALL.
                if (tfMatcher.groupCount() > 1) {
                    field = Field.getField(tfMatcher.group(2));
                }
                if (null == field) {
                    field = Field.ALL;
                }
                // An unrecognized tag also falls back to ALL, so "x [FOO]" becomes the bare term
                // x.
                return new SimpleTerm(term, field);
            }
            // Only input with no characters fails, because the first group needs at least one.
            System.err.println("Unsupported term format: " + tf);
            return null;
        }

        public void modify(String term, Field field) {
            // Sets the userObject field directly, bypassing setUserObject and its reparsing;
            // ("smith", AU) gives "smith [AU]", while ("cancer", ALL) gives just "cancer".
            userObject = term + ((field == Field.ALL)? "" : " " + field.abb);
            this.term = term;
            this.field = field;
        }

        public void setUserObject(Object obj) {
            // Text edited in the tree is reparsed and normalized, so "smith [Author]" becomes
            // "smith [AU]". On a failed match the old term and field are kept, and the user object
            // is rebuilt from them, so the edit is discarded.
            tfMatcher.reset((String) obj);
            if (tfMatcher.matches()) {
                term = tfMatcher.group(1);
                field = null;
                if (tfMatcher.groupCount() > 1) {
                    field = Field.getField(tfMatcher.group(2));
                }
                if (null == field) {
                    field = Field.ALL;
                }
            }
            userObject = term + ((field == Field.ALL)? "" : " " + field.abb);
        }

        public String term() {
            return term;
        }

        public Field field() {
            return field;
        }

        public String getQueryString() {
            // The query text is the normalized user object, so it always uses the short tag.
            return (String) getUserObject();
        }

        public void getTermString(Set terms) {
            String tmp = term;
            // A quoted phrase loses its quotes, so "\"heart attack\"" adds
            // heart attack; lowercasing makes case variants one entry in the set.
            if (term.length() > 1 && term.startsWith("\"") && term.endsWith("\"")) {
                tmp = term.substring(1, term.length() - 1);
            }
            terms.add(tmp.toLowerCase());
        }

        public boolean isValid() {
            // A leaf always counts as valid, whatever its text.
            return true;
        }

        public static String[] getFullPublicationTypes() {
            // Fixed display lists, rebuilt on each call so that callers may change them.
            return new String[] {
                "Addresses",
                "Bibliography",
                "Biography",
                "Case Reports",
                "Classical Article",
                "Clinical Conference",
                "Clinical Trial",
                "Clinical Trial, Phase I",
                "Clinical Trial, Phase II",
                "Clinical Trial, Phase III",
                "Clinical Trial, Phase IV",
                "Comment",
                "Congresses",
                "Consensus Development Conference",
                "Consensus Development Conference, NIH",
                "Controlled Clinical Trial",
                "Corrected and Republished Article",
                "Dictionary",
                "Directory",
                "Duplicate Publication",
                "Editorial",
                "Evaluation Studies",
                "Festschrift",
                "Government Publications",
                "Guideline",
                "Historical Article",
                "Interview",
                "Journal Article",
                "Lectures",
                "Legal Cases",
                "Legislation",
                "Letter",
                "Meta-Analysis",
                "Multicenter Study",
                "News",
                "Newspaper Article",
                "Overall",
                "Patient Education Handout",
                "Periodical Index",
                "Practice Guideline",
                "Published Erratum",
                "Randomized Controlled Trial",
                "Retraction of Publication",
                "Retracted Publication",
                "Review",
                "Review, Multicase",
                "Review of Reported Cases",
                "Review, Tutorial",
                "Scientific Integrity Review",
                "Technical Report",
                "Twin Study",
                "Validation Studies"
            };
        }

        public static String[] getShortPublicationTypes() {
            // Short subset drawn from the full list, in the same alphabetical order.
            return new String[] {
                "Bibliography",
                "Biography",
                "Clinical Trial",
                "Editorial",
                "Journal Article",
                "Lectures",
                "Letter",
                "Review"
            };
        }

        public static String[] getLanguages() {
            return new String[] {
                "Chinese",
                "English",
                "French",
                "German",
                "Italian",
                "Japanese",
                "Russian",
                "Spanish"
            };
        }

        public boolean getAllowsChildren() {
            // A leaf never accepts children, so views and drop handling treat it as terminal.
            return false;
        }

        public boolean isLeaf() {
            return true;
        }
    }
}
