/*
 * Both constructors build the message from the code, so the code shows in the text as well as
 * through getErrorCode. For example, code 8 with message x gives "Search error 8: x".
 */
package search;

/**
 * A pronunciation search or audio list download failed; code tells why (1: no renderer, 2: the
 * dictionary has no audio server, 3 and 7: reading failed, 4 and 5: a reply of no or an unknown
 * content type, 8: the server's error message).
 */
public class SearchException extends Exception {
    private final int code;

    public SearchException(int code) {
        super("Search error " + code);
        this.code = code;
    }

    public SearchException(int code, String message) {
        super("Search error " + code + ": " + message);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
