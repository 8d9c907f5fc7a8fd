/*
 * Sign-in form with username and password fields, plus forgot-password, sign-up and terms links.
 * If the constructor gets an email, it fills the username and focuses the password field;
 * otherwise it starts a stored-credential request. onCredentialRetrieved fills the fields and
 * signs in at once when a password came back. attemptSignIn checks that both fields are filled and
 * that the device is online, then performSignIn saves the email and calls signIn.
 * handleSignInError maps the result, and a null code passes the id and password to
 * requestCredentialSignIn.
 */
package account.ui;

import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import api.result.ApiResult;
import api.result.ErrorCallback;
import util.AppUtils;

class CustomSignInDialog extends CredentialSignUpDialog {

    private String clientId;

    CustomSignInDialog(ConnectManager connectClient, SignUpDialog baseDialog, String clientId, String email, DialogInterface.OnDismissListener listener) {
        super(connectClient, baseDialog, "DialogSignInCustom", R.string.sign_in_title, true);

        applySecureFlag();

        this.clientId = clientId;
        View.OnClickListener loginClick = view -> attemptSignIn();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.p, getContainer());

        findViewById(R.id.X).setOnClickListener(loginClick);

        TextView forgotMyPasswordButton = findViewById(R.id.w);
        SpannableString span = new SpannableString(forgotMyPasswordButton.getText());
        // The underline span covers the whole text, from index 0 to its length.
        span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
        forgotMyPasswordButton.setText(span);
        forgotMyPasswordButton.setOnClickListener(view -> startPasswordReset());

        // The sign-up link hands this dialog and the clientId to SignUpDialog.submitSignUp with no
        // preset identity.
        findViewById(R.id.u0).setOnClickListener(view -> SignUpDialog.submitSignUp(CustomSignInDialog.this, null, clientId));

        EditText passwordEditText = findViewById(R.id.H);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter press sends a down and an up event; up returns false, so only
                // the down event starts sign-in and one press submits once.
                if (event != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        return false;
                    }

                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        attemptSignIn();
                        return true;
                    }
                }

                // Soft-keyboard Done, which comes with a null event, also submits.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    attemptSignIn();
                    return true;
                }

                return false;
            }
        });

        TextView tosTextView = findViewById(R.id.b0);
        span = new SpannableString(tosTextView.getText());
        span.setSpan(new UnderlineSpan(), 0, span.length(), 0);
        tosTextView.setText(span);

        Window window = getWindow();
        // The keyboard starts hidden; focus requests below do not force it open.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A known email skips the credential request, since that request would only suggest an
        // account again.
        if (email != null) {
            setUsername(email);
            findViewById(R.id.H).requestFocus();
        } else {
            // request credentials, no need for another hint
            startCredentialRequest();
        }

        if (listener != null) {
            setOnDismissListener(listener);
        }
    }

    private CharSequence getUsernameText() {
        return ((TextView) findViewById(R.id.F0)).getText();
    }

    private void startPasswordReset() {
        // The current username text is passed so the reset dialog can start from the typed
        // account.
        AppUtils.showDialog(new ForgotPasswordDialog(getConnectClient(), this, clientId, getUsernameText()));
    }

    @Override
    int getHintRequestCode() {
        // Hint request code for this form; CredentialDialog uses 3.
        return 2;
    }

    /**
     * Codes are checked in order, and the handled flag matters only in the last branch, so a wrong
     * password shows its message even when handled. For example, accountNotFound or
     * identityNotFound offers SignUpDialog.askToRetrySubmit with the same id.
     */
    private void handleSignInError(String id, String password, ApiErrorCode errorCode, boolean handled) {
        // A null code is treated as success: the typed id and password go to
        // requestCredentialSignIn.
        if (errorCode == null) {
            requestCredentialSignIn(id, password);
        } else if (errorCode.in(ApiErrorCode.passwordDoesNotMatch)) {
            showErrorResource(R.string.wrong_password_message);
        } else if (errorCode.in(ApiErrorCode.phoneWrongCountryCode) || errorCode == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
            showErrorResource(R.string.O);
        } else if (errorCode.in(ApiErrorCode.lockedOutAfterFailedSignIns)) {
            showErrorResource(R.string.locked_out_message);
        } else if (errorCode.in(ApiErrorCode.identityNotValidatedYet)) {
            new IdentityValidationDialog(getConnectClient(), getContext(), CustomSignInDialog.this).sendValidation(id);
        } else if (errorCode.in(ApiErrorCode.accountNotFound, ApiErrorCode.identityNotFound)) {
            SignUpDialog.askToRetrySubmit(CustomSignInDialog.this, id, clientId);
        } else if (!handled) {
            handleApiError(errorCode);
        }
    }

    private void attemptSignIn() {
        if (!validateFieldsFilled(R.string.fill_all_fields_message, R.id.F0, R.id.H)) {
            return;
        }

        NetworkActionHelper.executeIfConnected(getActivity(), new NetworkActionHelper.NetworkAction() {
            @Override
            public void execute() throws Throwable {
                performSignIn();
            }
        });
    }

    @Override
    public void onCredentialRetrieved(Credential credential) {
        super.onCredentialRetrieved(credential);

        // The username is always replaced with the credential id, even when no password came with
        // it.
        setUsername(credential.getId());
        String password = credential.getPassword();
        // A null or empty password focuses the password field instead of signing in at once.
        if (password != null && password.length() > 0) {
            ((TextView) findViewById(R.id.H)).setText(credential.getPassword());
            attemptSignIn();
        } else {
            findViewById(R.id.H).requestFocus();
        }
    }

    @Override
    public void onCredentialsUnavailable() {
        // Clearing the username leaves the form empty for manual entry.
        setUsername("");
    }

    @Override
    public void onSignInStarted() {
        setUsername("");
    }

    private void setUsername(String username) {
        ((TextView) findViewById(R.id.F0)).setText(username);
    }

    private void performSignIn() {
        String id = getUsernameText().toString();
        String password = ((TextView) findViewById(R.id.H)).getText().toString();

        // The email is saved before the request, so it is kept whether sign-in succeeds or fails.
        SignUpDialog.saveSavedEmail(id);
        getConnectClient().signIn(id, password, new ErrorCallback() {
            @Override
            public void onFailure(ApiException ex, boolean handled) {
                ApiErrorCode val = ApiResult.errorCodeOf(ex);
                handleSignInError(id, password, val, handled);
            }
        }, clientId);
    }
}
