package app.uri;

/**
 * Syntax failures while reading a URI reference; all constructors pass straight to the base.
 */
public class UriSyntaxException extends UriException {
    public UriSyntaxException() {
        super();
    }

    public UriSyntaxException(String message) {
        super(message);
    }

    public UriSyntaxException(Throwable cause) {
        super(cause);
    }
}
