package app.uri;

/**
 * Checked base for URI errors; the cause constructor keeps only the cause's text.
 */
public class UriException extends Exception {
    public UriException() {
        super();
    }

    public UriException(String reason) {
        super(reason);
    }

    public UriException(Throwable cause) {
        // Only cause.toString() becomes the message, so the cause itself is not chained and its
        // stack trace is lost.
        super(cause.toString());
    }
}
