/*
 * Parses a request query into type, index, locate method, text and language. It implements
 * DictEntry, so a successful parser is returned as the request itself. Fields are applied in the
 * order they appear, and each later field of the same name overwrites the earlier one.
 */
package app.dict;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the request part of a "dictKey?request" reference, '&'-separated: "type=T", "loc=L",
 * "txt=" with encoded text, "idx=N", "lang=xx", and a bare "data", which asks for the resource
 * (type 2) of idx. Missing fields keep their defaults: type 0 and locate method 1, so "idx=N"
 * alone shows entry N.
 */
public class DictQueryParser implements DictEntry {
    private int type;
    private int index;
    private int locateMethod;
    private int queryType;
    private String text;
    private String language;

    /** Returns false when a field is unknown or a number does not parse. */
    public boolean parse(String query) {
        // Resetting first keeps values from an earlier parse on this instance out of the new
        // result.
        type = 0;
        locateMethod = 1;
        queryType = 0;
        index = -1;
        text = null;
        language = null;
        try {
            // split drops trailing empty strings, so "idx=3&" parses. An empty field in the
            // middle, as in "idx=3&&type=1", has no '=' and is not "data", so it fails, as does an
            // empty query.
            for (String field : query.split("&")) {
                int eq = field.indexOf('=');
                // Only the first '=' splits, so "txt=a=b" gives the value "a=b".
                String name = eq < 0 ? field : field.substring(0, eq);
                String value = eq < 0 ? null : field.substring(eq + 1);
                // A bare "data" sets type 2, but a later "type=" field still overrides it.
                if (name.equals("data") && value == null) {
                    type = 2;
                } else if (value == null) {
                    return false;
                } else if (name.equals("type")) {
                    // parseInt throws NumberFormatException, a subclass of
                    // IllegalArgumentException, on a bad number, and the catch turns that into
                    // false.
                    type = Integer.parseInt(value);
                } else if (name.equals("loc")) {
                    locateMethod = Integer.parseInt(value);
                } else if (name.equals("txt")) {
                    // URLDecoder turns '+' into a space and throws IllegalArgumentException on a
                    // broken escape such as "%G1", which fails the parse.
                    text = URLDecoder.decode(value, "UTF-8");
                    // If both txt and idx appear, queryType records whichever came last.
                    queryType = 1;
                } else if (name.equals("idx")) {
                    index = Integer.parseInt(value);
                    queryType = 2;
                } else if (name.equals("lang")) {
                    language = value;
                } else {
                    return false;
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
            return false;
        }
        return true;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    /** 0 position, 1 show, 2 search with variants, 3 search with variants shown as a list, 4 cache all, 5 count. */
    public int getLocateMethod() {
        return locateMethod;
    }

    /** 1 when text is given, 2 when an index is given, 0 when neither. */
    public int getQueryType() {
        return queryType;
    }

    public String getText() {
        return text;
    }

    public String getLanguage() {
        return language;
    }
}
