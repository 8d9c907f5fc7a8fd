/*
 * Runs sign-up through the host activity's credential flow. When the activity implements
 * CredentialListener, this dialog passes itself as the CredentialResultListener, and the activity
 * answers through the sign-in callbacks. Each request is skipped quietly when the activity lacks
 * that interface, except sign-in, which falls back to the error path. Success and error both close
 * the whole dialog chain.
 */
package account.ui;

import android.view.WindowManager;

import com.google.android.gms.auth.api.credentials.Credential;

import com.fenlerel.connect.client.connect.ConnectManager;

import signin.CredentialListener;
import signin.CredentialResultListener;

import login.DialogActivity;

class CredentialSignUpDialog extends SignUpDialog implements CredentialResultListener {
    /**
     * Reorders the arguments for the superclass, which takes the parent dialog last.
     */
    CredentialSignUpDialog(ConnectManager connectClient, SignUpDialog dialog, String trackingName, int theme, boolean cancelable) {
        super(connectClient, trackingName, theme, cancelable, dialog);
    }

    /**
     * Clears the refresh flag on the settings dialog, when one exists, before a credential request
     * or save is handed to the activity.
     */
    private void disableInteraction() {
        UserSettingsDialog settingsDialog = getConnectClient().getSettingsDialog();
        if (settingsDialog != null)
            settingsDialog.setNeedsRefresh(false);
    }

    void startCredentialRequest() {
        DialogActivity activity = getConnectClient().getActivity();
        if (activity instanceof CredentialListener) {
            disableInteraction();
            CredentialResultListener resultListener = this;
            ((CredentialListener) activity).onCredentialsRequested(getHintRequestCode(), resultListener);
        }
    }

    void startCredentialSave() {
        DialogActivity activity = getConnectClient().getActivity();
        if (activity instanceof CredentialListener) {
            disableInteraction();
            // Hides the soft keyboard before the activity's credential flow takes over.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            CredentialListener listener = (CredentialListener) activity;
            CredentialResultListener resultListener = this;
            listener.onCredentialResolved(getHintRequestCode(), resultListener, getResolveRequestCode());
        }
    }

    @Override
    public void onCredentialRetrieved(Credential credential) {

    }

    @Override
    public void onCredentialsUnavailable() {

    }

    void requestCredentialSignIn(String email, String pass) {
        DialogActivity activity = getConnectClient().getActivity();
        if (activity instanceof CredentialListener) {
            ((CredentialListener) activity).onCredentialSaved(email, pass, this);
        } else {
            // Without a credential-capable activity the sign-in fails at once, which closes every
            // dialog in the chain.
            onSignInError();
        }
    }

    @Override
    public void onSignInCancelled() {
        // Repeats the resolve call made by startCredentialSave, but without clearing the refresh
        // flag or hiding the keyboard.
        DialogActivity activity = getConnectClient().getActivity();
        if (activity instanceof CredentialListener) {
            CredentialResultListener resultListener = this;
            ((CredentialListener) activity).onCredentialResolved(getHintRequestCode(), resultListener, getResolveRequestCode());
        }
    }

    @Override
    public void onSignInStarted() {

    }

    @Override
    public void onSignInFinished() {
        // Closes this dialog and every parent above it.
        dismissAll();
    }

    @Override
    public void onSignInError() {
        dismissAll();
    }

    /**
     * Protected so subclasses can supply another resolve code; it always goes to the activity
     * together with the hint code.
     */
    protected int getResolveRequestCode() {
        return 3;
    }

    int getHintRequestCode() {
        return 1;
    }
}
