/*
 * Gives syntax failures a distinct subtype, so callers can catch them apart from other
 * FormatException errors while keeping the same message rules.
 */
package app.errors;

/**
 * Syntax failures while reading a file, a record or a URI reference; all constructors pass straight to the base.
 */
public class ParseException2 extends FormatException {
    public ParseException2() {
        super();
    }

    public ParseException2(String message) {
        super(message);
    }

    public ParseException2(Throwable cause) {
        super(cause);
    }
}
