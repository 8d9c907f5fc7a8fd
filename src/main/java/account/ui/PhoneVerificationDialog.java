/*
 * Takes the SMS code for a phone number and verifies it. On success it closes the sign-up chain.
 * `submitCode` requires a filled code field, marks the dialog busy and sends `identity`, the typed
 * code and `source` to `verifyPhoneNumber`. The result comes back through `handleErrorCode`, and
 * any failure is left to the base form dialog. The Change action reopens `AddPhoneNumberDialog`,
 * passing `source` where that dialog expects its pending token.
 */
package account.ui;

import android.widget.TextView;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;

public class PhoneVerificationDialog extends ConnectFormDialog {

    PhoneVerificationDialog(ConnectManager connectClient, SignUpDialog parent, String phone, String pendingToken) {
        super(connectClient, "DialogAddPhoneVerificationSMS", R.string.f,
                parent, pendingToken, phone, R.layout.e);
        String message = BaseApplication.getInstance().getString(R.string.code_sent_message, phone);
        ((TextView) findViewById(R.id.D)).setText(message);
    }

    private void onVerifyResult(ApiException ex, boolean cancelled) {
        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
        handleErrorCode(errorCode, cancelled);
    }

    @Override
    void handleErrorCode(ApiErrorCode errorCode, boolean cancelled) {
        if (errorCode == null) {
            // A ready user gets the invite cancelled and everything dismissed. Otherwise the
            // entered data is cleared and only this chain closes after the root is notified.
            if (getConnectClient().isUserReady()) {
                cancelInvite();
                dismissAll();
            } else {
                clearEnteredData();
                getRootDialog().onClosed();
                dismissChain();
            }
        } else {
            super.handleErrorCode(errorCode, cancelled);
        }
    }

    @Override
    protected void onSubmit() {
        submitCode();
    }

    protected void submitCode() {
        if (!validateFieldsFilled(R.string.enter_verification_code_message, R.id.g))
            return;

        // Set before the request is sent, to show that a verification call is in progress.
        busy = true;

        getConnectClient().verifyPhoneNumber(identity, getInputValue(), this::onVerifyResult, source);
    }

    @Override
    protected void onChangeClicked() {
        AddPhoneNumberDialog dlg = new AddPhoneNumberDialog(getConnectClient(), getRootDialog(), source);
        showNextDialog(dlg);
    }

    @Override
    protected int getDialogType() {
        return 3;
    }
}
