/*
 * Interface over a parsed request. parse builds a DictQueryParser and returns it only when parsing
 * succeeds, so callers get either a full result or null.
 */
package app.dict;

/**
 * What a request asks for: its type (0 words, 1 contents, 2 resource, 3 pronunciation search,
 * 4 root index, -1 cache) and the entry index it names, -1 when none.
 */
public interface DictEntry {
    /** The request of a query string, or null when it is not a valid request. */
    static DictEntry parse(String query) {
        DictQueryParser parser = new DictQueryParser();
        return query != null && parser.parse(query) ? parser : null;
    }

    int getIndex();

    int getType();
}
