/*
 * Carries a checked FormatException through code that may only throw unchecked exceptions; rethrow
 * raises the stored exception again for the caller to handle.
 */
package app.codec2;

import app.errors.FormatException;

class CheckedWrapper extends RuntimeException {
    /**
     * The wrapped exception that rethrow throws; set once by the constructor.
     */
    protected FormatException cause;

    public CheckedWrapper(FormatException formatException) {
        this.cause = formatException;
    }

    void rethrow() throws FormatException {
        throw this.cause;
    }
}
