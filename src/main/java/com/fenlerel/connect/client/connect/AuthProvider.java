/*
 * Creates a sign-in provider for an account type and runs that provider's sign-in against the
 * ConnectManager. AuthProvider.create picks a subclass by number. Callers then call startSignIn
 * with a ResultListener, forward activity results through onActivityResult, and call signOut to
 * clear what the provider saved. The Google and Huawei flows start an activity, store the returned
 * token or code in their own SharedPreferences, then connect on a background task. The Apple flow
 * opens a web login dialog instead. Each flow registers itself in a static map under two request
 * codes, and every subclass shares one progress dialog through showDialog and dismissDialog, which
 * both post to the UI thread.
 */
package com.fenlerel.connect.client.connect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.utils.DialogHelper;
import com.fenlerel.connect.client.utils.Logger;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;

import account.ui.SignInDialog;
import account.ui.WebLoginDialog;
import api.result.ApiResult;
import api.result.ErrorCallback;
import api.result.ResultListener;
import app.utils.AssertHelper;
import signin.result.AuthResult;
import util.AppUtils;
import logging.FeatureFlags;
import prefs.PrefsHelper;
import signin.SignInActivity;
import tasks.BackgroundTask;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base for all sign-in providers. It holds the client that performs the server connect calls and
 * the one progress dialog that subclasses show while a connect is running.
 */
public abstract class AuthProvider {
    /**
     * Supplies the current activity and performs the connectById, connectByToken and
     * connectByXchangeCode calls that finish each sign-in.
     */
    private final ConnectManager client;
    /**
     * Null when no dialog is shown. It is only created and cleared inside runnables posted to the
     * UI thread, so showDialog and dismissDialog never race on it.
     */
    private DialogHelper dialog;

    /** Called when the hosting activity is destroyed; a provider keeps nothing of it by default. */
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Chooses a provider by account type: 2 gives Facebook, 3 Google, 6 Huawei and 5 Apple. Any
     * other value, including 0 or a negative number, gives a provider whose methods all do
     * nothing. Each provider passes the same number back to the client as the account type of its
     * connect call.
     */
    public static AuthProvider create(ConnectManager client, long accountType) {
        if (accountType == 2)
            return new FacebookAuthProvider(client);
        else if (accountType == 3)
            return new GoogleAuthProvider(client);
        else if (accountType == 6)
            return new HuaweiAuthProvider(client);
        else if (accountType == 5)
            return new AppleAuthProvider(client);
        else
            return new NoneAuthProvider(client);
    }

    /**
     * Clears what this provider saved for a later resume. The flows also call it themselves after
     * a server connect fails.
     */
    public abstract void signOut();

    /**
     * Called with an activity as it becomes current. The Google and Huawei providers use it to
     * rebuild a dialog that was made for that activity.
     */
    public abstract void signIn(Activity activity);

    /**
     * Must be forwarded from the hosting activity, so that results for the request codes a flow
     * started reach that flow.
     */
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Begins an interactive sign-in. Listeners receive true on success, and false, sometimes with
     * an error code, on failure or cancel.
     */
    public abstract void startSignIn(ResultListener<Boolean> callback);

    public AuthProvider(ConnectManager client) {
        this.client = client;
    }

    /**
     * May return null when the client has no current activity, so callers check before starting
     * activities or posting to the UI thread.
     */
    @Nullable
    public Activity getActivity() {
        return getClient().getActivity();
    }

    public ConnectManager getClient() {
        return client;
    }

    /**
     * Returns the same object as getActivity, so it is null whenever no activity is attached.
     */
    public Context getContext() {
        return getActivity();
    }

    protected DialogHelper getDialog() {
        return dialog;
    }

