/*
 * Step in the sign-up chain where the user types the SMS code sent to a phone identity, and
 * initialValue is shown in the sent-code message. Resend and change both open a new
 * SignUpWithPhoneDialog with the flag false or true, and resend also reports a sign-up start to
 * the host. Submitting checks that the code field is filled, then calls verifyPhoneNumber. A null
 * error code counts as success: it triggers a credential request with the stored password and
 * closes every dialog. Before closing, it cancels the invite if the user is ready, and otherwise
 * clears the stored sign-up data.
 */
package account.ui;

import android.widget.TextView;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import api.result.ApiResult;
import api.result.ErrorCallback;

class VerificationSmsDialog extends ConnectFormDialog {

    VerificationSmsDialog(ConnectManager connectClient, SignUpDialog baseDialog, String identity, int type, String initialValue) {
        super(connectClient, "DialogSignUpVerificationSMS", type, baseDialog, identity, initialValue, R.layout.s);

        String msg = BaseApplication.getInstance().getString(R.string.code_sent_message, initialValue);
        TextView message = findViewById(R.id.D);
        message.setText(msg);
    }

    private void resendCode() {
        // restart sign up
        SignUpWithPhoneDialog dlg = new SignUpWithPhoneDialog(getConnectClient(), getRootDialog(), source, false);
        showNextDialog(dlg);

        connectClient.getHost().trackSignUpStarted();
    }

    @Override
    void navigateNext() {
        // Sign-up completion is reported to the host before the base class moves on.
        connectClient.getHost().trackSignUpFinished();
        super.navigateNext();
    }

    @Override
    protected void onChangeClicked() {
        SignUpWithPhoneDialog dlg = new SignUpWithPhoneDialog(getConnectClient(), getRootDialog(), source, true);
        showNextDialog(dlg);
    }

    @Override
    protected int getDialogType() {
        return 2;
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        findViewById(R.id.t0).setOnClickListener(view -> {
            onResendClicked(VerificationSmsDialog.this);
        });

        findViewById(R.id.W).setOnClickListener(view -> onContinueClicked());
    }

    @Override
    void handleErrorCode(ApiErrorCode errorCode, boolean handled) {
        // A null code marks success; any real error goes to the base handler.
        if (errorCode == null) {
            requestCredentialSignIn(identity, SignUpDialog.getEnteredPass());

            // A ready user means sign-in finished, so only the invite is cancelled; otherwise the
            // stored entries are cleared before closing.
            if (getConnectClient().isUserReady()) {
                cancelInvite();
                dismissAll();
            } else {
                SignUpDialog.clearEnteredData();
                dismissAll();
            }
        } else {
            super.handleErrorCode(errorCode, handled);
        }
    }

    @Override
    protected void onSubmit() {
        requestVerification();
    }

    protected void requestVerification() {
        // An empty code field shows the enter-code message and sends no request.
        if (!validateFieldsFilled(R.string.enter_code_message, R.id.g)) {
            return;
        }

        // Set before the request so the form counts as busy while verification is pending.
        busy = true;

        getConnectClient().verifyPhoneNumber(identity, getInputValue(), new ErrorCallback() {
            @Override
            public void onFailure(ApiException ex, boolean handled) {
                ApiErrorCode d = ApiResult.errorCodeOf(ex);
                handleErrorCode(d, handled);
            }
        }, source);
    }

    static void onResendClicked(VerificationSmsDialog instance) {
        instance.resendCode();
    }
}
