/*
 * Part of the NCBI E-utilities and Google Scholar stand-in (stubs/): one citation of the stand-in's
 * data set, stubs/eutils/pubmed.xml, with the fields its searches look at.
 */
package stub.eutils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Element;

class Citation {
	static final List<String> MONTHS = Arrays.asList("jan", "feb", "mar", "apr", "may", "jun", "jul",
			"aug", "sep", "oct", "nov", "dec");

	final Element xml;
	final String pmid, title, abstractText, journal, isoAbbreviation, journalTitle, issn, nlmId, language;
	final String volume, issue, pages, dateText;
	/** Publication date as yyyymmdd; a missing month or day counts as 1. */
	final int date;
	/** "lastname initials" in lower case, in list order. */
	final List<String> authors = new ArrayList<String>();
	final List<String> authorLabels = new ArrayList<String>();
	final List<String> descriptors = new ArrayList<String>();
	final Set<String> majorDescriptors = new LinkedHashSet<String>();
	final Set<String> qualifiers = new LinkedHashSet<String>();
	final List<String> chemicals = new ArrayList<String>();
	final List<String> publicationTypes = new ArrayList<String>();

	Citation(Element article) {
		xml = article;
		Element mc = article.element("MedlineCitation");
		Element art = mc.element("Article");
		Element journalEl = art.element("Journal");
		Element ji = journalEl.element("JournalIssue");
		pmid = mc.elementTextTrim("PMID");
		title = art.elementTextTrim("ArticleTitle");
		Element abs = art.element("Abstract");
		abstractText = abs == null ? null : abs.elementTextTrim("AbstractText");
		journal = mc.element("MedlineJournalInfo").elementTextTrim("MedlineTA");
		nlmId = mc.element("MedlineJournalInfo").elementTextTrim("NlmUniqueID");
		String iso = journalEl.elementTextTrim("ISOAbbreviation");
		isoAbbreviation = iso.endsWith(".") ? iso.substring(0, iso.length() - 1) : iso;
		journalTitle = journalEl.elementTextTrim("Title");
		issn = journalEl.elementTextTrim("ISSN");
		language = art.elementTextTrim("Language");
		volume = ji.elementTextTrim("Volume");
		issue = ji.elementTextTrim("Issue");
		pages = art.element("Pagination").elementTextTrim("MedlinePgn");
		Element pd = ji.element("PubDate");
		String year, month = null, day = pd.elementTextTrim("Day");
		if (pd.element("MedlineDate") != null) {
			String[] parts = pd.elementTextTrim("MedlineDate").split("[ -]");
			year = parts[0];
			if (parts.length > 1)
				month = parts[1];
			dateText = pd.elementTextTrim("MedlineDate");
		} else {
			year = pd.elementTextTrim("Year");
			month = pd.elementTextTrim("Month");
			dateText = year + (month == null ? "" : " " + month) + (day == null ? "" : " " + day);
		}
		int m = month == null ? 1 : MONTHS.indexOf(month.toLowerCase()) + 1;
		date = Integer.parseInt(year) * 10000 + Math.max(m, 1) * 100 + (day == null ? 1 : Integer.parseInt(day));
		for (Object o : art.element("AuthorList").elements("Author")) {
			Element a = (Element) o;
			String label = a.elementTextTrim("LastName") + " " + a.elementTextTrim("Initials");
			authorLabels.add(label);
			authors.add(label.toLowerCase());
		}
		for (Object o : mc.element("MeshHeadingList").elements("MeshHeading")) {
			Element h = (Element) o;
			Element d = h.element("DescriptorName");
			String name = d.getTextTrim();
			descriptors.add(name.toLowerCase());
			boolean major = "Y".equals(d.attributeValue("MajorTopicYN"));
			for (Object q : h.elements("QualifierName")) {
				qualifiers.add(((Element) q).getTextTrim().toLowerCase());
				major |= "Y".equals(((Element) q).attributeValue("MajorTopicYN"));
			}
			if (major)
				majorDescriptors.add(name.toLowerCase());
		}
		Element chemList = mc.element("ChemicalList");
		if (chemList != null) {
			for (Object o : chemList.elements("Chemical"))
				chemicals.add(((Element) o).elementTextTrim("NameOfSubstance").toLowerCase());
		}
		for (Object o : art.element("PublicationTypeList").elements("PublicationType"))
			publicationTypes.add(((Element) o).getTextTrim().toLowerCase());
	}

	int year() {
		return date / 10000;
	}

	/** Lower-case words of a text; runs of other characters separate them. */
	static List<String> words(String text) {
		List<String> list = new ArrayList<String>();
		if (text != null) {
			for (String w : text.toLowerCase().split("[^a-z0-9]+"))
				if (w.length() > 0)
					list.add(w);
		}
		return list;
	}

	/** The texts a field searches, each matched on its own. */
	List<String> texts(String field) {
		// Only the tags TI, AB, TIAB, TW and ALL name any text here; every other tag, such as AU
		// or MH, gives an empty list, so hasPhrase is false for it, whereas PubMed searches many
		// more field tags.
		List<String> t = new ArrayList<String>();
		if (field.equals("TI") || field.equals("TIAB") || field.equals("TW") || field.equals("ALL"))
			t.add(title);
		if (field.equals("AB") || field.equals("TIAB") || field.equals("TW") || field.equals("ALL"))
			t.add(abstractText);
		if (field.equals("TW") || field.equals("ALL")) {
			t.addAll(descriptors);
			t.addAll(qualifiers);
			t.addAll(chemicals);
		}
		if (field.equals("ALL")) {
			t.addAll(authors);
			t.add(journal);
			t.add(journalTitle);
			t.addAll(publicationTypes);
		}
		return t;
	}

	/** Whether the words of the phrase stand one after the other in one of the field's texts. */
	boolean hasPhrase(String field, String phrase) {
		List<String> needle = words(phrase);
		if (needle.isEmpty())
			return false;
		for (String text : texts(field)) {
			List<String> hay = words(text);
			if (java.util.Collections.indexOfSubList(hay, needle) >= 0)
				return true;
		}
		return false;
	}

	/** Number of MeSH headings this citation shares with the other. */
	int sharedHeadings(Citation other) {
		int n = 0;
		for (String d : descriptors)
			if (other.descriptors.contains(d))
				n++;
		return n;
	}
}
