/*
 * Runs a chain of sign-up dialogs in which each dialog may hold the dialog that opened it, and
 * getRootDialog, dismissChain and dismissAll walk that link upward. Static accessors keep the
 * user's last email, phone, name, country code, invite id, verification type and code and SMS
 * timestamps in one preferences file, so every dialog in the chain sees the same values; the
 * password stays in a static field. submitSignUp chooses phone or email sign-up and hands over
 * through showNextDialog. Verification requests go out only when connected, and their failures
 * become message dialogs.
 */
package account.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.utils.Logger;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import api.result.ApiResult;
import api.result.ErrorCallback;

import app.utils.AssertHelper;

import util.AppUtils;

import logging.FeatureFlags;

import prefs.PrefsHelper;

import org.apache.commons.validator.routines.EmailValidator;

import login.LoginHandler;

public class SignUpDialog extends ToolbarDialog {
    protected ConnectManager connectClient;

    private String trackingName; // logged when the dialog is shown
    /**
     * Null marks the root of the chain; the upward walks in getRootDialog, dismissChain and
     * dismissAll stop here.
     */
    SignUpDialog parentDialog;

    public SignUpDialog(ConnectManager connectClient, String trackingName, int theme, boolean cancelable, SignUpDialog dialog) {
        super(connectClient.getActivity(), theme, cancelable);
        this.trackingName = trackingName;
        this.connectClient = connectClient;
        this.parentDialog = dialog;

        // The content view may be absent from the layout, hence the null check before it is made
        // non-focusable.
        View root = findViewById(R.id.dialog_content);
        if (root != null) {
            root.setFocusable(false);
        }
    }

    static void setEnteredName(String name) {
        PrefsHelper.putString(PREFS_LAST_DATA, ENTERED_NAME, name);
    }

    static void setEnteredPass(String pass) {
        enteredPass = pass;
    }

    static void setEnteredPhone(String phone) {
        PrefsHelper.putString(PREFS_LAST_DATA, ENTERED_PHONE, phone);
    }

    /**
     * Removes every key the setters write under PREFS_LAST_DATA and resets the in-memory password,
     * so hasEnteredData returns false afterwards; the saved email and phone kept in their own
     * preference files are left untouched.
     */
    public static void clearEnteredData() {
        enteredPass = "";
        PrefsHelper.removeKeys(
                PrefsHelper.getSharedPrefs(PREFS_LAST_DATA),
                ENTERED_EMAIL, FRIEND_INVITE, ENTERED_PHONE, ENTERED_COUNTRY_CODE,
                ENTERED_NAME, ENTERED_PASS, VERIFICATION_TYPE, CODE_EXPIRATION_TIME,
                SEND_SMS_TIME);
    }

    static void setEnteredCountryCode(int countryCode) {
        PrefsHelper.putInt(PREFS_LAST_DATA, ENTERED_COUNTRY_CODE, countryCode);
    }

    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public static void showMessageById(Context context, int title, int messageId) {
        showMessage(context, title, context.getString(messageId), 0, null);
    }

    public static void showMessage(Context context, int title, String message, int buttonText, Runnable callback) {
        ToolbarDialog.showMessageDialog(context, title, message, buttonText, callback, R.string.close);
    }

