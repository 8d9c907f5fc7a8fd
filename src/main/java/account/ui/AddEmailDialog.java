/*
 * Collects an email address and requests a sign-up code for it with the token given at
 * construction. The constructor fills the form in one of two ways. It uses the email already
 * entered in the sign-up flow, or it starts credential saving, in which case a retrieved
 * credential fills the field and submits at once. Submitting checks that the field is filled and
 * is a valid email, then sends the request through `NetworkActionHelper`. `onAddEmailResult`
 * closes the dialogs on success or shows an error for the returned code.
 */
package account.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;

public class AddEmailDialog extends CredentialSignUpDialog {
    /**
     * Set once in the constructor and sent with every sign-up code request.
     */
    private String token;

    AddEmailDialog(ConnectManager connectClient, SignUpDialog parent, String token) {
        super(connectClient, parent, "DialogAddEmail", R.string.c, false);
        this.token = token;

        LayoutInflater.from(getContext()).inflate(R.layout.add_email_form, getContainer());
        findViewById(R.id.j).setOnClickListener(this::onSubmitClick);
        // The host builds a different message when a friend invite id is present than when it is
        // empty or null.
        String message = getConnectClient().getHost().buildMessage(!TextUtils.isEmpty(getFriendInviteId()));
        ((TextView) findViewById(R.id.m)).setText(message);
        // `getEnteredEmail` is shared with the other sign-up dialogs, so an email typed earlier is
        // restored here. With none stored, credential saving starts and `onCredentialRetrieved`
        // may fill the field later.
        String email = SignUpDialog.getEnteredEmail();
        if (!TextUtils.isEmpty(email))
            getEmailField().setText(email);
        else
            startCredentialSave();
    }

    private void addEmail() {
        ConnectManager connectClient = getConnectClient();
        connectClient.requestSignUpCode(getEmailText(), this::onAddEmailResult, token);
    }

    private String getEmailText() {
        return getEmailField().getText().toString();
    }

    private EditText getEmailField() {
        return findViewById(R.id.u);
    }

    private void onSubmitClick(View v) {
        validateAndSubmit();
    }

    /**
     * Both success and failure arrive here, and a null error code from `errorCodeOf` means
     * success. A ready user gets the invite cancelled and every dialog dismissed. Otherwise the
     * root dialog is told it closed and only this chain is dismissed. The toast shows in both
     * success cases.
     */
    private void onAddEmailResult(ApiException ex, boolean cancelled) {
        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
        if (errorCode == null) {
            if (getConnectClient().isUserReady()) {
                cancelInvite();
                dismissAll();
            } else {
                getRootDialog().onClosed();
                dismissChain();
            }

            Toast.makeText(getContext(), R.string.request_sent_message, Toast.LENGTH_LONG).show();
        } else if (errorCode == ApiErrorCode.identityAlreadyExists) {
            showErrorResource(R.string.email_in_use_message);
        } else if (errorCode == ApiErrorCode.invalidEmail) {
            showErrorResource(R.string.Q);
        } else if (!cancelled) {
            handleApiError(errorCode);
        }
    }

    private void validateAndSubmit() {
        // The fill check runs first, so the format error only appears for a non-empty field.
        if (validateFieldsFilled(R.string.u, R.id.u)) {
            if (!SignUpDialog.isValidEmail(getEmailText())) {
                showErrorResource(R.string.Q);
            } else {
                NetworkActionHelper.executeIfConnected(getActivity(), () -> addEmail());
            }
        }
    }

    @Override
    protected int getResolveRequestCode() {
        return 1;
    }

    /**
     * Puts the credential id in the email field and submits without waiting for the user.
     */
    @Override
    public void onCredentialRetrieved(Credential credential) {
        String email = credential.getId();

        EditText text = getEmailField();
        text.setText(email);

        validateAndSubmit();
    }

    @Override
    public void cancel() {
        // Once the user is ready, cancelling acts like Continue instead of closing the dialog.
        if (getConnectClient().isUserReady()) {
            onContinueClicked();
        } else {
            super.cancel();
        }
    }

    @Override
    public void onSignInStarted() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(getEmailField(), InputMethodManager.SHOW_IMPLICIT);
    }
}
