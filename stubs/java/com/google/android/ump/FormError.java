/*
 * Stand-in for Google's User Messaging Platform (user-messaging-platform), which Maven Central does
 * not serve. With no consent server, consent is "not required": no form is ever shown.
 */
package com.google.android.ump;

/** A consent request or form failure; nothing fails here, so none is made. */
public final class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
