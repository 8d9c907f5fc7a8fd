/*
 * Hosts credential and sign-in requests by forwarding each CredentialListener call, and every
 * activity result, to a CredentialManager created in onCreate.
 */
package signin;

import android.content.Intent;
import android.os.Bundle;

import login.DialogActivity;

public class CredentialActivity extends DialogActivity implements CredentialListener {
    private CredentialManager credentialManager;

    @Override
    public boolean onCredentialsRequested(int hintString, CredentialResultListener callback) {
        return credentialManager.requestCredentials(hintString, callback);
    }

    public void startSignIn(AccountSelectionListener accountSelectionListener) {
        // getStringExtra yields null when the extra is absent, and startSignInFlow then sets no
        // account name.
        String accountName = getIntent().getStringExtra("accountName");
        credentialManager.startSignInFlow(accountName, accountSelectionListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager handles request codes 10000 to 10003 before the superclass sees the result.
        credentialManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialManager = new CredentialManager(this);
    }


    @Override
    public void onCredentialResolved(final int hintString, CredentialResultListener callback, final int types) {
        // Forwards to requestHint, which opens the hint picker; the user's choice comes back
        // through onActivityResult.
        credentialManager.requestHint(hintString, callback, types);
    }

    @Override
    public void onCredentialSaved(String email, String password, CredentialResultListener callback) {
        credentialManager.saveCredential(email, password, callback);
    }

}
