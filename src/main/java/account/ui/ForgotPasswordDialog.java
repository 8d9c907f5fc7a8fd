/*
 * Lets the user start a password reset by typing an email address or phone number, then confirming
 * a message that names the channel before a verification request is sent. The constructor fills
 * the field from the caller's text, or else from the phone kept in SignUpDialog's shared state
 * while its code is valid, or else from a credential request whose answer lands in
 * onCredentialRetrieved. Server errors come back through handleRequestError. A
 * pending-verification answer for a phone records SMS state in SignUpDialog and opens
 * ForgotPasswordSmsDialog. Cancelling clears SignUpDialog's entered data.
 */
package account.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.fenlerel.android.SmsReceiver;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;

import util.AppUtils;

class ForgotPasswordDialog extends CredentialSignUpDialog {
    /**
     * Account email handed on to the retry prompt and the SMS dialog; it is separate from whatever
     * the user types into the F0 field.
     */
    private String email;

    ForgotPasswordDialog(ConnectManager connectClient, SignUpDialog parentDialog, String email) {
        this(connectClient, parentDialog, email, null);
    }

    private TextView getEmailField() {
        return (TextView) findViewById(R.id.F0);
    }

    ForgotPasswordDialog(ConnectManager connectClient,
                         SignUpDialog parentDialog, String email, CharSequence initialText) {
        super(connectClient, parentDialog, "DialogForgotPassword", R.string.reset_password_title, true);

        this.email = email;

        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.h, getContainer());

        View submitButton = findViewById(R.id.v0);

        View.OnClickListener submitListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitReset();
            }
        };
        submitButton.setOnClickListener(submitListener);

        // Prefill priority: caller text first, then the stored phone, and a credential lookup only
        // when neither applies.
        if (!TextUtils.isEmpty(initialText)) {
            getEmailField().setText(initialText);
        } else if (SignUpDialog.isCodeValid()) {
            getEmailField().setText(SignUpDialog.getEnteredPhone());
        } else {
            startCredentialRequest();
        }
    }

    private void submitReset() {
        String value = getEmailField().getText().toString();
        confirmReset(value);
    }

    private void confirmReset(String value) {
        // Anything that is neither a valid email nor a valid phone stops here; otherwise the
        // channel decides the message, and requestVerification receives true for SMS.
        boolean isMail = SignUpDialog.isValidEmail(value);
        if (!isMail && !SignUpDialog.isValidPhone(value)) {
            showErrorResource(R.string.P);
        } else {
            int messageId = isMail ? R.string.reset_by_email_message : R.string.reset_by_sms_message;
            Context context = getContext();
            ToolbarDialog.showMessageDialog(context, 0, context.getString(messageId),
                    R.string.q, new Runnable() {
                @Override
                public void run() {
                    requestVerification(value, !isMail);
                }
            }, R.string.cancel);
        }
    }

    private void showPasswordResetDialog() {
        Dialog listDialog = new ForgotPasswordSmsDialog(getConnectClient(), this,
                email, getEmailField().getText().toString());
        AppUtils.showDialog(listDialog);
    }

    @Override
    public void onCredentialRetrieved(Credential credential) {
        super.onCredentialRetrieved(credential);
        String value = credential.getId();
        getEmailField().setText(value);
    }

    @Override
    public void cancel() {
        // Shared entered data is cleared first, so a later dialog does not prefill a stale phone.
        SignUpDialog.clearEnteredData();
        super.cancel();
    }

    @Override
    protected void handleRequestError(String handle, ApiException e, boolean dontShowErrors) {
        ApiErrorCode error = ApiResult.errorCodeOf(e);
        // The SMS receiver, send time and entered phone are stored before the SMS dialog opens, so
        // that dialog can read them.
        if (error == ApiErrorCode.pendingVerification && SignUpDialog.isValidPhone(handle)) {
            SignUpDialog.handleTimeoutResponse(e, 1);
            SmsReceiver.startListening();
            SignUpDialog.setSendSmsTime();
            SignUpDialog.setEnteredPhone(handle);
            showPasswordResetDialog();
        } else if (error != null && error.in(ApiErrorCode.identityNotFound, ApiErrorCode.accountNotFound)) {
            SignUpDialog.askToRetrySubmit(this, handle, email);
        } else if (error == ApiErrorCode.phoneWrongCountryCode || error == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
            showErrorResource(R.string.O);
        } else {
            super.handleRequestError(handle, e, dontShowErrors);
        }
    }
}
