/*
 * Changes the signed-in user's password from three fields: old, new and repeat. A submit button or
 * the keyboard action on the repeat field starts validation. Validation needs all three fields
 * filled and the new and repeat values identical before the change request is sent under a loading
 * dialog. On success, the new password is offered for credential sign-in under the account id and
 * the password change is broadcast. Both the sign-in finished and the sign-in error callbacks then
 * show the same changed-password message.
 */
package account.ui;

import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ErrorCallback;
import api.result.ApiCall;
import api.result.ApiResult;
import app.auth.PasswordChangedReceiver;
import com.fenlerel.connect.client.utils.LoadingDialogWrapper;

public class ChangePasswordDialog extends CredentialSignUpDialog {
    public ChangePasswordDialog(ConnectManager connectClient) {
        // There is no parent dialog, so this one starts its own chain.
        super(connectClient, null, "DialogChangePassword", R.string.change_password_title, true);

        applySecureFlag();


        LayoutInflater.from(getContext()).inflate(R.layout.f, getContainer());
        // One button submits and the other just dismisses without any request.
        findViewById(R.id.f).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndChangePassword();
            }
        });
        findViewById(R.id.e).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ((EditText) findViewById(R.id.P)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter arrives as a down and an up event. Ignoring the up event makes
                // one press submit once. Enter on the down event submits; other keys fall through.
                if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return false;

                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        validateAndChangePassword();
                        return true;
                    }
                }

                // Soft keyboards usually send Done with a null event, so the action id is checked
                // here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndChangePassword();
                    return true;
                }

                return false;
            }
        });
    }

    private void changePassword(final String oldPassword, final String newPassword) {
        final ApiCall<Void> apiCall = getConnectClient().getUser().changePassword(oldPassword, newPassword);
        LoadingDialogWrapper.withLoadingDialog(getContext(), apiCall)
                .executeWithCallback(new ErrorCallback() {
                    @Override
                    public void onFailure(ApiException ex, boolean cancelled) {
                        onChangePasswordResult(newPassword, ApiResult.errorCodeOf(ex), cancelled);
                    }
                });
    }

    private void onChangePasswordResult(String newPassword, ApiErrorCode errorCode, boolean cancelled) {
        if (errorCode == null) {
            // The account id is used as the credential identifier, paired with the new password.
            requestCredentialSignIn(getConnectClient().getAccountId(), newPassword);
            PasswordChangedReceiver.INSTANCE.sendPasswordChanged();
        } else if (errorCode == ApiErrorCode.passwordDoesNotMatch) {
            // This code means the old password was wrong.
            showErrorResource(R.string.wrong_password_message);
        } else if (!cancelled) {
            handleApiError(errorCode);
        }
    }

    private void validateAndChangePassword() {
        // The order is relied on below: index 0 is the old password, 1 the new one and 2 the
        // repeat.
        final int[] passIds = {
                R.id.F,
                R.id.B,
                R.id.P
        };

        if (!validateFieldsFilled(R.string.fill_all_fields_message, passIds))
            return;

        TextView oldPassView = findViewById(passIds[0]);
        final String oldPassword = oldPassView.getText().toString();

        TextView newPassView = findViewById(passIds[1]);
        final String newPassword = newPassView.getText().toString();

        TextView repeatPassView = findViewById(passIds[2]);
        // An exact string comparison. A mismatch stops before any network call.
        if (!newPassword.equals(repeatPassView.getText().toString())) {
            showErrorResource(R.string.passwords_mismatch_message);
            return;
        }

        NetworkActionHelper.executeIfConnected(getActivity(), new NetworkActionHelper.NetworkAction() {
            @Override
            public void execute() throws Throwable {
                changePassword(oldPassword, newPassword);
            }
        });
    }

    @Override
    public void onSignInFinished() {
        super.onSignInFinished();
        showMessageResource(R.string.password_changed_message);
    }

    @Override
    public void onSignInError() {
        super.onSignInError();
        showMessageResource(R.string.password_changed_message);
    }

    @Override
    public void show() {
        super.show();

        TextView oldPass = findViewById(R.id.F);
        // Focus goes to the old password field when the view exists.
        if (oldPass != null)
            oldPass.requestFocus();
    }
}
