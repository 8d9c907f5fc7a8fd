/*
 * Base for sign-up forms with an identity field, an email field and a password field, whose layout
 * and checks come from subclasses. The constructor inflates the subclass layout, can show an
 * invite message, wires the submit and back controls, restores earlier entries and registers
 * itself as the ConnectManager pause listener; dismissChain unregisters it. Submitting runs
 * saveInputs, a fill check, the subclass validateInput and a connectivity check, then
 * performSubmit calls storeIdentity and signUpWithName. Failures come back through
 * handleSignUpError. Email and password are kept in SignUpDialog's static storage, so a later
 * dialog in the chain can refill them.
 */
package account.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.credentials.Credential;
import app.utils.ViewUtils;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import api.result.ApiResult;
import api.result.ErrorCallback;

abstract class CredentialDialog extends CredentialSignUpDialog implements ConnectManager.PauseListener {

    String clientId;

    CredentialDialog(ConnectManager connectClient, SignUpDialog baseDialog, String dialogTag, int formLayout, String clientId, boolean savePreviousValues) {
        super(connectClient, baseDialog, dialogTag, R.string.K0, true);

        applySecureFlag();

        this.clientId = clientId;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(formLayout, getContainer());

        // The invite message appears only when SignUpDialog holds a non-empty friend invite id.
        if (!TextUtils.isEmpty(SignUpDialog.getFriendInviteId())) {
            TextView message = findViewById(R.id.m);
            ViewUtils.showView(message);

            String appName = BaseApplication.getInstance().getString(R.string.app_name);
            message.setText(BaseApplication.getInstance().getString(R.string.E0, appName));
        }

        findViewById(R.id.C).setOnClickListener(view -> submitForm());

        TextView backView = findViewById(R.id.Z);
        backView.setPaintFlags(backView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        backView.setOnClickListener(view -> onBackClicked());

        // When restoring, the identity field is filled from the subclass first; setupFields then
        // refills email and password and focuses the first empty field.
        if (savePreviousValues) {
            getUsernameField().setText(getMessageText());
        }
        setupFields(savePreviousValues);
        // Set here and cleared in dismissChain, so onPause saves entries only while this chain is
        // still open.
        connectClient.setPauseListener(this);
    }

    private void onBackClicked() {
        // Entries are saved first so they are not lost when control goes back through
        // onContinueClicked.
        saveInputs();
        onContinueClicked();
    }

    private void submitForm() {
        saveInputs();

        // All three fields must be non-empty before the subclass format check runs.
        if (!validateFieldsFilled(R.string.fill_all_fields_message, R.id.F0, R.id.H, R.id.x)) {
            return;
        }

        String inputFieldValue = getFieldText(R.id.F0);
        // The subclass decides what a valid identity looks like; false stops submission here.
        if (!validateInput(inputFieldValue)) {
            return;
        }

        // performSubmit runs only when the helper finds a network connection.
        NetworkActionHelper.executeIfConnected(getActivity(), new NetworkActionHelper.NetworkAction() {
            @Override
            public void execute() throws Throwable {
                performSubmit();
            }
        });
    }

    abstract boolean validateInput(String value);

    private void showAlreadyExists(final String identity) {
        showConfirmDialog(R.string.account_exists_verify_message, R.string.r0, new Runnable() {
            @Override
            public void run() {
                // After confirmation, verification is requested with a flag telling whether the
                // identity is a valid phone number.
                requestVerification(identity, SignUpDialog.isValidPhone(identity));
            }
        });
    }

    @Override
    void dismissChain() {
        // Cleared before the chain closes so a later pause no longer saves through this dialog.
        getConnectClient().setPauseListener(null);
        super.dismissChain();
    }

    protected abstract String getMessageText();

    protected abstract String getInputValue();

    protected abstract void storeIdentity(String identity);

    @Override
    int getHintRequestCode() {
        // Hint request code for this form; CustomSignInDialog uses 2.
        return 3;
    }

    String getEmailText() {
        return getEmailField().getText().toString();
    }

    TextView getEmailField() {
        return ((TextView) findViewById(R.id.x));
    }

    String getPasswordText() {
        return getPasswordField().getText().toString();
    }

    TextView getPasswordField() {
        return ((TextView) findViewById(R.id.H));
    }

    TextView getUsernameField() {
        return ((TextView) findViewById(R.id.F0));
    }

    /**
     * Empty stored values leave the fields as they are.
     */
    protected void setupFields(boolean savePreviousValues) {
        String mail = SignUpDialog.getEnteredName();
        if (!TextUtils.isEmpty(mail))
            getEmailField().setText(mail);

        String pass = SignUpDialog.getEnteredPass();
        if (!TextUtils.isEmpty(pass))
            getPasswordField().setText(pass);

        focusEmptyField();
    }

    @Override
    public void cancel() {
        saveInputs();
        onContinueClicked();
    }

    @Override
    public void onSignInStarted() {
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(getUsernameField(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only name is used here. Order: identityAlreadyExists offers verification; a null code shows
     * the request-sent toast; an unhandled non-null code either opens identity validation or goes
     * to handleApiError. A handled identityNotValidatedYet, for example, shows nothing further.
     */
    protected void handleSignUpError(final String name, final String userEmail, final String userPassword, ApiException ex, boolean handled) {
        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
        if (errorCode == ApiErrorCode.identityAlreadyExists) {
            showAlreadyExists(name);
        } else {
            if (errorCode == null) {
                Toast.makeText(BaseApplication.getInstance(), R.string.request_sent_message, Toast.LENGTH_SHORT).show();
            }

            if (!handled && errorCode != null) {
                if (errorCode == ApiErrorCode.identityNotValidatedYet) {
                    new IdentityValidationDialog(connectClient, connectClient.getActivity()).sendValidation(name);
                } else {
                    handleApiError(errorCode);
                }
            }
        }
    }

    /**
     * With no password in the credential, focus moves to the password field only if an email is
     * already typed; with one, it is filled and either submitted or focus goes to email.
     */
    void fillFromCredential(Credential credential, boolean submit) {
        if (TextUtils.isEmpty(credential.getPassword())) {
            if (!TextUtils.isEmpty(getEmailText())) {
                getPasswordField().requestFocus();
            }
        } else {
            getPasswordField().setText(credential.getPassword());
            if (submit) {
                performSubmit();
            } else {
                getEmailField().requestFocus();
            }
        }
    }

    /**
     * Checks identity, then email, then password, and focuses the first empty one; if all are
     * filled, focus is left alone.
     */
    void focusEmptyField() {
        if (getUsernameField().length() == 0) {
            getUsernameField().requestFocus();
        } else if (getEmailField().length() == 0) {
            getEmailField().requestFocus();
        } else if (getPasswordField().length() == 0) {
            getPasswordField().requestFocus();
        }
    }

    protected void saveInputs() {
        // The identity field is not saved here; its value is stored through storeIdentity at
        // submit.
        SignUpDialog.setEnteredName(getEmailText());
        SignUpDialog.setEnteredPass(getPasswordText());
    }

    void performSubmit() {
        final String identity = getInputValue();
        final String secondaryId = getEmailText();
        final String password = getPasswordText();

        // Stored before the request is sent, so the value is kept whether sign-up succeeds or
        // fails.
        storeIdentity(identity);
        getConnectClient().signUpWithName(identity, password, secondaryId, new ErrorCallback() {
            @Override
            public void onFailure(ApiException ex, boolean handled) {
                handleSignUpError(identity, secondaryId, password, ex, handled);
            }
        }, clientId);
    }

    @Override
    public void onPause() {
        // Saving on pause keeps typed values if the activity is recreated while this dialog is
        // showing.
        saveInputs();
    }
}
