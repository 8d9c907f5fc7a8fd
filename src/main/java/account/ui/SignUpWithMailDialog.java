/*
 * Handles email sign-up as a `CredentialDialog`. It fills in the base class's steps for
 * validation, input value, field setup, storing the identity and saving inputs. A link to phone
 * sign-up appears only when the host enables it. Switching first saves inputs so they can be
 * restored later. A successful sign-up shows a toast, closes or clears the flow and then offers
 * the email and password for credential sign-in. Errors other than an invalid email go to the base
 * handler.
 */
package account.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;

class SignUpWithMailDialog extends CredentialDialog {
    SignUpWithMailDialog(ConnectManager connectClient, SignUpDialog parent, String source, boolean emailInvite,
            DialogInterface.OnDismissListener listener) {
        super(connectClient, parent, "DialogSignUpWithMail", R.layout.q, source, emailInvite);

        View signUpWithPhone = findViewById(R.id.V);
        // When phone sign-up is disabled, the link is removed from the layout entirely.
        if (connectClient.getHost().isPhoneSignUpEnabled()) {
            signUpWithPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToPhoneSignUp();
                }
            });
        } else {
            signUpWithPhone.setVisibility(View.GONE);
        }

        if (listener != null)
            setOnDismissListener(listener);
    }

    private void switchToPhoneSignUp() {
        saveInputs();
        // The new dialog gets the root dialog and this dialog's `clientId`, with `emailInvite`
        // false.
        SignUpWithPhoneDialog signUpDialog = new SignUpWithPhoneDialog(getConnectClient(), getRootDialog(), clientId, false);
        showNextDialog(signUpDialog);
    }

    @Override
    protected boolean validateInput(String value) {
        // On failure the error is shown and focus returns to the email field.
        if (!isValidEmail(value)) {
            showErrorResource(R.string.Q);
            getUsernameField().requestFocus();
            return false;
        }

        return true;
    }

    @Override
    protected String getInputValue() {
        return getUsernameField().getText().toString();
    }

    @Override
    protected void setupFields(boolean requestFocus) {
        super.setupFields(requestFocus);
        String email = SignUpDialog.getEnteredEmail();
        // A stored email is used only if it is valid. Otherwise credential saving starts, but only
        // when `requestFocus` is false.
        if (!TextUtils.isEmpty(email) && isValidEmail(email))
            getUsernameField().setText(email);
        else if (!requestFocus)
            startCredentialSave();
    }

    @Override
    public void onCredentialRetrieved(Credential credential) {
        super.onCredentialRetrieved(credential);

        String email = credential.getId();
        getUsernameField().setText(email);

        String name = credential.getName();
        boolean useName = true;
        if (TextUtils.isEmpty(name)) {
            int indexOf = email.indexOf('@');
            if (indexOf != -1) {
                name = email.substring(0, indexOf);
            }
            useName = false;
        }
        getEmailField().setText(name);

        fillFromCredential(credential, useName);
    }

    @Override
    protected int getResolveRequestCode() {
        return 1;
    }

    @Override
    protected String getMessageText() {
        return getSavedEmail();
    }

    @Override
    protected void handleSignUpError(String email, String firstName, String password, ApiException ex,
            boolean cancelled) {
        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
        // The toast shows before either branch. Credential sign-in is requested in both branches,
        // after the dialogs are closed or the data is cleared.
        if (errorCode == null) {
            Toast.makeText(BaseApplication.getInstance(), R.string.request_sent_message, Toast.LENGTH_SHORT).show();
            if (getConnectClient().isUserReady()) {
                cancelInvite();
                dismissAll();
            } else {
                clearEnteredData();
            }

            requestCredentialSignIn(email, password);
        } else if (errorCode == ApiErrorCode.invalidEmail) {
            showErrorResource(R.string.Q);
            getUsernameField().requestFocus();
        } else {
            super.handleSignUpError(email, firstName, password, ex, cancelled);
        }
    }

    @Override
    protected void storeIdentity(String value) {
        saveSavedEmail(value);
    }

    @Override
    protected void saveInputs() {
        super.saveInputs();
        SignUpDialog.setEnteredEmail(getInputValue());
    }
}