    /**
     * Stored as an absolute time in milliseconds; the default 0 means no code was issued, which
     * makes isCodeValid return false.
     */
    private static long getCodeExpirationTime() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getLong(CODE_EXPIRATION_TIME, 0);
    }

    private void trackAction() {
        Logger.log("trackAction:", trackingName);
    }

    public static String getFriendInviteId() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getString(FRIEND_INVITE, "");
    }

    static int getVerificationType() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getInt(VERIFICATION_TYPE, 0);
    }

    static String getEnteredEmail() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getString(ENTERED_EMAIL, "");
    }

    static String getEnteredName() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getString(ENTERED_NAME, "");
    }

    static String getEnteredPass() {
        return enteredPass;
    }

    static String getEnteredPhone() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getString(ENTERED_PHONE, "");
    }

    /**
     * The default -1 stands for no country code having been stored.
     */
    static int getEnteredCountryCode() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getInt(ENTERED_COUNTRY_CODE, -1);
    }

    /**
     * The prefix is added only if the phone does not already start with it: code 44 and "7700"
     * give "+447700", while "+447700" is returned unchanged.
     */
    static String withCountryCode(int countryCode, String phone) {
        String prefix = "+" + countryCode;
        return phone.startsWith(prefix) ? phone : prefix + phone;
    }

    static long getSendSmsTime() {
        return PrefsHelper.getSharedPrefs(PREFS_LAST_DATA).getLong(SEND_SMS_TIME, 0);
    }

    /**
     * Only email, phone, name and password count; a stored country code, invite id or timestamp
     * alone does not make this true.
     */
    private static boolean hasEnteredData() {
        return !TextUtils.isEmpty(getEnteredEmail()) || !TextUtils.isEmpty(getEnteredPhone()) || !TextUtils.isEmpty(getEnteredName()) ||
                !TextUtils.isEmpty(getEnteredPass());
    }

    /**
     * A stored expiry equal to the current time still counts as valid.
     */
    public static boolean isCodeValid() {
        return getCodeExpirationTime() >= System.currentTimeMillis();
    }

    /**
     * The shared validator is created with local addresses and any top-level domain allowed.
     */
    public static boolean isValidEmail(String email) {
        return email != null &&
                emailValidator.isValid(email);
    }

    /**
     * Android's Patterns.PHONE regex must match the whole string.
     */
    public static boolean isValidPhone(String phone) {
        return phone != null &&
                Patterns.PHONE.matcher(phone).matches();
    }

    private void continueFlow() {
        navigateNext();
    }

    /**
     * Kept in a separate preferences file from lastEnteredData, so clearing the entered data does
     * not erase it.
     */
    protected static String getSavedEmail() {
        return PrefsHelper.getPreferences("DialogSignUpWithEmail").getString("email", "");
    }

    protected static String getSavedPhone() {
        return PrefsHelper.getPreferences("DialogSignUpWithPhone").getString("phoneNumber", "");
    }

    /**
     * When the user confirms, the sign-up is submitted again with the same email and password.
     */
    static void askToRetrySubmit(SignUpDialog dialog, String email, String pass) {
        dialog.showConfirmDialog(R.string.confirm_sign_up_message, R.string.confirm_button, new Runnable() {
            @Override
            public void run() {
                submitSignUp(dialog, email, pass);
            }
        });
    }

    public static void showErrorMessage(Context context, ApiErrorCode errorCode) {
        showMessage(context, 0, context.getString(R.string.error_prefix) + ":" + errorCode, 0, null);
    }

    /**
     * The email argument may hold a phone number. The phone path needs a non-null value that
     * passes isValidPhone and a host with phone sign-up enabled; every other case, including a
     * null email (isCreate false), takes the email path. Either new dialog is built with the
     * chain's root dialog.
     */
    static void submitSignUp(SignUpDialog dialog, String email, String pass) {
        SignUpDialog rootDialog = dialog.getRootDialog();

        boolean isCreate = email != null;
        CredentialDialog signUpEmailDialog;
        if (isCreate && isValidPhone(email) && dialog.connectClient.getHost().isPhoneSignUpEnabled()) {
            setEnteredPhone(email);
            signUpEmailDialog = new SignUpWithPhoneDialog(dialog.getConnectClient(), rootDialog, pass, isCreate);
        } else {
            setEnteredEmail(email);
            signUpEmailDialog = new SignUpWithMailDialog(dialog.getConnectClient(), rootDialog, pass, isCreate, null);
        }

        // Called on the current dialog, so its own chain is closed once the new dialog is up.
        dialog.showNextDialog(signUpEmailDialog);
    }

    /**
     * fromForgotPass picks a password-reset request; otherwise a resend request is made. Failures
     * are passed on with the callback's offline flag.
     */
    private void requestVerificationCode(String contact, boolean fromForgotPass) {
        ErrorCallback errorCallback = new ErrorCallback() {
            @Override
            public void onFailure(ApiException exception, boolean offline) {
                handleRequestError(contact, exception, offline);
            }
        };

        if (fromForgotPass)
            getConnectClient().requestResetPassword(contact, errorCallback);
        else
            getConnectClient().resendPassword(contact, errorCallback);
    }

    protected static void saveSavedEmail(String email) {
        PrefsHelper.writeString(
                PrefsHelper.getPreferences("DialogSignUpWithEmail"),
                "email",
                email);
    }

    protected static void saveSavedPhone(String phone) {
        PrefsHelper.writeString(
                PrefsHelper.getPreferences("DialogSignUpWithPhone"),
                "phoneNumber",
                phone);
    }

    /**
     * Records the current time as the moment the SMS was sent.
     */
    static void setSendSmsTime() {
        PrefsHelper.putLong(PREFS_LAST_DATA, SEND_SMS_TIME, System.currentTimeMillis());
    }

    static void setCodeExpirationTime(long time) {
        PrefsHelper.putLong(PREFS_LAST_DATA, CODE_EXPIRATION_TIME, time);
    }

    /**
     * The payload's "timeout" string is added to the current time as milliseconds: at now =
     * 1,000,000 and "60000" the stored expiry is 1,060,000. A missing or empty value stores 0,
     * which makes isCodeValid false. A non-numeric value throws NumberFormatException, and a null
     * exception leaves both stored values unchanged.
     */
    static void handleTimeoutResponse(ApiException e, int verificationType) {
        if (e != null) {
            String sExpTo = (String) e.getPayload().get("timeout");
            long to = 0;
            if (!TextUtils.isEmpty(sExpTo)) {
                long currentTime = System.currentTimeMillis();
                long expTime = Long.parseLong(sExpTo);
                to = currentTime + expTime;
            }

            setCodeExpirationTime(to);
            setVerificationType(verificationType);
        }
    }

    static void setFriendInviteId(String friendInvite) {
        PrefsHelper.putString(PREFS_LAST_DATA, FRIEND_INVITE, friendInvite);
    }

    private static void setVerificationType(int verificationType) {
        PrefsHelper.putInt(PREFS_LAST_DATA, VERIFICATION_TYPE, verificationType);
    }

    static void setEnteredEmail(String email) {
        PrefsHelper.putString(PREFS_LAST_DATA, ENTERED_EMAIL, email);
    }

    /**
     * Stops at the first empty field and shows a single error; with no ids it returns true. The
     * text is not trimmed, so a field holding only spaces counts as filled.
     */
    protected boolean validateFieldsFilled(int errorMessage, int... ids) {
        for (int id : ids) {
            EditText edit = findViewById(id);
            String text = edit.getText().toString();

            if (text.isEmpty()) {
                showErrorResource(errorMessage);
                return false;
            }
        }

        return true;
    }

    /**
     * Logs out with the stored invite id, which is empty when none was saved.
     */
    void cancelInvite() {
        getConnectClient().logOut(getFriendInviteId());
    }

    /**
     * FLAG_SECURE keeps the dialog out of screenshots and screen recordings unless the feature
     * flag allows capture; a null window means there is nothing to flag.
     */
    protected void applySecureFlag() {
        if (FeatureFlags.allowScreenCapture) {
            return;
        }

        Window window = getWindow();
        if (window != null) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * A ready user closes the whole chain, root included. Otherwise the stored data is cleared and
     * dismissChain closes every dialog except the root.
     */
    void navigateNext() {
        if (getConnectClient().isUserReady()) {
            // the user has signed in
            cancelInvite();
            dismissAll();
        } else {
            clearEnteredData();
            dismissChain();
        }
    }

    public void showDialogMessage(int title, String message, int buttonText, Runnable callback) {
        showMessage(getContext(), title, message, buttonText, callback);
    }

    /**
     * Ancestors are dismissed first, so the root closes before this dialog. An
     * IllegalArgumentException whose message ends with "not attached to window manager" is
     * ignored; any other is reported quietly.
     */
    void dismissAll() {
        try {
            if (parentDialog != null)
                parentDialog.dismissAll();

            dismiss();
        } catch (IllegalArgumentException ignored) {
            String message = ignored.getMessage();
            if (message != null && !message.endsWith("not attached to window manager"))
                AssertHelper.checkThrowableQuiet(ignored);
        }
    }

    /**
     * The root has no parent, so it is never dismissed here; only the dialogs above it close.
     */
    void dismissChain() {
        if (parentDialog != null) {
            parentDialog.dismissChain();
            dismiss();
        }
    }

    /**
     * Milliseconds between showing the next dialog and closing the current chain.
     */
    static final int DELAY_AFTER_DIALOG_OPEN = 200;

    /**
     * The new dialog is shown first, and then dismissChain runs on this dialog, closing it and its
     * non-root ancestors while the new dialog stays open.
     */
    void showNextDialog(SignUpDialog dialog) {
        AppUtils.showDialog(dialog);
        // close the previous dialogs shortly after the next one is shown
        BaseApplication.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissChain();
            }
        }, DELAY_AFTER_DIALOG_OPEN);
    }

    /**
     * Returns null when no client was set.
     */
    public Activity getActivity() {
        return connectClient == null ? null : connectClient.getActivity();
    }

    public void onReady() {
    }

    public void onClosed() {
    }

    /**
     * When entered data exists, the user must confirm discarding it before continueFlow goes on;
     * otherwise navigation proceeds at once.
     */
    void onContinueClicked() {
        Context context = getContext();
        if (hasEnteredData()) {
            showMessageDialog(
                    context,
                    0,
                    context.getString(R.string.discard_entered_data_message),
                    R.string.discard_button,
                    () -> continueFlow(),
                    R.string.cancel
            );
        } else {
            navigateNext();
        }
    }

    public ConnectManager getConnectClient() {
        return connectClient;
    }

    /**
     * Follows parentDialog links up to the dialog that has no parent.
     */
    SignUpDialog getRootDialog() {
        return parentDialog != null ? parentDialog.getRootDialog() : this;
    }

    /**
     * The view with this id must exist in the layout, otherwise getText is called on null.
     */
    protected String getFieldText(int editId) {
        EditText edit = findViewById(editId);
        return edit.getText().toString();
    }

    /**
     * clientError gets a localized message; any other code is shown as the error prefix, a colon
     * and the code name.
     */
    void handleApiError(ApiErrorCode errorCode) {
        if (errorCode == ApiErrorCode.clientError) {
            showErrorResource(R.string.client_error_message);
        } else {
            showErrorCode(errorCode);
        }
    }

    protected void showErrorResource(int errorMsg) {
        showDialogMessage(0, getContext().getString(errorMsg), 0, null);
    }

    protected void showConfirmDialog(int errorMsg, int button, Runnable callback) {
        showDialogMessage(0, getContext().getString(errorMsg), button, callback);
    }

    protected void showErrorCode(ApiErrorCode errorCode) {
        showDialogMessage(0,
                getContext().getString(R.string.error_prefix) + ":" + errorCode, 0, null);
    }

    /**
     * The request is made only if NetworkActionHelper finds a connection for the activity.
     */
    protected void requestVerification(final String contactOrEmail, final boolean fromForgotPassword) {
        NetworkActionHelper.executeIfConnected(getActivity(), new NetworkActionHelper.NetworkAction() {
            @Override
            public void execute() throws Throwable {
                requestVerificationCode(contactOrEmail, fromForgotPassword);
            }
        });
    }

    /**
     * A null code gives a generic failure message, and the three rate-limit codes share one
     * message. Other codes are shown only when the third argument is false;
     * requestVerificationCode passes the callback's offline flag there.
     */
    protected void handleRequestError(String emailOrPhone, ApiException exception, boolean fromForgotPassword) {
        ApiErrorCode apiErrorCode = ApiResult.errorCodeOf(exception);
        if (apiErrorCode == null) {
            showMessageResource(R.string.request_failed_message);
        } else if (apiErrorCode.in(ApiErrorCode.tooManyResendValidationRequests, ApiErrorCode.tooManyResetPasswordRequests,
                ApiErrorCode.tooManyResetPasswordAttempts)) {
            showErrorResource(R.string.too_many_requests_message);
        } else if (!fromForgotPassword) {
            handleApiError(apiErrorCode);
        }
    }

    protected void showMessageResource(int errorMsg) {
        showDialogMessage(0, getContext().getString(errorMsg), 0, null);
    }

    /**
     * With an empty invite id, the stored invite is used and nothing is rewritten. With a given
     * invite id, the stored data is wiped and the invite is stored along with the contact, checked
     * as a phone first and then as an email. When the resulting invite id is empty, the listener
     * is not registered.
     */
    void submitCredentials(String friendInviteId, String emailOrPhone, LoginHandler.TokenListener listener) {
        boolean storedCredentials = true;
        if (TextUtils.isEmpty(friendInviteId)) {
            friendInviteId = getFriendInviteId();
            emailOrPhone = getEnteredPhone();
            if (TextUtils.isEmpty(emailOrPhone)) {
                emailOrPhone = getEnteredEmail();
            }
            storedCredentials = false;
        }

        if (!TextUtils.isEmpty(friendInviteId)) {
            getConnectClient().setLoginListener(listener);
            if (storedCredentials) {
                clearEnteredData();
                setFriendInviteId(friendInviteId);
                if (SignUpDialog.isValidPhone(emailOrPhone)) {
                    setEnteredPhone(emailOrPhone);
                } else if (SignUpDialog.isValidEmail(emailOrPhone)) {
                    setEnteredEmail(emailOrPhone);
                }
            }
        }
    }

    /**
     * trackAction runs whether or not super.show threw.
     */
    @Override
    public void show() {
        try {
            super.show();
        } catch (Throwable t) {

        }
        trackAction();
    }

    // store last entered data
    private static final String PREFS_LAST_DATA = "lastEnteredData";
    private static final String ENTERED_EMAIL = "enteredEmail";
    private static final String ENTERED_NAME = "enteredName";
    private static final String FRIEND_INVITE = "friendInviteId";
    private static final String ENTERED_PASS = "enteredPass";
    // The entered password stays in memory only; it is never written to the preferences.
    private static String enteredPass = "";
    private static final String ENTERED_PHONE = "enteredPhone";
    private static final String ENTERED_COUNTRY_CODE = "enteredCountryCode";
    private static final String SEND_SMS_TIME = "sendSMSTimeId";
    private static final String CODE_EXPIRATION_TIME = "codeExpirationTime";
    private static final String VERIFICATION_TYPE = "verificationType";
    /**
     * The two true arguments allow local addresses and any top-level domain.
     */
    private static EmailValidator emailValidator = EmailValidator.getInstance(true, true);
}
