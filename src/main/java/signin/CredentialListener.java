/*
 * Declares callbacks for requesting, resolving and saving credentials, each tied to an integer
 * request code and a CredentialResultListener to notify.
 */
package signin;

public interface CredentialListener {
    boolean onCredentialsRequested(int credentialsRequest, CredentialResultListener resultListener);

    void onCredentialResolved(int credentialsRequest,
                               CredentialResultListener resultListener, int resultCode);

    void onCredentialSaved(String email, String passwordOrToken,
                           CredentialResultListener resultListener);
}
