/*
 * Receives either a retrieved Credential or events for sign-in start, finish, error, cancellation
 * and unavailable credentials.
 */
package signin;

import com.google.android.gms.auth.api.credentials.Credential;

public interface CredentialResultListener {
    void onCredentialRetrieved(Credential credential);
    void onSignInStarted();
    void onSignInFinished();
    void onSignInError();
    void onSignInCancelled();
    void onCredentialsUnavailable();
}
