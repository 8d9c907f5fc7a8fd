/*
 * Asks for a phone number, saves it to the user account and moves on to SMS verification when the
 * server asks for it. The number is built from the country picker's code and the typed digits.
 * That full number is sent by `savePhoneNumber` under a loading dialog and later handed to
 * `PhoneVerificationDialog` together with the pending token. The dialog registers itself as the
 * pause listener so typed input and the country choice are saved on pause, on submit and on
 * cancel. `dismissChain` removes the listener again. A pending-verification reply records the SMS
 * send time, starts the SMS receiver and opens the verification dialog.
 */
package account.ui;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.credentials.Credential;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.android.SmsReceiver;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.LoadingDialogWrapper;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiCall;
import api.result.ApiResult;
import util.AppUtils;

public class AddPhoneNumberDialog extends CredentialSignUpDialog implements ConnectManager.PauseListener, AdapterView.OnItemSelectedListener {
    private CountryPicker countrySpinner;
    /**
     * Not sent with the save request; only forwarded to `PhoneVerificationDialog`.
     */
    private String pendingToken;

    AddPhoneNumberDialog(ConnectManager connectClient, SignUpDialog parent, String pendingToken) {
        super(connectClient, parent, "DialogAddPhoneNumber", R.string.f, true);
        this.pendingToken = pendingToken;

        LayoutInflater.from(getContext()).inflate(R.layout.d, getContainer());
        findViewById(R.id.C).setOnClickListener(this::onSubmitClick);

        String appName = BaseApplication.getInstance().getString(R.string.app_name);
        // With no friend invite id the sign-in wording is used, otherwise the invite wording; both
        // get the app name filled in.
        int messageRes = TextUtils.isEmpty(getFriendInviteId()) ? R.string.add_phone_sign_in_message : R.string.add_phone_invite_message;
        String message = BaseApplication.getInstance().getString(messageRes, appName);
        ((TextView) findViewById(R.id.m)).setText(message);

        setupCountrySpinner();
        // Paired with the reset in `dismissChain`, so `onPause` only reaches this dialog while its
        // chain is open.
        connectClient.setPauseListener(this);
    }

    private void addPhoneNumber() {
        ConnectManager connectClient = getConnectClient();

        // The full number, with country code, is what gets saved. The loading dialog wraps the
        // call and passes the outcome to `onAddPhoneResult`.
        final ApiCall apiCall = connectClient.getUser().savePhoneNumber(getFullPhoneNumber());
        LoadingDialogWrapper.withLoadingDialog(getContext(), apiCall)
                .executeWithCallback(this::onAddPhoneResult);
    }

    private String getPhoneInputText() {
        return getPhoneField().getText().toString();
    }

    private EditText getPhoneField() {
        return findViewById(R.id.J);
    }

    private String getFullPhoneNumber() {
        int cc = countrySpinner.getSelectedCode();
        String fullPhone = withCountryCode(cc, getPhoneInputText());
        return fullPhone;
    }

    private void setupCountrySpinner() {
        countrySpinner = new CountryPicker(getContext(), (Spinner) findViewById(R.id.k));
        // This dialog is the selection listener, so picking a country moves focus back to the
        // phone field.
        countrySpinner.populate(this);
        getPhoneField().requestFocus();

        String phone = SignUpDialog.getEnteredPhone();
        // Only when nothing was entered earlier and the SDK level is below 23, the device's own
        // line number is tried as a default.
        if (TextUtils.isEmpty(phone) && Build.VERSION.SDK_INT < 23) {
            TelephonyManager tMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            phone = tMgr.getLine1Number();
        }

        // A number that already starts with the selected code loses that prefix so it is not added
        // twice. Example: code 44 and "+441234" give prefix "+44", and the field gets "1234". A
        // number without the prefix is kept unchanged. When nothing valid is found, credential
        // saving starts instead.
        if (!TextUtils.isEmpty(phone) && isValidPhone(phone)) {
            int cc = countrySpinner.getSelectedCode();
            String prefix = "+" + cc;
            if (phone.startsWith(prefix))
                phone = phone.substring(prefix.length());

            getPhoneField().setText(phone);
        } else
            startCredentialSave();
    }

    private void onSubmitClick(View v) {
        validateAndSubmit();
    }

    private void openPhoneVerification() throws Throwable {
        PhoneVerificationDialog dlg = new PhoneVerificationDialog(getConnectClient(), this, getFullPhoneNumber(), pendingToken);
        AppUtils.showDialog(dlg);
    }

    private void onAddPhoneResult(ApiException ex, boolean cancelled) {
        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
        // `openVerificationDialog` runs last, after the send time is recorded and the SMS receiver
        // is listening.
        if (errorCode == ApiErrorCode.pendingVerification) {
            // the user needs to verify the phone number
            SignUpDialog.handleTimeoutResponse(ex, 3);
            setSendSmsTime();

            // start sms receiver
            SmsReceiver.startListening();

            openVerificationDialog();
        } else if (errorCode == ApiErrorCode.identityAlreadyExists) {
            showErrorResource(R.string.phone_in_use_message);
        } else if (errorCode == ApiErrorCode.phoneMissingCodeOrWrongFormat) {
            // Any other code is only reported through `handleApiError` when the request was not
            // cancelled.
            showErrorResource(R.string.T);
        } else if (!cancelled) {
            handleApiError(errorCode);
        }
    }

    private void validateAndSubmit() {
        // Inputs are saved before validation, so they survive even when the checks below fail.
        saveInputs();

        if (validateFieldsFilled(R.string.enter_phone_message, R.id.J)) {
            // The whole number, country code included, is checked rather than just the typed part.
            if (!isValidPhone(getFullPhoneNumber())) {
                showErrorResource(R.string.T);
            } else {
                NetworkActionHelper.executeIfConnected(getActivity(), () -> addPhoneNumber());
            }
        }
    }

    private void saveInputs() {
        SignUpDialog.setEnteredPhone(getPhoneInputText());
        countrySpinner.saveSelection();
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
    void dismissChain() {
        // Unregister first so the dismissed dialog stops receiving `onPause` callbacks.
        getConnectClient().setPauseListener(null);
        super.dismissChain();
    }

    @Override
    public void onCredentialRetrieved(Credential credential) {
        String phone = credential.getId();
        getPhoneField().setText(phone);

        validateAndSubmit();
    }

    @Override
    public void cancel() {
        // Cancelling keeps what was typed and continues the flow instead of closing it.
        saveInputs();
        onContinueClicked();
    }

    @Override
    public void onSignInStarted() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(getPhoneField(), InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opening goes through `executeIfConnected`. The dialog receives the current full number and
     * the pending token.
     */
    void openVerificationDialog() {
        NetworkActionHelper.executeIfConnected(getActivity(), () -> openPhoneVerification());
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        getPhoneField().requestFocus();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        getPhoneField().requestFocus();
    }

    @Override
    public void onPause() {
        saveInputs();
    }
}
