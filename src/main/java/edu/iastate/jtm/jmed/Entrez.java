/*
 * Maps Entrez database numbers to their names and builds web links to records and MeSH searches.
 * The int constants index the databases array, which EUtility.setDatabase reads to build its &db=
 * parameter.
 */
package edu.iastate.jtm.jmed;

public class Entrez {
/**
 * Each value is the position of its name in databases, so the two must keep the same order.
 */
public static final int PUBMED = 0;
public static final int PROTEIN = 1;
public static final int NUCLEOTIDE = 2;
public static final int STRUCTURE = 3;
public static final int GENOME = 4;
public static final int BOOKS = 5;
public static final int CANCERCHROMOSOMES = 6;
public static final int CDD = 7;
public static final int DOMAINS = 8;
public static final int GENE = 9;
public static final int GENOMEPRJ = 10;
public static final int GENSAT = 11;
public static final int GEO = 12;
public static final int GDS = 13;
public static final int HOMOLOGENE = 14;
public static final int JOURNALS = 15;
public static final int MESH = 16;
public static final int NCBISEARCH = 17;
public static final int NLMCATALOG = 18;
public static final int OMIM = 19;
public static final int PMC = 20;
public static final int POPSET = 21;
public static final int PROBE = 22;
public static final int PCASSAY = 23;
public static final int PCCOMPOUND = 24;
public static final int PCSUBSTANCE = 25;
public static final int SNP = 26;
public static final int TAXONOMY = 27;
public static final int UNIGENE = 28;
public static final int UNISTS = 29;

/**
 * Package-private, and an index outside 0 to 29 makes the lookup throw.
 */
static final String[] databases = {
    "pubmed", "protein", "nucleotide", "structure", "genome", "books",
    "cancerchromosomes", "cdd", "domains", "gene", "genomeprj", "gensat", "geo", "gds", "homologene",
    "journals", "mesh", "ncbisearch", "nlmcatalog", "omim", "pmc", "popset", "probe",
    "pcassay", "pccompound", "pcsubstance", "snp", "taxonomy", "unigene", "unists"
};

/**
 * Indexes into linkTemplates for getLink.
 */
public static final int PUBMED_LINK = 0;
public static final int JOURNAL_LINK = 1;
public static final int RELATED_ARTICLES = 2;
public static final int BOOKS_LINK = 3;

/** Associated methods: getLink() below*/
private static final String[] linkTemplates = {
// PubMed link
"http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=PubMed&list_uids=%%%&dopt=Abstract",
// Journal link
"http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Search&db=journals&term=%%%&dopt=full",
// Related citations
"http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?db=pubmed&cmd=Display&dopt=pubmed_pubmed&from_uid=%%%",
// Bookshelves
"http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?cmd=Retrieve&db=pubmed&list_uids=%%%&dopt=Books"
};

private static final String meshSearchTemplate = "http://www.ncbi.nlm.nih.gov/entrez/query.fcgi?CMD=search&DB=mesh&term=%22###%22";

/**
 * Substitutes pmid for the %%% placeholder; because replaceFirst parses its replacement, a dollar
 * sign or backslash in pmid would not be copied literally.
 */
public static String getLink(String pmid, int template) {
    return linkTemplates[template].replaceFirst("%%%", pmid);
}

/**
 * Spaces in term become plus signs, and the template already wraps the term in %22 quotes: "heart
 * attack" gives term=%22heart+attack%22.
 */
public static String getMeshSearchLink(String term) {
    return meshSearchTemplate.replaceFirst("###", term.replaceAll(" ", "+"));
}
}
