/*
 * Raised when a resource needed while reading data cannot be obtained.
 */
package app.codec2;

import app.errors.FormatException;

public class ResourceException extends FormatException {
    public ResourceException() {
    }

    public ResourceException(String message) {
        super(message);
    }
}
