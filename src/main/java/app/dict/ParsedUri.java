/*
 * Splits a reference into scheme, path, query and fragment in a fixed order: fragment first, then
 * scheme, then the choice between an opaque and a hierarchical rest, then query, with the
 * remainder as path. When a base is given, its fields are copied first and the parts found in ref
 * overwrite them, so relative references inherit what they leave out. The path keeps everything
 * after the scheme colon, including any "//" authority, which is never split out. toString
 * reassembles the non-empty parts with their separators.
 */
package app.dict;

/**
 * Reference split into scheme, path, query and fragment; a null field means that part is absent.
 */
public class ParsedUri {
    protected String scheme;
    protected String path;
    protected String query;
    protected String fragment;

    protected ParsedUri() {
    }

    /**
     * Fields not present in ref keep the values copied from base, so a fragment-only ref keeps the
     * base scheme, path and query.
     */
    public static ParsedUri parse(ParsedUri base, String ref) {
        /*
          reference    = [ absoluteURI | relativeURI ] [ "#" fragment ]

          absoluteURI  = scheme ":" ( hier_part | opaque_part )
          relativeURI  = ( net_path | abs_path | rel_path ) [ "?" query ]

          hier_part    = ( net_path | abs_path ) [ "?" query ]
          opaque_part  = uric_no_slash *uric

          uric_no_slash = unreserved | escaped | ";" | "?" | ":" | "@" |
                          "&" | "=" | "+" | "$" | ","

          net_path     = "//" authority [ abs_path ]
          abs_path     = "/"  path_segments
          rel_path     = rel_segment [ abs_path ]

          rel_segment  = 1*( unreserved | escaped |
                             ";" | "@" | "&" | "=" | "+" | "$" | "," )

          scheme       = alpha *( alpha | digit | "+" | "-" | "." )
        */

        ParsedUri uri;
        if (base == null) {
            uri = new ParsedUri();
        } else {
            // Copying keeps base unchanged, because every later write goes to uri.
            uri = new ParsedUri(base);
        }
        // The fragment is cut off first, so a '?' or ':' after '#' stays in the fragment.
        final int indexOfFragment = ref.indexOf('#');
        if (indexOfFragment >= 0) {
            uri.fragment = ref.substring(indexOfFragment + 1);
            ref = ref.substring(0, indexOfFragment);
        } else {
            // An absent fragment is always cleared, even when base had one.
            uri.fragment = null;
        }
        // An empty remainder keeps all the base parts, so "#top" against a base parsed from "/x?y"
        // gives "/x?y#top".
        if (ref.length() == 0) {
            return uri; /* fragment-only reference */
        }
        boolean hasSchema = false;
        final char firstChar = ref.charAt(0);
        // Only an ASCII letter may open a scheme; otherwise the whole ref is read as a relative
        // reference.
        if (Character.isLetter(firstChar) && (firstChar < 128)) {
            // Letters, digits, '+', '-' and '.' may follow the first letter, and the first ':'
            // after them ends the scheme, so "x-y.z:rest" gets the scheme "x-y.z".
            for (int i = 1; i < ref.length(); i++) {
                final char ch = ref.charAt(i);
                if (ch == ':') {
                    hasSchema = true;
                    uri.scheme = ref.substring(0, i);
                    // A new scheme replaces the base path and query, so nothing from base survives
                    // beside the fragment.
                    uri.path = null;
                    uri.query = null;
                    // ref now holds only what follows the colon.
                    ref = ref.substring(i + 1);
                    break;
                }
                if ((ch < 128) && Character.isLetterOrDigit(ch)) {
                    continue;
                }
                if (ch == '+' || ch == '-' || ch == '.') {
                    continue;
                }
                // Any other character ends the scan, so "a/b:c" has no scheme because '/' comes
                // before ':'.
                break;
            }
            // For "news:" the scheme is set, and path and query end up null.
            if (ref.length() == 0) {
                return uri; /* scheme-only reference */
            }
        }
        // Without a leading slash after the scheme, as in "mailto:x?y", the rest is opaque and any
        // '?' stays in the path.
        if (hasSchema && (ref.charAt(0) != '/')) {
            // Opaque part, no need to parse the path
            uri.path = ref;
            return uri;
        }
        // The query runs from the first '?' to the end, because the fragment is already gone, so
        // "/p?a?b" has the query "a?b".
        final int indexOfQuery = ref.indexOf('?');
        if (indexOfQuery >= 0) {
            uri.query = ref.substring(indexOfQuery + 1);
            ref = ref.substring(0, indexOfQuery);
        } else {
            // An absent query is cleared even when base had one, so "/new" against "/old?q" drops
            // q.
            uri.query = null;
        }
        // An empty path keeps the base path, so "?q" against a base only replaces the query.
        if (ref.length() > 0) {
            // The path replaces the base path whole and segments are not merged, so "c" against
            // the base "/a/b" gives "c", not "/a/c".
            uri.path = ref;
        }

        return uri;
    }

    /**
     * With no base, parts missing from ref stay null.
     */
    public static ParsedUri parse(String ref) {
        return parse(null, ref);
    }

    public static ParsedUri parseRelative(ParsedUri base, String ref) {
        // Same as parse(base, ref); a null base gives a plain parse.
        return parse(base, ref);
    }

    /** The dictionary key: the path of a "dictKey?request" reference. */
    public String getDictionaryName() {
        // Equals getPath; for "dictKey?type=0" this is "dictKey", and getQuery is "type=0".
        return getPath();
    }

    public String getFragment() {
        return fragment;
    }

    public String getPath() {
        return path;
    }

    public String getQuery() {
        return query;
    }

    public String getScheme() {
        return scheme;
    }

    /**
     * Composes modified URI as a String.
     *
     * @return composed URI reference
     */
    public String toString() {
        // Empty parts are left out along with their separators, so an empty query adds no '?'.
        final StringBuffer sb = new StringBuffer();
        if (scheme != null && scheme.length() > 0) {
            sb.append(this.scheme);
            sb.append(":");
        }
        if (path != null && path.length() > 0) {
            sb.append(this.path);
        }
        // parse("p?#").toString() gives "p", because both empty parts are dropped.
        if (query != null && query.length() > 0) {
            sb.append('?');
            sb.append(this.query);
        }
        if (fragment != null && fragment.length() > 0) {
            sb.append('#');
            sb.append(this.fragment);
        }
        return sb.toString();
    }

    /**
     * Copies all four fields; base must not be null.
     */
    public ParsedUri(ParsedUri base) {
        // Strings are immutable, so sharing them with base cannot change base.
        this.scheme = base.scheme;
        this.path = base.path;
        this.query = base.query;
        this.fragment = base.fragment;
    }
}
