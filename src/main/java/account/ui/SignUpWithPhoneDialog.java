/*
 * Handles phone sign-up as a `CredentialDialog`. The identity is the country picker's code
 * combined with the typed digits. The picker is created during `setupFields`, which also prefills
 * the number and can start credential saving. A link switches to email sign-up and clears the host
 * cache. Sign-up and request errors share one pattern for pending verification: record the timeout
 * and SMS send time, then start the SMS receiver. For sign-up this leads to
 * `VerificationSmsDialog`; for the request it leads to `ForgotPasswordSmsDialog`. Choosing a
 * country, or clearing the choice, focuses the first empty field.
 */
package account.ui;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.google.android.gms.auth.api.credentials.Credential;
import com.fenlerel.android.SmsReceiver;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;
import util.AppUtils;

class SignUpWithPhoneDialog extends CredentialDialog implements AdapterView.OnItemSelectedListener {
    /**
     * Assigned in `setupCountrySpinner`, which runs from `setupFields`. `getCountryCode`,
     * `getInputValue` and `saveInputs` all need it set first.
     */
    private CountryPicker countrySpinner;

    SignUpWithPhoneDialog(ConnectManager connectClient, SignUpDialog parent, String source, boolean emailInvite) {
        super(connectClient, parent, "DialogSignUpWithPhone", R.layout.r, source, emailInvite);
    }

    private String getPhoneText() {
        return getUsernameField().getText().toString();
    }

    private int getCountryCode() {
        return countrySpinner.getSelectedCode();
    }

    private void setupCountrySpinner() {
        View countryOptionsView = findViewById(R.id.U);
        countryOptionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are saved before switching, so the phone and country can be restored if
                // the user comes back.
                saveInputs();
                SignUpWithMailDialog signUpDialog = new SignUpWithMailDialog(getConnectClient(), getRootDialog(), clientId, false, null);
                showNextDialog(signUpDialog);
                connectClient.getHost().clearCache();
            }
        });

        countrySpinner = new CountryPicker(getContext(), (Spinner) findViewById(R.id.k));
        // This dialog is the selection listener, so country changes reach `onItemSelected`.
        countrySpinner.populate(this);
    }

    private void openPhoneVerification() {
        ForgotPasswordSmsDialog dlg = new ForgotPasswordSmsDialog(getConnectClient(), getRootDialog(), clientId, getInputValue());
        showNextDialog(dlg);
    }

    private void sendSmsCode() {
        NetworkActionHelper.executeIfConnected(getActivity(), new NetworkActionHelper.NetworkAction() {
            @Override
            public void execute() throws Throwable {
                // Unlike the other next dialogs, this one gets this dialog as its parent, not the
                // root dialog. It also gets `clientId` and the full number.
                VerificationSmsDialog dlg = new VerificationSmsDialog(getConnectClient(),
                        SignUpWithPhoneDialog.this, clientId, R.string.K0, getInputValue());
                AppUtils.showDialog(dlg);
            }
        });
    }

    @Override
    protected int getResolveRequestCode() {
        return 2;
    }

    @Override
    void navigateNext() {
        // The host session is cleared before the base class moves to the next step.
        connectClient.getHost().clearSession();
        super.navigateNext();
    }

    @Override
    protected boolean validateInput(String phone) {
        if (!isValidPhone(phone)) {
            showErrorResource(R.string.T);
            return false;
        }

        return true;
    }

    @Override
    protected String getInputValue() {
        // The country code comes from the picker, so this is only valid once `setupFields` has
        // run.
        int cc = getCountryCode();
        String phone = withCountryCode(cc, getPhoneText());
        return phone;
    }

    @Override
    protected void setupFields(boolean requestFocus) {
        super.setupFields(requestFocus);

        // Runs after the base setup, and before the saved phone is read so `getCountryCode` works.
        setupCountrySpinner();

        String phone = SignUpDialog.getEnteredPhone();
        // Only when nothing was entered earlier and the SDK level is below 23, the device's line
        // number is tried.
        if (TextUtils.isEmpty(phone) && Build.VERSION.SDK_INT < 23) {
            TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            phone = tMgr.getLine1Number();
        }

        // A leading "+code" matching the selected country is removed. For example, code 1 and
        // "+15550100" give "5550100". Focus then moves to the field from `getEmailField`.
        if (!TextUtils.isEmpty(phone) && isValidPhone(phone)) {
            int cc = getCountryCode();
            String prefix = "+" + cc;
            if (phone.startsWith(prefix))
                phone = phone.substring(prefix.length());

            getUsernameField().setText(phone);
            getEmailField().requestFocus();
        } else if (!requestFocus)
            startCredentialSave();
    }

    @Override
    public void onCredentialRetrieved(Credential credential) {
        super.onCredentialRetrieved(credential);

        String phone = credential.getId();
        getUsernameField().setText(phone);

        String firstName = credential.getName();
        // When the credential carries a name it fills that field, otherwise the field is just
        // focused. The flag tells `fillFromCredential` which case happened.
        boolean setFirstName = !TextUtils.isEmpty(firstName);
        if (setFirstName)
            getEmailField().setText(firstName);
        else
            getEmailField().requestFocus();

        fillFromCredential(credential, setFirstName);
    }

    @Override
    protected String getMessageText() {
        return getSavedPhone();
    }

    @Override
    protected void handleSignUpError(String email, String firstName, String password, ApiException ex,
            boolean cancelled) {
        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
        if (errorCode == ApiErrorCode.pendingVerification) {
            // the user needs to verify the phone number
            SignUpDialog.handleTimeoutResponse(ex, 2);
            setSendSmsTime();

            // start sms receiver
            SmsReceiver.startListening();

            // send sms code
            sendSmsCode();
        } else if (errorCode == ApiErrorCode.tooManyResendValidationRequests) {
            // Too many resend requests gets its own message. Both country-code format errors share
            // another one.
            showErrorResource(R.string.P0);
        } else if (errorCode == ApiErrorCode.phoneWrongCountryCode || errorCode == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
            showErrorResource(R.string.O);
        } else {
            super.handleSignUpError(email, firstName, password, ex, cancelled);
        }
    }

    @Override
    protected void storeIdentity(String value) {
        // Persisted through `saveSavedPhone`, which `getMessageText` reads back through
        // `getSavedPhone`.
        saveSavedPhone(value);
    }

    @Override
    protected void saveInputs() {
        super.saveInputs();
        // Only the typed digits are stored, not the country code; the country choice is saved by
        // the picker.
        SignUpDialog.setEnteredPhone(getPhoneText());
        countrySpinner.saveSelection();
    }

    @Override
    protected void handleRequestError(String phone, ApiException ex, boolean cancelled) {
        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
        // Here the SMS receiver starts before the send time is recorded. The next step is
        // `ForgotPasswordSmsDialog` with the full number.
        if (errorCode == ApiErrorCode.pendingVerification) {
            // the user needs to verify the phone number
            SignUpDialog.handleTimeoutResponse(ex, 1);

            // start sms receiver
            SmsReceiver.startListening();

            setSendSmsTime();

            openPhoneVerification();
        } else if (errorCode == ApiErrorCode.phoneWrongCountryCode || errorCode == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
            showErrorResource(R.string.O);
        } else {
            super.handleRequestError(phone, ex, cancelled);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A country change, or a cleared choice, moves focus to whichever field is still empty.
        focusEmptyField();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        focusEmptyField();
    }
}
