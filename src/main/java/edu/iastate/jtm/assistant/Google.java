/*
 * Appends a URL-encoded term, optionally wrapped in double quotes, to a fixed Google search
 * prefix.
 */
package edu.iastate.jtm.assistant;

import java.net.URLEncoder;

/**
 * <code>Google</code> builds Google search URLs for a term.
 */
public class Google {
    private static final String quickSearch = 
        "http://www.google.com/search?hl=en&q=";

    public static String quickUrl (String term, boolean quote) {
        if (quote) {
            term = "\"" + term + "\"";
        }
        // For example, red cell with quoting on becomes %22red+cell%22, encoded in the platform's
        // default charset.
        return quickSearch + URLEncoder.encode (term);
    }
    
    public static String quickSearchUrl (String term) {
        return quickUrl (term, false);
    }

}