    /**
     * Takes the activity explicitly, so a flow can dismiss on whichever activity it read earlier.
     * With a null activity nothing is posted and any shown dialog stays up.
     */
    protected void dismissDialog(final Activity activity) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The check runs on the UI thread, so a second dismiss posted before the first
                    // one ran finds null and does nothing.
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            });
        }
    }

    /**
     * At most one dialog is shown, because the null check runs on the UI thread. Repeated calls
     * from the background task and from the connect callbacks reuse the dialog already shown. With
     * no activity attached nothing appears.
     */
    protected void showDialog() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog == null) {
                        dialog = DialogHelper.create(activity);
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Used for every unknown account type. Its startSignIn never calls the listener, so a caller
     * waiting on it gets no result.
     */
    private static class NoneAuthProvider extends AuthProvider {
        public NoneAuthProvider(ConnectManager client) {
            super(client);
        }

        @Override
        public void signOut() {
        }

        @Override
        public void signIn(Activity activity) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void startSignIn(ResultListener<Boolean> callback) {
        }
    }

    /**
     * Picks an account through SignInActivity and saves the returned credentials in the GoogleAlt
     * preferences. It then connects either by id token or by exchanging a server auth code.
     */
    @SuppressWarnings("unused")
    private static class GoogleAuthProvider extends AuthProvider {
        public GoogleAuthProvider(ConnectManager client) {
            super(client);
        }

        /**
         * Carries account_name, id_token, server_auth_code and is_web from the activity result
         * over to the background connect.
         */
        private SharedPreferences getPreferences() {
            return PrefsHelper.getPrefs("GoogleAlt");
        }

        @Override
        public void signOut() {
            // Nulls every saved credential and resets is_web to false. A later resumeSignIn
            // therefore finds no token and passes a null code to the exchange.
            getPreferences().edit()
                    .putString("account_name", null)
                    .putString("id_token", null)
                    .putString("server_auth_code", null)
                    .putBoolean("is_web", false)
                    .apply();
        }

        @Override
        public void signIn(Activity activity) {
            // When the shown dialog was made for this activity, it is dismissed and a new one is
            // created for getActivity(). With no dialog, nothing is shown.
            DialogHelper dialog = getDialog();
            if (dialog != null && dialog.isForContext(activity)) {
                dismissDialog(activity);
                showDialog();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any progress dialog is dismissed first, even for request codes that belong to no
            // flow.
            dismissDialog(getActivity());
            // Both request codes of a flow map to the same flow, so either result finds it. Codes
            // used by other features return null and are ignored.
            GoogleSignInFlow flow = pendingFlows.get(requestCode);
            if (flow != null) {
                flow.handleActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void startSignIn(ResultListener<Boolean> callback) {
            GoogleSignInFlow flow = new GoogleSignInFlow(callback);
            flow.startSignIn();
        }

        /**
         * Static, so it is shared by all Google provider instances. It maps each pending request
         * code to the flow waiting for that result.
         */
        private static final Map<Integer, GoogleSignInFlow> pendingFlows = new HashMap<>();

        /**
         * One sign-in attempt. It holds the listener, the two request codes it waits on and the
         * login hint sent with its connect calls.
         */
        private class GoogleSignInFlow {
            private int pickerRequestCode;
            private int authRequestCode;
            private ResultListener<Boolean> callback;

            private String loginHint;


            /**
             * Codes come from the map size, read under the map's lock. Example: with an empty map
             * the first flow gets 4321 for auth and 4322 for the picker. Once it has registered
             * both entries, the size is 2, so the next flow gets 4323 and 4324.
             */
            private GoogleSignInFlow(ResultListener<Boolean> callback) {
                synchronized (pendingFlows) {
                    this.callback = callback;
                    // Each flow takes two consecutive request codes, offset by the flows already registered
                    this.authRequestCode = pendingFlows.size() + 4321;
                    this.pickerRequestCode = pendingFlows.size() + 4321 + 1;

                    // A SignInDialog callback supplies its source id as the login hint. Any other
                    // listener, including null, gives a null hint.
                    if (callback instanceof SignInDialog.SignInCallback) {
                        loginHint = ((SignInDialog.SignInCallback) callback).getSourceId();
                    } else {
                        loginHint = null;
                    }


                    Logger.log("requestCodeAuth", authRequestCode, "requestCodePicker", pickerRequestCode);

                    // Registering inside the same lock keeps the size read and the two puts
                    // together, so two constructors cannot compute the same codes.
                    registerFlow();
                }
            }


            private void registerFlow() {
                pendingFlows.put(authRequestCode, this);
                pendingFlows.put(pickerRequestCode, this);
            }


            private void unregisterFlow() {
                pendingFlows.remove(authRequestCode);
                pendingFlows.remove(pickerRequestCode);
            }

            private void startSignIn() {
                startAccountPicker();
            }

            /**
             * Passes the saved account name so the picker can preselect it. When no activity is
             * attached nothing is started, the flow stays registered and the listener is not
             * called here.
             */
            private void startAccountPicker() {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(getContext(), SignInActivity.class);
                    intent.putExtra("accountName", getPreferences().getString("account_name", null));
                    activity.startActivityForResult(intent, pickerRequestCode);
                }
            }

            /**
             * Returns the client's answer directly instead of through a callback. It is reached
             * from resumeSignIn on the background executor, not from the UI thread.
             */
            private boolean connectById(String idToken) {
                Logger.log("will try to connect by id token");
                boolean result = getClient().connectById(3, idToken, loginHint);
                Logger.log("connectById:", result);
                return result;
            }

            /**
             * Shows the dialog, then asks the client to exchange the code for account type 3. The
             * outcome arrives only through onFailure, where the error code decides between success
             * and failure.
             */
            private void connectWithXchangeCode(String authCode, boolean isWeb) {
                showDialog();
                getClient().connectByXchangeCode(3, authCode, isWeb, new ErrorCallback() {
                    @Override
                    public void onFailure(ApiException ex, boolean recoverable) {
                        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
                        Logger.log("connectByXchangeCode, errorCode:", errorCode);
                        dismissDialog(getActivity());
                        // A non-null code means failure: saved credentials are cleared, both
                        // request codes are unregistered, the listener gets false with the
                        // exception's code, and a toast is shown. A null code is reported as
                        // success.
                        if (errorCode != null) {
                            signOut();
                            failWith("error getting xchange code", ex);
                            Toast.makeText(BaseApplication.getInstance(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                        } else {
                            callback.onResult(new ApiResult<Boolean>(true));
                        }
                    }
                }, loginHint);
            }


            /**
             * Runs on the background executor after the picker result. For a non-web sign-in it
             * first tries the saved id token. Only when that returns false, or for a web sign-in,
             * does it fall back to exchanging the saved server auth code.
             */
            void resumeSignIn() {
                boolean isWeb = getPreferences().getBoolean("is_web", false);
                if (!isWeb) {

                    showDialog();
                    String idToken = getPreferences().getString("id_token", null);
                    Logger.log("saved id token: ", idToken);
                    boolean result = connectById(idToken);
                    // The activity is read once and reused, so the dismiss and the success post go
                    // to the same activity.
                    Activity activity = getActivity();
                    dismissDialog(activity);
                    if (result) {
                        Runnable notifySuccess = new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(new ApiResult<Boolean>(true));
                            }
                        };
                        // This method runs off the UI thread, so the listener is called on the
                        // main thread: through the activity when one is attached, otherwise
                        // through a Handler on the main looper.
                        if (activity != null) {
                            activity.runOnUiThread(notifySuccess);
                        } else {
                            new Handler(Looper.getMainLooper()).post(notifySuccess);
                        }

                        return;
                    }
                }

                // Reached for web sign-ins and whenever the id-token connect returned false. A
                // null saved code is still handed on to the exchange.
                String authCode = getPreferences().getString("server_auth_code", null);
                Logger.log("saved server auth token: ", authCode);
                connectWithXchangeCode(authCode, isWeb);
            }

            /**
             * Removes both request codes from the map before reporting, so later results on those
             * codes find no flow and are ignored.
             */
            private void failWith(String description, ApiException ex) {
                Logger.log(description, ex);
                unregisterFlow();
                callback.onResult(new ApiResult<Boolean>(false, ex.getApiErrorCode()));
            }

            /**
             * Moves resumeSignIn onto the shared background executor, because connectById returns
             * its result synchronously.
             */
            private void fetchAuthCodeInBackground() {
                new BackgroundTask(this::resumeSignIn).executeOnExecutor(AppUtils.backgroundExecutor);

            }

            /**
             * A cancel clears the saved account name, so the picker does not preselect it next
             * time, and reports false with clientError. Any other result that is not OK is dropped
             * without calling the listener.
             */
            public void handleActivityResult(int requestCode, int resultCode, Intent data) {
                Logger.log("onActivityResult", requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_CANCELED) {
                    Logger.log("will clear saved account name");
                    getPreferences().edit()
                            .putString("account_name", null)
                            .apply();

                    callback.onResult(new ApiResult<Boolean>(false, ApiErrorCode.clientError));
                    return;
                }

                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                // For a picker result, a web sign-in returns only authorization_code, which is
                // saved with is_web set to true. Otherwise the account's email, id token and
                // server auth code are saved, and is_web is not written.
                if (requestCode == pickerRequestCode) {
                    SharedPreferences.Editor editor = getPreferences().edit();

                    String authCode = data.getStringExtra("authorization_code");
                    if (authCode != null) {
                        editor.putString("server_auth_code", authCode);
                        editor.putBoolean("is_web", true);
                        editor.apply();
                    } else {
                        GoogleSignInAccount account = data.getParcelableExtra("account");
                        // Without an account, the assertion helper records the case and the flow
                        // returns without calling the listener.
                        if (account == null) {

                            Logger.log("no account in onActivityResult!");
                            AssertHelper.checkWithObject("no account in onActivityResult!");
                            return;
                        }

                        getPreferences().edit()
                                .putString("account_name", account.getEmail())
                                .putString("id_token", account.getIdToken())
                                .putString("server_auth_code", account.getServerAuthCode())
                                .apply();
                    }

                    // Both branches use apply, which updates the in-memory preferences at once, so
                    // the background resumeSignIn reads the values just written.
                    fetchAuthCodeInBackground();

                }

                // For an auth result, a returned authtoken is exchanged directly as a non-web
                // code. A missing one is only logged, and the listener is not called.
                if (requestCode == authRequestCode) {
                    Logger.log("response auth");
                    if (data.getExtras() == null || data.getExtras().getString("authtoken") == null) {
                        Logger.log("no auth token in response");
                    } else {
                        String authToken = data.getExtras().getString("authtoken");
                        Logger.log("authtoken", authToken);

                        connectWithXchangeCode(authToken, false);
                    }
                }

            }
        }

    }

    /**
     * Logs in through the Facebook SDK LoginManager and connects to the client with the resulting
     * access token as account type 2.
     */
    @SuppressWarnings("unused")
    private static class FacebookAuthProvider extends AuthProvider {
        private CallbackManager callbackManager;
        private FacebookLoginCallback loginCallback;

        /**
         * Any Throwable during SDK setup is logged and swallowed, so creating the provider never
         * throws from here.
         */
        public FacebookAuthProvider(ConnectManager client) {
            super(client);
            try {
                FacebookSdk.fullyInitialize();
                callbackManager = CallbackManager.Factory.create();
                loginCallback = new FacebookLoginCallback();
                LoginManager loginManager = LoginManager.getInstance();
                if (loginManager != null) {
                    // The callback is registered once per provider. Each startSignIn only swaps
                    // the listener that the callback reports to.
                    loginManager.registerCallback(callbackManager, loginCallback);
                }
            } catch (Throwable t) {
                String message = "Facebook init: " + t;
                Log.e("WipConnect", message);
            }
        }

        @Override
        public void signOut() {
            LoginManager.getInstance().logOut();
        }

        @Override
        public void signIn(Activity activity) {
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Hands the result to the SDK's CallbackManager, which passes the login outcome on to
            // FacebookLoginCallback.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void startSignIn(ResultListener<Boolean> callback) {
            // Set before the login starts, so the callback knows where to report. Only one
            // listener is kept, so a second startSignIn replaces the first before it is answered.
            loginCallback.setCallback(callback);
            LoginManager.getInstance().logInWithReadPermissions(getActivity(),
                    Arrays.asList("public_profile", "email"));
        }

        /**
         * Bridges SDK login events to the current listener. Every path that reports to the
         * listener then clears it, and a null listener turns later events into no-ops.
         */
        private class FacebookLoginCallback implements FacebookCallback<LoginResult> {
            private ResultListener<Boolean> callback;

            private String loginHint;

            @Override
            public void onSuccess(LoginResult loginResult) {
                if (callback == null) {
                    return;
                }


                // The token comes from AccessToken.getCurrentAccessToken, not from loginResult.
                // The client reports only through onFailure, and the branches below interpret its
                // error code.
                getClient().connectByToken(2, AccessToken.getCurrentAccessToken().getToken(),
                        new ErrorCallback() {
                            @Override
                            public void onFailure(ApiException ex, boolean recoverable) {
                                ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
                                // couldNotLoadEmail is reported as a failure and also logs the
                                // user out of Facebook. Other error codes are reported as
                                // failures, and no error code is passed on as success.
                                if (errorCode == ApiErrorCode.couldNotLoadEmail) {
                                    callback.onResult(new ApiResult<Boolean>(false, errorCode));
                                    Toast.makeText(BaseApplication.getInstance(), R.string.facebook_no_email, Toast.LENGTH_LONG).show();
                                    signOut();
                                } else if (errorCode != null) {
                                    callback.onResult(new ApiResult<Boolean>(false, errorCode));
                                } else {
                                    callback.onResult(new ApiResult<Boolean>(true));
                                }

                                setCallback(null);
                            }
                        }, loginHint);
            }

            /**
             * Also recomputes the login hint. A SignInDialog callback supplies its source id; any
             * other value, including null, clears the hint.
             */
            public void setCallback(ResultListener<Boolean> callback) {
                this.callback = callback;

                if (callback instanceof SignInDialog.SignInCallback) {
                    loginHint = ((SignInDialog.SignInCallback) callback).getSourceId();
                } else {
                    loginHint = null;
                }
            }

            /**
             * Reports false with no error code, then clears the listener so a repeated event is
             * ignored.
             */
            @Override
            public void onCancel() {
                if (callback == null) {
                    return;
                }

                callback.onResult(new ApiResult<Boolean>(false));
                setCallback(null);
            }

            /**
             * SDK errors are reported exactly like a cancel: false with no error code, and the
             * exception itself is not passed on.
             */
            @Override
            public void onError(FacebookException error) {
                if (callback == null) {
                    return;
                }

                callback.onResult(new ApiResult<Boolean>(false));
                setCallback(null);
            }
        }
    }

    /**
     * Has the same shape as the Google provider, but the platform login is reached only by
     * reflection, and it keeps its state in the HuaweiAlt preferences.
     */
    @SuppressWarnings("unused")
    private static class HuaweiAuthProvider extends AuthProvider {

        public HuaweiAuthProvider(ConnectManager client) {
            super(client);

        }

        private SharedPreferences getPreferences() {
            return PrefsHelper.getPrefs("HuaweiAlt");
        }

        @Override
        public void signOut() {
            // Clears saved credentials first, then calls logout by reflection when an activity is
            // attached. A missing class or method, or an exception inside logout, is passed to the
            // assertion helper quietly instead of propagating.
            getPreferences().edit()
                    .putString("account_name", null)
                    .putString("id_token", null)
                    .putString("server_auth_code", null)
                    .putBoolean("is_web", false)
                    .apply();

            Activity activity = getActivity();
            if (activity != null) {
                // HuaweiLogin is reached through reflection
                try {
                    Class.forName("com.fenlerel.connect.client.login.HuaweiLogin")
                            .getMethod("logout", Activity.class)
                            .invoke(null, activity);
                } catch (Throwable t) {
                    AssertHelper.checkThrowableQuiet(t);
                }
            }

        }

        @Override
        public void signIn(Activity activity) {

            // When the shown dialog was made for this activity, it is dismissed and recreated for
            // getActivity(). Otherwise nothing changes.
            DialogHelper dialog = getDialog();
            if (dialog != null && dialog.isForContext(activity)) {
                dismissDialog(activity);
                showDialog();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            dismissDialog(getActivity());
            // Both codes of a flow map to it. Unknown codes are ignored after the dialog has been
            // dismissed.
            HuaweiSignInFlow flow = pendingFlows.get(requestCode);
            if (flow != null) {
                flow.handleActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void startSignIn(ResultListener<Boolean> callback) {
            HuaweiSignInFlow flow = new HuaweiSignInFlow(callback);
            flow.startSignIn();
        }

        /**
         * Static and shared by all Huawei provider instances. It maps each pending request code to
         * its flow.
         */
        private static final Map<Integer, HuaweiSignInFlow> pendingFlows = new HashMap<>();

        private class HuaweiSignInFlow {
            private int pickerRequestCode;
            private int authRequestCode;
            private ResultListener<Boolean> callback;

            private String loginHint;


            /**
             * Codes start at 6321. With an empty map the first flow gets 6321 for auth and 6322
             * for the picker, and the next flow gets 6323 and 6324.
             */
            private HuaweiSignInFlow(ResultListener<Boolean> callback) {
                synchronized (pendingFlows) {
                    this.callback = callback;
                    // Each flow takes two consecutive request codes, offset by the flows already registered
                    this.authRequestCode = pendingFlows.size() + 6321;
                    this.pickerRequestCode = pendingFlows.size() + 6321 + 1;

                    if (callback instanceof SignInDialog.SignInCallback) {
                        loginHint = ((SignInDialog.SignInCallback) callback).getSourceId();
                    } else {
                        loginHint = null;
                    }


                    Logger.log("requestCodeAuth", authRequestCode, "requestCodePicker", pickerRequestCode);

                    registerFlow();
                }
            }

            private void registerFlow() {
                pendingFlows.put(authRequestCode, this);
                pendingFlows.put(pickerRequestCode, this);
            }


            private void unregisterFlow() {
                pendingFlows.remove(authRequestCode);
                pendingFlows.remove(pickerRequestCode);
            }

            private void startSignIn() {
                startAuthFlow();
            }

            /**
             * Starts the login with the picker code, so the result comes back on
             * pickerRequestCode. If the reflective call fails, the failure is swallowed and the
             * listener is not called.
             */
            private void startAuthFlow() {
                Activity activity = getActivity();
                if (activity != null) {
                    try {
                        Class.forName("com.fenlerel.connect.client.login.HuaweiLogin")
                                .getMethod("startAuthFlow", Activity.class, int.class)
                                .invoke(null, activity, pickerRequestCode);
                    } catch (Throwable t) {
                        AssertHelper.checkThrowableQuiet(t);
                    }
                }
            }

            /**
             * Returns the client's synchronous answer for account type 6. It is called only from
             * the background resumeSignIn.
             */
            private boolean connectById(String idToken) {
                Logger.log("will try to connect by id token");
                boolean result = getClient().connectById(6, idToken, loginHint);
                Logger.log("connectById:", result);
                return result;
            }

            /**
             * Exchanges the code for account type 6. A null error code in onFailure counts as
             * success; any other code signs out, unregisters the flow, reports false and shows a
             * toast.
             */
            private void connectWithXchangeCode(String authCode, boolean isWeb) {
                showDialog();
                getClient().connectByXchangeCode(6, authCode, isWeb, new ErrorCallback() {
                    @Override
                    public void onFailure(ApiException ex, boolean recoverable) {
                        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
                        Logger.log("connectByXchangeCode, errorCode:", errorCode);
                        dismissDialog(getActivity());
                        if (errorCode != null) {
                            signOut();
                            failWith("error getting xchange code", ex);
                            Toast.makeText(BaseApplication.getInstance(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                        } else {
                            callback.onResult(new ApiResult<Boolean>(true));
                        }
                    }
                }, loginHint);
            }


            /**
             * Runs on the background executor. Unlike the Google flow, the id token is tried only
             * when it is non-empty, so an empty or missing token goes straight to the code
             * exchange.
             */
            void resumeSignIn() {
                boolean isWeb = getPreferences().getBoolean("is_web", false);
                if (!isWeb) {

                    String idToken = getPreferences().getString("id_token", null);
                    Logger.log("saved id token: ", idToken);
                    if (!TextUtils.isEmpty(idToken)) {

                        showDialog();

                        boolean result = connectById(idToken);
                        dismissDialog(getActivity());
                        if (result) {
                            // The success callback is posted to the activity's UI thread, because
                            // this method runs on the background executor.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(new ApiResult<Boolean>(true));
                                }
                            });

                            return;
                        }
                    }
                }

                // Reached when is_web is set, when no id token is saved, or when connectById
                // returned false.
                String authCode = getPreferences().getString("server_auth_code", null);
                Logger.log("saved server auth token: ", authCode);
                connectWithXchangeCode(authCode, isWeb);
            }

            /**
             * Unregisters both codes, then reports false with the exception's own error code.
             */
            private void failWith(String description, ApiException ex) {
                Logger.log(description, ex);
                unregisterFlow();
                callback.onResult(new ApiResult<Boolean>(false, ex.getApiErrorCode()));
            }

            /**
             * Runs resumeSignIn on the shared background executor, so the synchronous connectById
             * stays off the UI thread.
             */
            private void fetchAuthCodeInBackground() {
                new BackgroundTask(this::resumeSignIn).executeOnExecutor(AppUtils.backgroundExecutor);

            }

            /**
             * A cancel clears the saved account name and reports false with clientError. Other
             * non-OK results are dropped without calling the listener.
             */
            public void handleActivityResult(int requestCode, int resultCode, Intent data) {
                Logger.log("onActivityResult", requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_CANCELED) {
                    Logger.log("will clear saved account name");
                    getPreferences().edit()
                            .putString("account_name", null)
                            .apply();

                    callback.onResult(new ApiResult<Boolean>(false, ApiErrorCode.clientError));
                    return;
                }

                if (resultCode != Activity.RESULT_OK) {
                    return;
                }

                {
                    String authCode = null;
                    try {
                        // Every OK result is read here, whichever of the flow's two codes it came
                        // back on. A reflective failure is swallowed and leaves authCode null.
                        authCode = (String) Class.forName("com.fenlerel.connect.client.login.HuaweiLogin")
                                .getMethod("getAuthCode", Intent.class)
                                .invoke(null, data);
                    } catch (Throwable t) {
                        AssertHelper.checkThrowableQuiet(t);
                    }
                    Logger.log("serverAuthCode:" + authCode);
                    // A non-empty code is saved before the background task reads it. An empty or
                    // null code signs out, unregisters the flow, reports wipError and shows a
                    // toast.
                    if (!TextUtils.isEmpty(authCode)) {
                        getPreferences().edit().putString("server_auth_code", authCode).apply();
                        fetchAuthCodeInBackground();
                    } else {
                        signOut();
                        failWith("error getting serverAuthCode", new ApiException(ApiErrorCode.wipError, "serverAuthCode: sign in failed"));
                        Toast.makeText(BaseApplication.getInstance(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                    }

                }

            }
        }
    }

    /**
     * Signs in through the Apple web authorize page shown in a WebLoginDialog, so results arrive
     * through the dialog callback instead of onActivityResult. State is kept in the AppleAlt
     * preferences.
     */
    @SuppressWarnings("unused")
    private static class AppleAuthProvider extends AuthProvider {
        private SharedPreferences getPreferences() {
            return PrefsHelper.getPrefs("AppleAlt");
        }
        public AppleAuthProvider(ConnectManager client) {
            super(client);
        }

        @Override
        public void signOut() {
            // Clears the saved code and the user JSON that connectToServer reads for name and
            // email.
            getPreferences().edit()
                    .putString("server_auth_code", null)
                    .putString("server_user", null)
                    .apply();
        }

        @Override
        public void signIn(Activity activity) {

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

        }

        @Override
        public void startSignIn(ResultListener<Boolean> callback) {
            // Each call builds a new flow and opens a new web dialog. Nothing stops a second call
            // while one is pending.
            AppleSignInFlow flow = new AppleSignInFlow(callback);
            flow.authorize();
        }

        /**
         * Static and shared by all Apple provider instances. Flows add and remove their two codes
         * here.
         */
        private static final Map<Integer, AppleAuthProvider.AppleSignInFlow> pendingFlows = new HashMap<>();


        private class AppleSignInFlow {
            private int pickerRequestCode;
            private int authRequestCode;
            private ResultListener<Boolean> callback;

            private String clientId = "YOUR_APPLE_CLIENT_ID";
            /**
             * Used twice: the web dialog watches for this address, and it is sent to the server as
             * apple_redirect_uri, so both must carry the same value.
             */
            private String redirectUri = FeatureFlags.getAuthBaseUrl() + "/apple-signin";
            private String scope = "name email";

            private String loginHint;


            /**
             * Codes start at 5321. With an empty map the first flow gets 5321 and 5322, and the
             * next flow gets 5323 and 5324.
             */
            private AppleSignInFlow(ResultListener<Boolean> callback) {
                synchronized (pendingFlows) {
                    this.callback = callback;
                    // Each flow takes two consecutive request codes, offset by the flows already registered
                    this.authRequestCode = pendingFlows.size() + 5321;
                    this.pickerRequestCode = pendingFlows.size() + 5321 + 1;

                    if (callback instanceof SignInDialog.SignInCallback) {
                        loginHint = ((SignInDialog.SignInCallback) callback).getSourceId();
                    } else {
                        loginHint = null;
                    }


                    Logger.log("requestCodeAuth", authRequestCode, "requestCodePicker", pickerRequestCode);

                    registerFlow();
                }
            }

            private void registerFlow() {
                pendingFlows.put(authRequestCode, this);
                pendingFlows.put(pickerRequestCode, this);
            }


            private void unregisterFlow() {
                pendingFlows.remove(authRequestCode);
                pendingFlows.remove(pickerRequestCode);
            }

            private void authorize() {
                startAuthorize();
            }

            /**
             * Builds the authorize URL, asking for a code returned by form post with name and
             * email scope. A new random UUID is sent as state on every attempt.
             */
            private void startAuthorize() {
                String state = UUID.randomUUID().toString();
                Uri.Builder uri = Uri.parse("https://appleid.apple.com/auth/authorize").buildUpon();
                uri.appendQueryParameter("response_type", "code");
                uri.appendQueryParameter("v", "1.1.6");
                uri.appendQueryParameter("client_id", clientId);
                uri.appendQueryParameter("redirect_uri", redirectUri);
                uri.appendQueryParameter("scope", scope);
                uri.appendQueryParameter("state", state);
                uri.appendQueryParameter("response_mode", "form_post");
                String uriString = uri.build().toString();

                // The dialog loads the URL and reports the server auth code and the user string
                // through this callback.
                WebLoginDialog webDialog = new WebLoginDialog(getActivity(), uriString, redirectUri, new WebLoginDialog.ResultCallback() {
                    @Override
                    public void onSuccess(String serverAuthCode, String user) {
                        Logger.log("serverAuthCode:" + serverAuthCode);
                        Logger.log("serverUser:" + user);
                        // A non-empty code is saved together with the user string, and the connect
                        // moves to the background. An empty code clears saved data, unregisters
                        // the flow, reports wipError and shows a toast.
                        if (!TextUtils.isEmpty(serverAuthCode)) {
                            getPreferences()
                                    .edit()
                                    .putString("server_auth_code", serverAuthCode)
                                    .putString("server_user", user)
                                    .apply();
                            fetchAuthCodeInBackground();
                        } else {
                            signOut();
                            failWith("error getting serverAuthCode", new ApiException(ApiErrorCode.wipError, "serverAuthCode: sign in failed"));
                            Toast.makeText(BaseApplication.getInstance(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Clears saved data and unregisters the flow. An AuthResult exception
                        // reports false without an error code; any other exception reports
                        // serverError.
                        Logger.log("will clear saved stuff");
                        getPreferences()
                                .edit()
                                .putString("server_auth_code", null)
                                .putString("server_user", null)
                                .apply();
                        unregisterFlow();
                        if (e instanceof AuthResult) {
                            callback.onResult(new ApiResult<Boolean>(false));
                        } else {
                            callback.onResult(new ApiResult<Boolean>(false, ApiErrorCode.serverError));
                        }
                    }
                });
                AppUtils.show(webDialog);
            }

            /**
             * Sends the code to the client with a map that always holds the redirect URI, and
             * holds name and email only when they are non-empty.
             */
            private void connectToServer(String serverAuthCode) {
                showDialog();

                // Name and e-mail are taken from the saved user JSON, if any
                String userStr = getPreferences().getString("server_user", null);
                String name = "";
                String email = null;
                if (!TextUtils.isEmpty(userStr)) {
                    try {
                        JSONObject userJson = new JSONObject(userStr);
                        // getJSONObject throws when "name" is missing. That lands in the warning
                        // path before email is read, so both values stay empty.
                        JSONObject nameJson = userJson.getJSONObject("name");
                        if (nameJson.has("firstName")) {
                            name += nameJson.getString("firstName");
                        }

                        if (nameJson.has("lastName")) {
                            // Adds a space only when a first name is already present. Example:
                            // firstName Ann with lastName Lee gives "Ann Lee"; lastName Lee alone
                            // gives "Lee".
                            name += (name.length() > 0 ? " " : "") + nameJson.getString("lastName");
                        }

                        if (userJson.has("email")) {
                            email = userJson.getString("email");
                        }
                    } catch (Throwable t) {
                        AssertHelper.logWarning(t);
                    }
                }

                Map<String, String> userInfo = new HashMap<>();
                userInfo.put("apple_redirect_uri", redirectUri);

                if (!TextUtils.isEmpty(name)) {
                    userInfo.put("name", name);
                }

                if (!TextUtils.isEmpty(email)) {
                    userInfo.put("email", email);
                }

                // Uses account type 5 with the user map. As in the other flows, a null error code
                // in onFailure is treated as success.
                getClient().connectByXchangeCode(5, serverAuthCode, userInfo, new ErrorCallback() {
                    @Override
                    public void onFailure(ApiException ex, boolean recoverable) {
                        ApiErrorCode errorCode = ApiResult.errorCodeOf(ex);
                        Logger.log("connectByXchangeCode, errorCode:", errorCode);
                        dismissDialog(getActivity());
                        if (errorCode != null) {
                            signOut();
                            failWith("error getting xchange code", ex);
                            Toast.makeText(BaseApplication.getInstance(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                        } else {
                            callback.onResult(new ApiResult<Boolean>(true));
                        }
                    }
                }, loginHint);
            }


            /**
             * Runs on the background executor. This provider has no id-token path, so it always
             * exchanges the saved code.
             */
            void resumeSignIn() {
                String authCode = getPreferences().getString("server_auth_code", null);
                Logger.log("saved server auth token: ", authCode);
                connectToServer(authCode);
            }

            /**
             * Unregisters both codes, then reports false with the exception's error code.
             */
            private void failWith(String description, ApiException ex) {
                Logger.log(description, ex);
                unregisterFlow();
                callback.onResult(new ApiResult<Boolean>(false, ex.getApiErrorCode()));
            }

            /**
             * Runs resumeSignIn on the shared background executor, off the UI thread that
             * delivered the web dialog's result.
             */
            private void fetchAuthCodeInBackground() {
                new BackgroundTask(this::resumeSignIn).executeOnExecutor(AppUtils.backgroundExecutor);

            }
        }
    }
}
