/*
 * The message follows the flag: true gives "signed in" and false gives "sign-in cancelled".
 * isSuccess returns the same flag.
 */
package signin.result;

/**
 * The end of a sign-in flow that gave no credential: cancelled by the user or refused.
 */
public class AuthResult extends Exception {
    private final boolean success;

    public AuthResult(boolean success) {
        super(success ? "signed in" : "sign-in cancelled");
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
