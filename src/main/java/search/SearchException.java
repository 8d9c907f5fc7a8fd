package search;

/**
 * A pronunciation search failed; code tells why (2: the dictionary has no audio server).
 */
public class SearchException extends Exception {
    public SearchException(int code) {
        super("Search error " + code);
    }
}
