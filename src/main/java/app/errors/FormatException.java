/*
 * Root of the app's checked format errors; a cause passed in shows up only as its type and text,
 * never with its own stack trace.
 */
package app.errors;

/**
 * Checked base for format and URI errors; the cause constructor keeps only the cause's text.
 */
public class FormatException extends Exception {
    public FormatException() {
        super();
    }

    public FormatException(String reason) {
        super(reason);
    }

    public FormatException(Throwable cause) {
        // Only cause.toString() becomes the message, so the cause itself is not chained and its
        // stack trace is lost.
        super(cause.toString());
    }
}
