/*
 * Wraps the causing exception and keeps it as the cause, along with its stack trace.
 */
package signin.result;

/**
 * A sign-in flow that failed on an error, such as the page not loading.
 */
public class AuthFailure extends Exception {
    public AuthFailure(Exception cause) {
        super(cause);
    }
}
