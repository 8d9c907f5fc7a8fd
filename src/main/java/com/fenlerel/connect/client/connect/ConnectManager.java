/*
 * Coordinates the signed-in account for the app. It builds REST clients for sign-in, sign-up,
 * password, verification and payment calls, turns returned API tokens into a ConnectUser, and
 * broadcasts login, logout, profile and data events to registered listeners. Each successful token
 * result flows through storeUser, which persists the token asynchronously; onTokenStored then
 * schedules the next refresh, refreshUser publishes the new user and resets the sync session, and
 * only after that does the caller's completion run. Logout takes the same path with a null token.
 * Lifecycle calls from the dialog activity create auth providers, load the cached token, forward
 * activity results and cancel pending refresh work.
 */
package com.fenlerel.connect.client.connect;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.util.Consumer;

import account.ConnectError;
import account.ConnectOptions;
import account.ConnectUserBase;
import logging.FeatureFlags;
import account.TokenManager;
import account.UserDataCleaner;
import api.result.ApiCall;
import api.result.ApiResult;
import api.result.ConnectClient;
import api.result.ErrorCallback;
import api.result.ResultListener;
import app.auth.AuthenticatorUtilsKt;
import app.auth.ConnectGate;
import app.auth.MainThreadPoster;
import app.utils.AssertHelper;
import util.AppUtils;
import login.AccountSync;
import login.ConnectConfig;
import login.DialogActivity;
import login.DialogController;
import login.LoginConfig;
import login.LoginHandler;
import login.SignInResultListener;
import app.connect.client.AccountDataSync;
import app.connect.client.ConnectFacade;
import app.connect.client.SessionHelper;
import kotlinx.coroutines.Job;
import account.ui.SheetDialog;
import account.ui.SignInDialog;
import account.ui.SignOutController;
import account.ui.SignUpDialog;
import account.ui.ToolbarDialog;
import account.ui.UserSettingsDialog;

import com.facebook.FacebookSdk;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.android.SecureActivity;
import com.fenlerel.android.TraceUtils;
import com.fenlerel.connect.client.utils.LoadingDialogWrapper;
import com.fenlerel.connect.client.utils.Logger;
import com.fenlerel.connect.client.utils.NetworkActionHelper;
import com.fenlerel.connect.client.utils.PreferencesHelper;
import com.fenlerel.connect.common.api.Applications;
import com.fenlerel.connect.common.api.Auth;
import com.fenlerel.connect.common.api.Connect;
import com.fenlerel.connect.common.api.Events;
import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.connect.common.beans.ApiToken;
import com.fenlerel.connect.common.beans.ConnectType;
import com.fenlerel.connect.common.beans.UserProfile;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.CommandClient;
import com.fenlerel.connect.common.io.CommandServer;
import com.fenlerel.connect.common.util.ApiExecutionListener;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Also acts as the purchase callback: onPurchased reports store payments to the server and tells
 * each purchase listener how its payment was matched to an account.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ConnectManager implements LoginHandler.PurchaseCallbacks {
    // Preferences file for every flag and value kept here: enabled, sync, network ops, the
    // Facebook init marker, country, language and the serialized token.
    private static final String PREFS_NAME = "com.fenlerel.connect.client.connect.d";

    // The list is synchronized for add and remove, but iteration must still hold its monitor,
    // which dispatchEvent does.
    private final List<ConnectEventListener> listeners = Collections.synchronizedList(new ArrayList<ConnectEventListener>());
    // Monitor that guards publishing currentUser and userLoaded in refreshUser; notifyAll on it
    // wakes any thread waiting for the user to load.
    private final Object userLock = new Object();
    private final LoginConfig host;
    // Created lazily by restoreState or initialize; onSaveInstanceState dereferences it without a
    // check, so one of those must run first.
    private ProfilePhotoHelper connectSession;
    private String appName;
    // Serializes the lazy setup in initialize so that concurrent resumes create each helper only
    // once.
    private final Object sessionLock = new Object();
    // Written only by refreshUser; null means signed out. Most readers copy it to a local first,
    // because it can be replaced from another thread.
    @Nullable
    private ConnectUser currentUser;
    // Becomes true after the first refreshUser, even when that call stored no user; initialize
    // reads it to skip reloading the token from storage.
    private volatile boolean userLoaded = false;
    // The open user-settings dialog, if any; dismissSettingsDialog clears it once the user is no
    // longer logged in.
    private UserSettingsDialog settingsDialog;
    private EnabledFlag enabledFlag;
    private TokenManager dataStore;
    // Weak so that a destroyed activity can be collected; getActivity returns null both before any
    // activity is attached and after collection.
    private WeakReference<DialogActivity> activityRef;
    // One auth provider per connect type, filled by onActivityCreated and then kept. Lookups
    // before that return null.
    private final Map<Long, AuthProvider> connectors = new HashMap<>();
    private UserRefreshReceiver userRefreshReceiver;
    // A single instance, so that removeCallbacks in scheduleApiRefresh and onPause can cancel a
    // pending refresh before another is posted.
    private final RefreshTokenTask refreshTask = new RefreshTokenTask();
    private volatile PauseListener pauseListener;
    @NonNull
    private AccountDataSync apiSession = new AccountDataSync.DefaultRemoteSync(this);
    // Consumed once by logOut, which clears it after calling onToken.
    private volatile LoginHandler.TokenListener loginListener;

    static {
        // Registered once per class load, so every CommandClient server error is reported through
        // onServerError, whichever ConnectManager instance exists.
        CommandClient.setServerErrorCb((method, bodyJson, responseCode, headers, response) ->
                onServerError(method, bodyJson, responseCode, headers, response));
    }

    // Only the host and the app name are kept; appName is the value placed in clients built by
    // createClient.
    public ConnectManager(ConnectConfig config, @NonNull LoginConfig host) {
        new AccountDataSync.RemoteSync(this, null, null + "(common)");
        this.host = host;
        appName = AppUtils.getAppName();
    }

    // Returns the List.add result. Duplicates are allowed, and a listener added twice receives
    // each event twice.
    public boolean addEventListener(ConnectEventListener listener) {
        return listeners.add(listener);
    }

    // Does nothing unless isUserReady holds, that is, logged in, a login listener set and a
    // non-empty friend invite id. The listener is cleared after use, so a second call is ignored
    // until setLoginListener is called again.
    @AnyThread
    public void logOut(String reason) {
        if (isUserReady()) {
            loginListener.onToken(reason);
            loginListener = null;

            SignUpDialog.clearEnteredData();
        }
    }

    // Fire-and-forget logging through the events endpoint; the outcome is reported only through
    // cb.
    public static void logEvents(List<Events.EventBean> events, ErrorCallback cb) {
        ConnectClient client = eventsClient();
        ApiCall<Void> apiCall = client.newCall(client.getService(Events.class).logEvents(events));
        apiCall.executeWithCallback(cb);
    }

    // Restores the photo helper's saved state and points activityRef at the recreated activity.
    // The helper is created here if initialize has not yet run.
    public void restoreState(DialogActivity activity, Bundle state) {
        if (connectSession == null) {
            connectSession = new ProfilePhotoHelper(this);
        }
        connectSession.restoreState(state);
        activityRef = new WeakReference<>(activity);
    }

    // Handles a deep link back from the login site. It returns true as soon as the aid and code
    // are extracted and the verify call is queued, before the server answers; on failure the error
    // is shown in the current activity.
    private boolean verifyIntent(Intent intent) {
        Logger.log("checkIfIntentVerify");
        AuthIntentParams params = AuthIntentParams.fromIntent(intent);
        Logger.log(params);
        if (params == null) {
            return false;
        }

        ConnectClient client = createClient();

        ApiCall<Void> call = client.newCall(client.getService(Auth.class).verify(params.getAid(), params.getCode()));
        call.enqueue(new ResultListener<Void>(){

            @Override
            public void onResult(ApiResult<Void> result) {
                Logger.log("auth.verify onResult", result, result.isSuccess());
                if ( !result.isSuccess() ) {
                    SignUpDialog.showErrorMessage(getActivity(), result.getErrorCode());
                }
            }

            @Override
            public boolean isDone() {
                // isDone is false for this listener; the result is only logged and, on failure,
                // shown as an error message.
                return false;
            }
        });

        return true;
    }

    @MainThread
    private void dismissSettingsDialog(boolean byEmail, @Nullable String account) {
        ToolbarDialog d = settingsDialog;
        if ( d == null || isLoggedIn() ) {
            return;
        }

        d.dismiss();
        settingsDialog = null;

        if ( byEmail ) {
            showLoginDialog(false, 0, host.shouldShowBanner(), true).startEmailSignIn(account);
        }
    }

    // A delay of -1 means the token is already known: the refresh is posted after the token's
    // about-to-expire delta, and a null token schedules nothing. For any other delay the token is
    // first read asynchronously, and the refresh is posted after that delay only if a token
    // exists, so the future argument is then ignored. Any pending refresh is removed first, so at
    // most one is queued.
    private void scheduleApiRefresh(long delay, @Nullable ApiTokenAndExpiration future) {
        Logger.log("postRefreshApiAccess");
        Handler mainHandler = BaseApplication.mainHandler;
        mainHandler.removeCallbacks(refreshTask);
        boolean fromCache = (delay == -1);
        if ( fromCache ) {
            Logger.log("loaded token from cache", future);
            if ( future != null ) {
                long delta = future.computeAboutToExpireDelta();
                mainHandler.postDelayed(refreshTask, delta);
            }

        } else {
            observeExpiration(fut -> scheduleRefresh(delay, fut));
        }
    }

    // The log tag is shared with the cached path above; here the refresh waits the fixed delay,
    // not the token's own expiry delta.
    private void scheduleRefresh(long delay, ApiTokenAndExpiration future) {
        Logger.log("loaded token from cache", future);
        if ( future != null ) {
            BaseApplication.mainHandler.postDelayed(refreshTask, delay);
        }
    }

    // Runs from the main handler through refreshTask. An expired session is logged out; without a
    // network connection it retries in 60 seconds (1000*60 ms); otherwise it asks the server for a
    // new token. Any throwable is caught and logged so that the handler loop is not broken.
    private void refreshApiAccess() {
        try {
            final ConnectUser user = getUser();
            Logger.log("refreshApiAccess", user);
            if ( user == null ) {
                return;
            }

            // An expired session cannot be refreshed, so the user is cleared; loggedOutEvent=false
            // means no login dialog is reopened afterwards.
            if ( user.isExpired2() ) {
                refreshUserAndNotify(false, true, null);

            } else if ( !NetworkActionHelper.isConnected() ) {
                // The null token is ignored in this branch: scheduleApiRefresh reads the stored
                // token itself and posts the retry only if one still exists.
                scheduleApiRefresh(1000*60, null);

            } else {
                ApiCall<ApiToken> apiCall = user.refreshToken();
                apiCall.enqueue(new ResultListener<ApiToken>() {
                    @Override
                    public boolean isDone() {
                        return false;
                    }

                    @Override
                    public void onResult(ApiResult<ApiToken> result) {
                        Logger.log("refreshApiAccess", result, result.isSuccess());
                        // Country and language extras are stored whatever the outcome, since
                        // failed results can carry them too.
                        storeCountryAndLang(result);
                        if ( result.isSuccess() ) {
                            // keepSession=true stores the renewed token without ending the current
                            // session; sync then runs if enabled.
                            storeUser(result.getValue(), true, () -> retry());
                        } else {
                            boolean clientError = ApiErrorCode.clientError.equals(result.getErrorCode());
                            // do not logout on client errors
                            if ( !clientError ) {
                                // Server and network failures clear the user. Passing true as the
                                // first flag reopens email sign-in if the settings dialog is open.
                                refreshUserAndNotify(true, true, null);
                            }
                        }
                    }

                    private void retry() {
                        if (isSyncEnabled())
                            notifyUser(false,null);
                    }
                });
            }

        } catch (Throwable t) {
            Logger.log("refreshApiAccess", t);
        }
    }

    // Events arrive on whatever thread dispatched them, so implementations must not assume the
    // main thread.
    public interface ConnectEventListener {
        @AnyThread
        void onEvent(@NonNull ConnectEvent event);
    }

    // Each close method is a no-op when no activity is attached or it has been collected.
    public void closeLoginView() {
        DialogActivity a = getActivity();
        if ( a != null ) {
            a.dismissController();
        }
    }

    // Unlike the other clients, this one goes to the "/events" path under the configured prefix
    // and carries the data store's access token and account email instead of the app name.
    public static ConnectClient eventsClient() {
        String baseUrl = FeatureFlags.getPrefix() + "/events";
        return new ConnectClient(baseUrl, FeatureFlags.getApiKey(),
                SessionHelper.getToken(), null, BaseApplication.getDataStore().getAccessToken(), BaseApplication.getDataStore().getAccountEmail());
    }

    // connectors is filled in onActivityCreated, so this must be called after it; for an unknown
    // type the lookup is null and startSignIn throws a NullPointerException.
    public void requestConnect(long connectType, ResultListener<Boolean> rl) {
        Logger.log("requestConnect", connectType);
        AuthProvider c = connectors.get(connectType);
        c.startSignIn(rl);
    }

    public void closeSignUpView() {
        DialogActivity a = getActivity();
        if ( a != null ) {
            a.dismissDialog();
        }
    }

    // The loading dialog is tied to the current activity while the request runs; cb gets the
    // outcome.
    public void requestResetPassword(String email, ErrorCallback cb) {
        Logger.log("requestResetPassword");
        ConnectClient client = createClient();
        ApiCall<Void> call = client.newCall(client.getService(Auth.class).resetPasswordRequest(email));
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).executeWithCallback(cb);
    }

    public void closeLogoutView() {
        DialogActivity a = getActivity();
        if ( a != null ) {
            a.dismissSecondaryDialog();
        }
    }

    public void resendPassword(String email, ErrorCallback cb) {
        Logger.log("resendPassword");
        ConnectClient client = createClient();
        ApiCall<Void> call = client.newCall(client.getService(Auth.class).resetPassword(email));
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).executeWithCallback(cb);
    }

    public void closeSettingsView() {
        DialogActivity a = getActivity();
        if ( a != null ) {
            a.dismissAll();
        }
    }

    // event selects the request: 3 resends through the signed-in account (getUser must then be
    // non-null), 2 sends a plain resend, 1 resends after a password reset, and any other value
    // throws the assertion error before anything is sent.
    public void resendValidation(String email, ErrorCallback cb, int event) {
        Logger.log("resendValidation");
        ApiCall<?> call;
        if ( event == 3 ) {
            call = getUser().resendValidation(email);
        } else {
            ConnectClient client = createClient();
            Auth auth = client.getService(Auth.class);
            if ( event == 2 ) {
                call = client.newCall(auth.resendValidation(email));
            } else if ( event == 1 ) {
                call = client.newCall(auth.resendValidationAfterReset(email));
            } else {
                throw AssertHelper.createError();
            }
        }
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).executeWithCallback(cb);
    }

    // A successful reset returns a token and signs the user in through SignInCallback, with from
    // passed on as the login event's label.
    public void resetPasswordWithToken(String aid, String code, String password, ErrorCallback cb, String from) {
        Logger.log("resetPasswordWithToken");
        ConnectClient client = createClient();
        ApiCall<ApiToken> call = client.newCall(client.getService(Auth.class).resetPasswordAttempt(aid, code, password));
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(new SignInCallback("sign in forget password", cb, from));
    }

    // Lazy, and the flag reads its preference only once when created, so later changes to the
    // "enabled" preference are not seen by isEnabled.
    private EnabledFlag getEnabledFlag() {
        if ( enabledFlag == null ) {
            enabledFlag = new EnabledFlag();
        }
        return enabledFlag;
    }

    // Anonymous client: the session token and this manager's app name, with no account
    // credentials.
    private ConnectClient createClient() {
        return createClientFor(appName);
    }

    private static ConnectClient createClientFor(String appName) {
        return createClient(appName, SessionHelper.getToken());
    }

    @NonNull
    private static ConnectClient createClient(String appName, String token) {
        return new ConnectClient(FeatureFlags.getBaseUrl(), FeatureFlags.getApiKey(),
                token, appName, null, null);
    }

    // Same as createClient but with header in the slot that createClient leaves null;
    // signInByToken uses it.
    private static ConnectClient clientWithExtraHeader(String appName, String token, String header) {
        return new ConnectClient(FeatureFlags.getBaseUrl(), FeatureFlags.getApiKey(),
                token, appName, header,null);
    }

    public void setPauseListener(PauseListener pauseListener) {
        this.pauseListener = pauseListener;
    }

    // A loginSkipped event has no data and no error.
    public void notifyLoginSkipped() {
        notifyEvent(ConnectEvent.EventType.loginSkipped);
    }

    // Reads the account id from the token held by the current user, or returns null when signed
    // out.
    public String getAccountId() {
        ConnectUserBase user = getUser();
        return user != null
                ? user.getTokenAndExpiration().getApiToken().getAccountId()
                : null;
    }

    @Nullable
    public DialogActivity getActivity() {
        WeakReference<DialogActivity> ref = activityRef;
        if ( ref == null ) {
            return null;
        }
        return ref.get();
    }

    // One-time Facebook SDK start-up, gated by the network-ops preference, which defaults to
    // false. The done-marker is written only after every SDK call has returned, so if one throws,
    // the next call tries again.
    public void initFacebook() {
        if ( PreferencesHelper.getBoolean(PREFS_NAME, "FACEBOOK_AUTO_ENABLED", false) ) {
            return;
        }
        if ( !isNetworkOpsEnabled() ) {
            return;
        }
        Logger.log("Facebook SDK init once");
        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.sdkInitialize(BaseApplication.getInstance());
        FacebookSdk.fullyInitialize();
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        PreferencesHelper.putBoolean(PREFS_NAME, "FACEBOOK_AUTO_ENABLED", true);
    }

    // Adapts the ErrorCallback of logEvents to an ApiExecutionListener, passing only the error
    // code; that code is null when the call succeeded.
    public static class EventExecutor implements LoginHandler.EventsCallback {
        private static void notifyListener(ApiExecutionListener cb, ApiException error, boolean b) {
            if ( cb != null ) {
                cb.onExecuted( ApiResult.errorCodeOf(error) );
            }
        }

        @Override
        public void onEvents(List<Events.EventBean> events, ApiExecutionListener cb) {
            logEvents(events, (e, b) -> notifyListener(cb, e, b));
        }
    }

    // Sends device info and pings, each with a session token supplied asynchronously by
    // SessionHelper, and records the time of each successful call in the DeviceProfilePreferences
    // file.
    public static class DeviceProfileUpdater implements LoginHandler.ProfileCallback {
        /**
         * A non-null error code means failure: it is logged and no time is recorded, so the next
         * getPingTime check still sees the old value.
         */
        private static void onPingResult(ApiException error, boolean cached) {
            ApiErrorCode code = ApiResult.errorCodeOf(error);
            if ( code != null ) {
                Logger.log("update profile execution error: ", code);
                return;
            }
            Logger.log("update ping execution success");
            PreferencesHelper.putLong("DeviceProfilePreferences", "DeviceProfilePing", System.currentTimeMillis());
        }

        private static void sendPing(String token) {
            ConnectClient client = createClient(AppUtils.getAppName(), token);
            client.newCall(client.getService(Applications.class).pingDevice()).executeWithCallback((e, b) -> onPingResult(e, b));
        }

        private void onTokenReady(HashMap<String, String> info, String token) {
            saveDeviceInfo(token, info);
        }

        private static void onSaveResult(ApiException error, boolean cached) {
            ApiErrorCode code = ApiResult.errorCodeOf(error);
            if ( code != null ) {
                Logger.log("update profile execution error: ", code);
                return;
            }
            Logger.log("update profile execution success");
            PreferencesHelper.putLong("DeviceProfilePreferences", "DeviceProfileUpdated", System.currentTimeMillis());
        }

        private void saveDeviceInfo(String token, HashMap<String, String> info) {
            ConnectClient client = createClient(AppUtils.getAppName(), token);
            client.newCall(client.getService(Applications.class).saveDeviceInfo(info)).executeWithCallback((e, b) -> onSaveResult(e, b));
        }

        @Override
        public void onProfileData(HashMap<String, String> info) {
            SessionHelper.provideToken(token -> onTokenReady(info, token));
        }

        /**
         * Returns the time of the last successful saveDeviceInfo, from the DeviceProfileUpdated
         * key, or 0 when none has succeeded; pingDevice's own DeviceProfilePing time is not what
         * this returns.
         */
        @Override
        public long getPingTime() {
            return PreferencesHelper.getLong("DeviceProfilePreferences", "DeviceProfileUpdated", 0L);
        }

        @Override
        public void pingDevice() {
            SessionHelper.provideToken(token -> sendPing(token));
        }
    }

    // The aid and code query parameters of a login deep link.
    private static class AuthIntentParams {
        /**
         * Returns null unless the intent's data URI starts with the configured login URL; either
         * parameter can still be null when it is missing from the query.
         */
        public static AuthIntentParams fromIntent(Intent intent) {
            if ( intent == null || intent.getData() == null || !intent.getData().toString().startsWith(FeatureFlags.getLoginUrl()) ) {
                return null;
            }
            Uri data = intent.getData();
            return new AuthIntentParams(data.getQueryParameter("aid"), data.getQueryParameter("code"));
        }

        private final String aid;
        private final String code;

        private AuthIntentParams(String aid, String code) {
            this.aid = aid;
            this.code = code;
        }

        public String getAid() {
            return aid;
        }

        public String getCode() {
            return code;
        }
    }

    // An inner class, so it can read host for the default when the stored preference is missing.
    private class EnabledFlag {
        private boolean enabled = PreferencesHelper.getBoolean(PREFS_NAME, "enabled", host.isEnabledByDefault());

        public boolean isEnabled() {
            return enabled;
        }
    }

    // Run on the main handler; it only delegates to refreshApiAccess, which catches its own
    // errors.
    private class RefreshTokenTask implements Runnable {
        @Override
        public void run() {
            Logger.log("RefreshApiTokenRunnable.run");
            refreshApiAccess();
        }
    }

    // Requires the application's data store to be a ConnectFacade; otherwise the cast throws
    // ClassCastException.
    @Deprecated
    @NonNull
    public static ConnectManager getInstance() {
        return ((ConnectFacade)BaseApplication.getDataStore()).getConnect();
    }

    // Persists the "country" and "lang_norm" response extras when present. A country value also
    // tells the host that visibility changed; getCountry falls back to "zz" until one is stored.
    private void storeCountryAndLang(ApiResult<?> result) {
        if ( result != null ) {
            String country = result.getExtra("country");
            Logger.log("got country : ", country );
            if ( country != null ) {
                PreferencesHelper.putString(PREFS_NAME, "COUNTRY", country);
                host.onVisibilityChanged(true);
            }

            String lang_norm = result.getExtra("lang_norm");
            Logger.log("got lang_norm : ", lang_norm );
            if ( lang_norm != null ) {
                PreferencesHelper.putString(PREFS_NAME, "LANG_NORM", lang_norm);
            }
        }
    }

    // Shared completion for every call that yields a token: it stores the token, announces the
    // login, starts sync and finally reports to the caller. tag is used only for logging; label is
    // the data of the loggedIn event; extra rides along with it as the event's error field.
    private class SignInCallback implements ResultListener<ApiToken> {
        private final String tag;
        private final ErrorCallback callback;
        private final String label;
        @Nullable
        private final ConnectError extra;

        private SignInCallback(String tag, ErrorCallback callback, String label) {
            this(tag, callback, label, null);
        }

        private SignInCallback(String tag, ErrorCallback callback, String label, @Nullable ConnectError extra) {
            this.tag = tag;
            this.callback = callback;
            this.label = label;
            this.extra = extra;
        }

        @Override
        public boolean isDone() {
            // isDone is true for every sign-in call that uses this listener.
            return true;
        }

        @Override
        public void onResult(ApiResult<ApiToken> result) {
            Logger.log(SignInCallback.class.getSimpleName(), tag, result, result.getErrorCode());

            if ( result.isSuccess() ) {
                ApiToken token = result.getValue();
                storeUser(token, false, () -> onTokenReceived(token, result));

            } else {
                // On failure nothing is stored and no event is sent; only the caller hears of it.
                callback.onFailure(result.getError(), result.isCached());
            }
        }

        /**
         * Runs only after the token has been stored and the user refreshed, so listeners of
         * loggedIn see the new user through getUser.
         */
        private void onTokenReceived(ApiToken token, ApiResult<ApiToken> r) {
            String connectType = ConnectType.getTypeAsString(token.getProfile().getConnectType());
            host.onTokenUpdated(connectType, token);

            dispatchEvent(ConnectEvent.EventType.loggedIn, label, extra);
            if ( isSyncEnabled() ) {
                notifyUser(true, label);
            } else {
                // With sync disabled, loginSyncComplete is sent at once, since no sync would
                // otherwise end the flow.
                notifyLoginSyncComplete(label);
            }
            // Success is reported through onFailure as well; the caller reads the result's error,
            // which is expected to be null here.
            callback.onFailure(r.getError(), r.isCached());
        }
    }

    public void signIn(String email, String password, ErrorCallback cb, String from) {
        Logger.log("signin", email);
        ConnectClient client = createClient();
        ApiCall<ApiToken> call = client.newCall(client.getService(Auth.class).signIn(email, password));
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(new SignInCallback("sign in", cb, from));
    }

    // Blocking variant: the request runs synchronously and the thread then waits on a
    // ConditionVariable until storeUser's completion opens it, hence the worker-thread annotation.
    // Returns true only when a token was received and stored; any throwable is logged and yields
    // false.
    @WorkerThread
    protected boolean connectById(long connectType, String id, String from) {
        try {
            Logger.log("connectById", connectType, id);
            ConnectClient client = createClient();
            Connect connect = client.getService(Connect.class);
            ResultListener<ApiToken> rl = new ResultListener<ApiToken>() {
                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public void onResult(ApiResult<ApiToken> result) {
                }
            };
            // rl only supplies the isDone flag (false); the result is handled inline below rather
            // than through onResult.
            ApiResult<ApiToken> result = client.newCall(connect.connectById(connectType, id)).executeSync(rl.isDone());
            Logger.log("connect.connectById.result", result, result.isSuccess());
            storeCountryAndLang(result);
            if ( result.isSuccess() ) {
                ConditionVariable c = new ConditionVariable();
                storeUser(result.getValue(), false, c::open);
                c.block();
                notifyEventWithData(ConnectEvent.EventType.loggedIn, from);
                if ( isSyncEnabled() ) {
                    notifyUser(true, null);
                }
                return true;
            }
            return false;
        } catch (Throwable t) {
            Logger.log("connectById failed", t);
            return false;
        }
    }

    // Token exchange with a loading dialog; if building the call throws, the error is only logged
    // and cb is never called.
    protected void connectByToken(long connectType, String token, ErrorCallback cb, String from) {
        try {
            Logger.log("connectByToken", connectType);
            ConnectClient client = createClient();
            ApiCall<ApiToken> call = client.newCall(client.getService(Connect.class).connectByToken(connectType, token));
            LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(new SignInCallback("xchange", cb, from));
        } catch (Throwable t) {
            Logger.log("connectByXchangeCode failed", t);
        }
    }

    // web chooses the web-flow exchange endpoint. No loading dialog is shown here, unlike
    // connectByToken.
    protected void connectByXchangeCode(long connectType, String code, boolean web, ErrorCallback cb, String from) {
        try {
            Logger.log("connectByXchangeCode", connectType, code);
            ConnectClient client = createClient();
            Connect connect = client.getService(Connect.class);
            ApiCall<ApiToken> call = web
                    ? client.newCall(connect.connectByWebXchangeCode(connectType, code))
                    : client.newCall(connect.connectByXchangeCode(connectType, code));
            call.enqueue(new SignInCallback("xchange", cb, from));
        } catch (Throwable t) {
            Logger.log("connectByXchangeCode failed", t);
        }
    }

    // Variant that sends extra parameters with the exchange code; failures while building the call
    // are logged, not reported.
    protected void connectByXchangeCode(long connectType, String code, Map<String, String> params, ErrorCallback cb, String from) {
        try {
            Logger.log("connectByXchangeCode", connectType, code);
            ConnectClient client = createClient();
            ApiCall<ApiToken> call = client.newCall(client.getService(Connect.class).connectByXchangeCode(connectType, code, params));
            call.enqueue(new SignInCallback("xchange", cb, from));
        } catch (Throwable t) {
            Logger.log("connectByXchangeCode failed", t);
        }
    }

    // Reloads the stored token, then compares the user before and after. Both null: nothing
    // happens. Both set: only a sync. A change sends loggedOut with the old user or loggedIn, then
    // a sync when sync is enabled.
    private class UserRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("UserRefreshedBroadcastReceiver.onReceive");
            ConnectUser oldUser = getUser();
            // oldUser is captured before the asynchronous read, so the comparison is against the
            // state at the moment of the broadcast.
            observeExpiration(future -> {
                refreshUser(future);
                ConnectUser newUser = ConnectManager.this.getUser();
                if ( oldUser == null && newUser == null ) {
                    return;
                }
                if ( oldUser != null && newUser != null ) {
                    if ( isSyncEnabled() ) {
                        notifyUser(false,null);
                    }
                    return;
                }

                if (newUser == null) {
                    notifyEventWithData(ConnectEvent.EventType.loggedOut, oldUser);
                } else {
                    notifyEvent(ConnectEvent.EventType.loggedIn);
                }
                if (isSyncEnabled()) {
                    notifyUser(false,null);
                }
            });
        }
    }

    // Registers an email account with a first name; on success the user is signed in at once
    // through SignInCallback.
    public void signUpWithName(String email, String password, String firstName, ErrorCallback cb, String from) {
        Logger.log("signup", email, firstName);
        ConnectClient client = createClient();
        ApiCall<ApiToken> call = client.newCall(client.getService(Auth.class).registerWithName(email, firstName, password));
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(new SignInCallback("sign up", cb, from));
    }

    // Runs when the sign-out request completes. The connect type is read first, while the profile
    // is still available; the thread then blocks until the local token is cleared, and only
    // afterwards is the matching provider signed out.
    private void logoutUser(ConnectUser user, ConnectOptions options) {
        long a = user.currentProfile().getConnectType();
        Logger.log("logout user event before execution ");
        ConditionVariable c = new ConditionVariable();
        performLogout(false, true, c::open, options);
        c.block();
        AuthProvider connectable = connectors.get(a);
        if ( connectable != null ) {
            connectable.signOut();
        }
    }

    // A null error signals a completed sign-out to the callback.
    private static void postSignOutCallback(ErrorCallback cb) {
        if ( cb != null ) {
            cb.onFailure(null, false);
        }
    }

    // Runs the request synchronously on the calling thread and hands the result straight to rl.
    private static void savePayments(ConnectClient client, List<Payments.PaymentIn> payments,
                                      ResultListener<Map<String, Payments.SavePaymentResult>> rl) {
        ApiCall<Map<String, Payments.SavePaymentResult>> r = client.newCall(
                client.getService(Payments.class).savePayments(payments));
        rl.onResult( r.executeSync(rl.isDone()) );
    }

    // Based only on whether a user object is published, not on whether its token has expired.
    public boolean isLoggedIn() {
        return getUser() != null;
    }

    // Throwables thrown by listeners are passed to AssertHelper quietly instead of reaching the
    // caller.
    @AnyThread
    public void notifyLoggedOut(String email, ConnectOptions options) {
        try {
            dispatchEvent(ConnectEvent.EventType.loggedOut, email, options);

        } catch (Throwable t) {
            AssertHelper.checkThrowableQuiet(t);
        }
    }

    // filter travels as the event data, so listeners can tell which data sets changed.
    public void notifyDataChanged(Set<String> filter) {
        notifyEventWithData(ConnectEvent.EventType.dataChanged, filter);
    }

    // Logs only whether a user is set, never the token.
    public ConnectUser getUser() {
        ConnectUser user = currentUser;
        if (user == null) {
            Logger.log("get user", "tkn=null");
        } else {
            Logger.log("get user", "tkn=set");
        }

        return user;
    }

    private void signOutInternalCallbacks(ErrorCallback cb, ErrorCallback after, ConnectOptions options) {
        signOutInternal(cb, after, options);
    }

    public void removeSyncListener(ConnectEventListener listener) {
        listeners.remove(listener);
    }

    // label becomes the event's data, matching the label of the loggedIn event sent at sign-in.
    public void notifyLoginSyncComplete(String label) {
        notifyEventWithData(ConnectEvent.EventType.loginSyncComplete, label);
    }

    // The new profile is written into the stored token asynchronously; once that finishes, the
    // user is rebuilt, profileChanged is sent, account data is cleaned up and after runs on the
    // main thread.
    @AnyThread
    public void updateProfile(UserProfile userProfile, @MainThread @Nullable Runnable after) {
        Logger.log("FenleRelConnect profileRefreshed", userProfile);
        AuthenticatorUtilsKt.launchUpdateToken(this, userProfile, fut -> onProfileUpdated(after, fut));
    }

    // Returns Unit because it is passed as a Kotlin function type.
    private Unit onProfileUpdated(Runnable after, ApiTokenAndExpiration fut) {
        refreshUser(fut);
        notifyProfileChanged();
        AppUtils.runOnMainThread(after);
        return Unit.INSTANCE;
    }

    // Requires a signed-in session, since the profile is loaded through the session's account.
    public void getUserProfile(ResultListener<UserProfile> rl) {
        ApiCall<UserProfile> call = getSession().getAccount().loadProfile();
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(rl);
    }

    public void notifyProfileChanged() {
        notifyEvent(ConnectEvent.EventType.profileChanged);
        notifyAccountChanged();
    }

    // The current user's profile key, used by notifyAccountChanged as the account id; null when
    // signed out.
    private String getUserToken() {
        ConnectUser user = currentUser;
        return user != null ? user.profileKey() : null;
    }

    // Signed-in users verify the number on their own account; otherwise an anonymous verification
    // is sent. A successful result is treated as a sign-in either way.
    public void verifyPhoneNumber(String phone, String code, ErrorCallback cb, String from) {
        Logger.log("verification", phone, code);
        ApiCall<ApiToken> call;
        if ( isLoggedIn() ) {
            call = getSession().getAccount().verifyNumber(phone, code);
        } else {
            ConnectClient client = createClient();
            call = client.newCall(client.getService(Auth.class).verifyPhoneNumber(phone, code));
        }
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(new SignInCallback("sign up", cb, from));
    }

    public interface PauseListener {
        void onPause();
    }

    // byEmail picks the account's deleteEmail or deletePhoneNumber call for the given value; the
    // token it returns is stored through SignInCallback.
    public void signUp(boolean byEmail, String emailOrPhone, ErrorCallback cb, String from) {
        ConnectUser user = getSession().getAccount();
        ApiCall<ApiToken> call = byEmail
                ? user.deleteEmail(emailOrPhone)
                : user.deletePhoneNumber(emailOrPhone);
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(new SignInCallback("sign up", cb, from));
    }

    // Sends saveEmail for the signed-in account; the token it returns replaces the stored one.
    public void requestSignUpCode(String emailOrPhone, ErrorCallback cb, String from) {
        ApiCall<ApiToken> call = getSession().getAccount().saveEmail(emailOrPhone);
        LoadingDialogWrapper.withLoadingDialog(getActivity(), call)
                .enqueue(new SignInCallback("sign up", cb, from));
    }

    public void setLoginListener(LoginHandler.TokenListener listener) {
        loginListener = listener;
    }

    // Each listener gets its own ConnectEvent. Listeners run while the list's monitor is held, so
    // they must not add or remove listeners during onEvent, and a slow listener delays the others.
    @AnyThread
    private void dispatchEvent(ConnectEvent.EventType type, Object param, ConnectError extra) {
        Logger.log("will trigger fenlerel connect event", type);
        synchronized (listeners) {
            for (ConnectEventListener l : listeners) {
                l.onEvent(new ConnectEvent(type, param, extra));
            }
        }
    }

    // A null token publishes a signed-out state. In both cases userLoaded becomes true, the sync
    // session is replaced with a fresh DefaultRemoteSync, and account data is cleaned for the new
    // profile key.
    public void refreshUser(@Nullable ApiTokenAndExpiration loadTokenFromCache) {
        Logger.log("refreshUser : loadTokenFromCache",
                loadTokenFromCache+" tkn="+(loadTokenFromCache!=null?"set":"NULL"));
        logging.Logger.log(3, "refreshUser", "loadTokenFromCache");
        ConnectUser user = null;
        if ( loadTokenFromCache != null ) {
            String token = SessionHelper.getToken();
            // The new user combines the configured base URL, the API key, the app name, the stored
            // token and the current session token.
            user = new ConnectUser(FeatureFlags.getBaseUrl(), FeatureFlags.getApiKey(), appName, loadTokenFromCache, token);
            Logger.log("refreshUser : user created",
                    loadTokenFromCache+" tkn=set");
            logging.Logger.log(3, "refreshUser", "user created");
        } else {
            Logger.log("refreshUser : user null",
                    loadTokenFromCache+" tkn=NULL");
            logging.Logger.log(3, "refreshUser", "user null");
        }

        // currentUser and userLoaded change together under the lock, so a waiter woken by
        // notifyAll sees both.
        synchronized (userLock) {
            currentUser = user;
            userLoaded = true;
            logging.Logger.log(3, "refreshUser", "reloadUserExecuted = true tkn="+(loadTokenFromCache!=null?"set":"NULL"));
            userLock.notifyAll();
        }

        apiSession = new AccountDataSync.DefaultRemoteSync(this);
        new AccountDataSync.RemoteSync(this, getUser(), getAccountId() + "(common)");
        notifyAccountChanged();
    }

    // Returns null and shows nothing when no activity is attached; otherwise the dialog is
    // registered and becomes the activity's secondary dialog.
    @Nullable
    @SuppressWarnings("UnusedReturnValue")
    public Dialog showSettings(String title, String text, String buttonText, LoginHandler.TokenListener listener) {
        DialogActivity a = getActivity();
        if ( a == null ) {
            return null;
        }

        Logger.log("showSettings");
        settingsDialog = new UserSettingsDialog(this, title, text, buttonText, listener);
        AppUtils.registerDialog(settingsDialog);
        a.setSecondaryDialog(settingsDialog);
        return settingsDialog;
    }

    // Uses the app name from AppUtils rather than the field, and also sends the token as the
    // client's extra header. The loggedIn event carries ConnectOptions(true) as its extra.
    public void signInByToken(String token, String aid, ErrorCallback cb, String from) {
        Logger.log("signInByToken", aid);
        String appName = AppUtils.getAppName();
        ConnectClient client = clientWithExtraHeader(appName, SessionHelper.getToken(), token);
        ApiCall<ApiToken> call = client.newCall(client.getService(Auth.class).signInByToken(token, aid));
        call.enqueue(new SignInCallback("sign in", cb, from, new ConnectOptions(true)));
    }

    // Callers off the main thread come through here; the sign-out itself always runs on the main
    // handler.
    @AnyThread
    public void signOutOnMainThread(@Nullable ErrorCallback cb, @Nullable ErrorCallback error, ConnectOptions options) {
        BaseApplication.mainHandler.post(() -> signOutInternalCallbacks(cb, error, options) );
    }

    @MainThread
    public void signOut(@Nullable ErrorCallback cb, @Nullable ErrorCallback error) {
        signOutInternal(cb, error, new ConnectOptions(false));
    }

    // Passes the profile key, or null when signed out, to UserDataCleaner.
    private void notifyAccountChanged() {
        String accountId = getUserToken();
        UserDataCleaner.clean(accountId);
    }

    // intent is ignored here; onActivityCreated is where an intent is verified.
    public void attachActivity(DialogActivity a, Intent intent) {
        activityRef = new WeakReference<>(a);
    }

    public void setActivity(DialogActivity a) {
        activityRef = new WeakReference<>(a);
    }

    // Applies the secure window flags and creates a provider for each connect type that has none
    // yet, so providers outlive a recreated activity. It then checks the launch intent for a login
    // deep link and lets a pending settings dialog finish setting up.
    public void onActivityCreated(DialogActivity a) {
        SecureActivity.applySecureFlags(a);
        activityRef = new WeakReference<>(a);
        for (long connectType : ConnectType.values()) {
            if ( !connectors.containsKey(connectType) ) {
                connectors.put(connectType, AuthProvider.create(this, connectType));
            }
        }
        verifyIntent(a.getIntent());
        UserSettingsDialog d = settingsDialog;
        if ( d != null ) {
            d.onReady();
        }
    }

    // Each provider is told, but the providers stay in the map for the next activity.
    public void onActivityDestroyed(DialogActivity a) {
        for (long connectType : ConnectType.values()) {
            AuthProvider connectable = connectors.get(connectType);
            if ( connectable != null ) {
                connectable.onActivityDestroyed(a);
            }
        }
    }

    // Results go to every provider and to the photo helper; each checks the request code itself.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("FenleRelConnect onActivityResult", requestCode, resultCode, data);
        for (long connectType : ConnectType.values()) {
            AuthProvider connectable = connectors.get(connectType);
            if ( connectable != null ) {
                connectable.onActivityResult(requestCode, resultCode, data);
            }
        }
        ProfilePhotoHelper session = connectSession;
        if ( session != null ) {
            session.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onSaveInstanceState(Bundle state) {
        connectSession.saveState(state);
    }

    // Without a user, both callbacks still fire: after is posted to the main handler, and cb is
    // called at once. With a user, cb fires right after the request is queued, before the server
    // answers, while after receives the server's result.
    @MainThread
    private void signOutInternal(@Nullable ErrorCallback cb, @Nullable ErrorCallback after, ConnectOptions options) {
        Logger.log("signOut");

        ConnectUser user = getUser();
        if ( user == null ) {
            BaseApplication.mainHandler.post(() -> postSignOutCallback(after));
            if ( cb != null) {
                cb.onFailure(null, false);
            }
            return;
        }

        Logger.log("first - initialize executor with parameters");
        ApiCall<Void> call = user.signOut();
        // The local logout runs from onComplete of the call, so the token is cleared whatever the
        // server's answer.
        call.setOnComplete(() -> logoutUser(user, options));

        LoadingDialogWrapper.withLoadingDialog(getActivity(), call).enqueue(new ResultListener<Void>() {
            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public void onResult(ApiResult<Void> result) {
                Logger.log("sign out result:", result, result.isSuccess());
                if ( after != null ) {
                    after.onFailure(result.getError(), result.isCached());
                }
            }
        });

        Logger.log("trigger sign out successful even if we do not know the result");
        if ( cb != null) {
            cb.onFailure(null, false);
        }
    }

    // Defaults to true when the "sync" preference was never set.
    public boolean isSyncEnabled() {
        return PreferencesHelper.getBoolean(PREFS_NAME, "sync", true);
    }

    // The first flag is always false from here; full and label are chosen by the caller.
    private void notifyUser(boolean full, @Nullable String label) {
        apiSession.syncData(false, full, label);
    }

    // Clears the current user, in the same way as performLogout with default options.
    @SuppressWarnings("SameParameterValue")
    @AnyThread
    public void refreshUserAndNotify(boolean loggedOutEvent, boolean notifyDb, @MainThread @Nullable Runnable after) {
        updateUser(loggedOutEvent, notifyDb, after, false, new ConnectOptions(false));
    }

    public boolean isEnabled() {
        return getEnabledFlag().isEnabled();
    }

    @AnyThread
    public void performLogout(boolean loggedOutEvent, boolean notifyDb, @MainThread @Nullable Runnable after, ConnectOptions options) {
        updateUser(loggedOutEvent, notifyDb, after, false, options);
    }

    @AnyThread
    public void updateUser(boolean loggedOutEvent, boolean notifyDb, @MainThread @Nullable Runnable after, boolean alreadyLoggedOut, ConnectOptions options) {
        ConnectUser user = currentUser;
        UserProfile profile = (notifyDb && user != null)
                ? user.currentProfile()
                : null;
        String account = null;
        if ( profile != null ) {
            account = profile.getPhoneNumber();
            if ( !SignUpDialog.isValidPhone(account) ) {
                account = profile.getEmail();
            }
        }
        String email = account;

        // The user is captured before the token is cleared, so the loggedOut event can still carry
        // it.
        storeUser(null, alreadyLoggedOut, () -> onUserStateChanged(alreadyLoggedOut, user, options, loggedOutEvent, email, after));
    }

    // byEmail receives the loggedOutEvent flag. Normally the logout is announced, the settings
    // dialog closed and after run at once. With alreadyLoggedOut, those last steps wait for the
    // next sync to start, through a one-shot sync listener, and loggedOut is sent immediately.
    private void onUserStateChanged(boolean alreadyLoggedOut, ConnectUser user, ConnectOptions options, boolean byEmail, String email, Runnable after) {
        if ( !alreadyLoggedOut ) {
            dispatchEvent(ConnectEvent.EventType.loggedOut, user, options);
            dismissSettingsDialog(byEmail, email);
            AppUtils.runOnMainThread(after);

        } else {
            BaseApplication.getDataStore().addSyncListener(new LoginHandler.SyncListener() {
                @Override
                public void onSyncStart() {
                    ConnectGate.INSTANCE.invoke(ConnectManager.this, () -> finishSignOut(byEmail, email, after));
                }

                // Removes itself first, so a later sync start does not close dialogs again.
                private void finishSignOut(boolean byEmail1, String email1, Runnable after1) {
                    BaseApplication.getDataStore().removeSyncListener(this);

                    dismissSettingsDialog(byEmail1, email1);
                    AppUtils.runOnMainThread(after1);
                }
            });

            dispatchEvent(ConnectEvent.EventType.loggedOut, user, options);
        }
    }

    // Reports each server error as one message built from the error code, method, headers and
    // response.
    private static void onServerError(Method method, org.json.JSONObject bodyJson, ApiErrorCode responseCode, Map headers, String response) {
        AssertHelper.checkWithObject(responseCode + " " + method + "\n" + headers + "\n" + response);
    }

    @AnyThread
    public void notifyEventWithData(ConnectEvent.EventType type, Object param) {
        dispatchEvent(type, param, null);
    }

    // Does nothing without an activity; otherwise the sign-out controller is shown and then handed
    // to the activity.
    public void showLogout(Runnable r) {
        DialogActivity a = getActivity();
        if ( a == null ) {
            return;
        }

        Logger.log("showLogout");
        DialogController c = new SignOutController(this, r);
        c.show();
        a.setController(c);
    }

    // Requires all three: a user, a login listener and a non-empty friend invite id.
    public boolean isUserReady() {
        return isLoggedIn() && loginListener != null && !TextUtils.isEmpty(SignUpDialog.getFriendInviteId());
    }

    public void onResume() {
        initialize();
    }

    /** The system's accounts changed: the user is reloaded from the token store. */
    public void onAccountsChanged() {
        new UserRefreshReceiver().onReceive(BaseApplication.getInstance(), null);
    }

    // Runs on every resume. host.onCreate and the token check repeat each time, while the helpers
    // are created only once. The asynchronous token read always refreshes the user; the
    // synchronous load runs only until a user has been loaded, and a missing token leaves
    // userLoaded false.
    private void initialize() {
        host.onCreate();

        synchronized (sessionLock) {
            getEnabledFlag();

            if ( connectSession == null ) {
                connectSession = new ProfilePhotoHelper(this);
            }

            observeExpiration(fut -> onTokenRefreshed(fut));

            if ( !userLoaded ) {
                // The source of the token depends on whether the account manager is disabled: then
                // the preferences copy is read, otherwise the account manager's cached JSON.
                ApiTokenAndExpiration localUser =
                        AuthenticatorUtilsKt.isAccountManagerDisabled()
                                ? loadTokenFromPrefs()
                                : loadTokenFromCache();
                if (localUser != null) {
                    refreshUser(localUser);
                }
            }

            if ( userRefreshReceiver == null ) {
                userRefreshReceiver = new UserRefreshReceiver();
            }

            if ( dataStore == null ) {
                dataStore = new TokenManager();
            }
        }

        // Called outside the lock; it does its own once-only check through a preference.
        initFacebook();
    }

    private boolean isNetworkOpsEnabled() {
        return PreferencesHelper.getBoolean(PREFS_NAME, "NETWORK_OPS_ENABLED", false);
    }

    @AnyThread
    private void notifyEvent(ConnectEvent.EventType type) {
        notifyEventWithData(type, null);
    }

    @AnyThread
    @NonNull
    private static Job observeExpiration(@MainThread @NonNull Consumer<ApiTokenAndExpiration> listener) {
        return AuthenticatorUtilsKt.launchGetToken(expiration -> acceptExpiration(listener, expiration));
    }

    public UserSettingsDialog getSettingsDialog() {
        return settingsDialog;
    }

    @AnyThread
    @Nullable
    public static ApiTokenAndExpiration loadTokenFromPrefs() {
        // Reads the same preference key that storeExpirationInPrefs writes; null when absent.
        return PreferencesHelper.getObject(ApiTokenAndExpiration.class, PREFS_NAME, "com.fenlerel.connect.client.connect.ApiTokenAndExpiration", null);
    }

    @NonNull
    public String getCountry() {
        return PreferencesHelper.getString(PREFS_NAME, "COUNTRY", "zz");
    }

    // A null token logs out, a non-null one logs in or renews. keepSession is passed to the token
    // store, and after runs only once the token is persisted and the user refreshed.
    @AnyThread
    private void storeUser(ApiToken result, boolean keepSession, @MainThread @Nullable Runnable after) {
        Logger.log("store user", result);
        ApiTokenAndExpiration apiTokenAndExpiration = result != null
                ? new ApiTokenAndExpiration(result)
                : null;
        AuthenticatorUtilsKt.launchSetToken(this, apiTokenAndExpiration, keepSession,
                fut -> onTokenStored(after, fut));
    }

    // Returns null without an activity. The classic dialog is used when forced or in dialog mode,
    // the sheet otherwise; event 9 also calls host.onStop before the dialog is attached.
    @Nullable
    public SignInDialog showLogin(boolean canCancel, int event, boolean showBanner, String from, String label, String accountName, LoginHandler.TokenListener loginListener, SignInResultListener signInResultListener, boolean forceIgnoreMSOffice) {
        DialogActivity a = getActivity();
        if ( a == null ) {
            return null;
        }

        Logger.log("showLogin");
        SignInDialog d = (forceIgnoreMSOffice || AppUtils.isDialogMode(BaseApplication.getInstance(), false))
                ? new SignInDialog(this, canCancel, event, showBanner, from, label, accountName, loginListener, signInResultListener)
                : new SheetDialog(this, canCancel, event, showBanner, from, label, accountName, loginListener, signInResultListener);
        AppUtils.registerDialog(d);

        if ( event == 9 ) {
            host.onStop();
        }

        a.setDialog(d);
        return d;
    }

    public SignInDialog showLoginDialog(boolean canCancel, int event, boolean showBanner, boolean forceIgnoreMSOffice) {
        return showLogin(canCancel, event, showBanner, null, null, null, null, null, forceIgnoreMSOffice);
    }

    public LoginConfig getHost() {
        return host;
    }

    // Every asynchronous token read from initialize ends here, republishing the user, even an
    // unchanged one.
    private void onTokenRefreshed(ApiTokenAndExpiration future) {
        refreshUser(future);
        MainThreadPoster.INSTANCE.invoke(this, null);
    }

    @AnyThread
    @Nullable
    private static ApiTokenAndExpiration loadTokenFromCache() {
        String asStr = app.auth.AccountManagerUtilsKt.getStoredToken();
        ApiTokenAndExpiration result = null;
        if ( asStr != null ) {
            try {
                result = CommandServer.MAPPER.readValue(asStr, ApiTokenAndExpiration.class);
            } catch (Throwable t) {
                // ignore all errors here and return null as a result
            }
        }
        return result;
    }

    // Wraps a Consumer as a Kotlin function that returns Unit.
    private static Unit acceptExpiration(Consumer<ApiTokenAndExpiration> listener, ApiTokenAndExpiration future) {
        listener.accept(future);
        return Unit.INSTANCE;
    }

    // Cancels a pending token refresh; the next successful token store schedules one again.
    public void onPause(DialogActivity dialogActivity) {
        BaseApplication.mainHandler.removeCallbacks(refreshTask);
        if (pauseListener != null)
            pauseListener.onPause();
    }

    // First schedules the next refresh from the stored token's expiry, then publishes the user. A
    // brand-new user also starts an account sync runner with the session captured before
    // refreshUser replaced it. after runs last, on the main thread.
    private Unit onTokenStored(Runnable after, ApiTokenAndExpiration tokenAndExpiration) {
        scheduleApiRefresh(-1, tokenAndExpiration);
        refreshUser(tokenAndExpiration);
        ConnectUserBase a = getUser();
        AccountDataSync session = getSession();
        if (a != null && a.getTokenAndExpiration().getApiToken().isUserNew()) {
            AccountSync.Runner.start(new AccountDataSync.DefaultRemoteSync(this, null, null), session);
        }
        AppUtils.runOnMainThread(after);
        return Unit.INSTANCE;
    }

    public ProfilePhotoHelper getConnectHandler() {
        return connectSession;
    }

    @AnyThread
    public static void storeExpirationInPrefs(@Nullable ApiTokenAndExpiration future) {
        PreferencesHelper.putObject("com.fenlerel.connect.client.connect.d", "com.fenlerel.connect.client.connect.ApiTokenAndExpiration", future);
    }

    @NonNull
    public AccountDataSync getSession() {
        return apiSession;
    }

    // Without a user, and when the host forbids offline use, every listener fails with
    // couldNotLoadProfile and nothing is sent. Otherwise the payments go through the user's client
    // or an anonymous one.
    @Override
    public void onPurchased(List<Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener>> a) {
        TraceUtils.traceStart();
        ConnectUser user = currentUser;
        if ( user == null && !host.isOfflineAllowed() ) {
            logging.Logger.log(3, "Licenses", "savePayment user is null");
            for (Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener> b : a) {
                LoginHandler.PurchaseCallbacks.PurchaseListener l = b.second;
                l.onError(new ApiException(ApiErrorCode.couldNotLoadProfile));
            }

        } else {
            ConnectClient client = user != null ? user.getClient() : createClient();

            List<Payments.PaymentIn> payments = new ArrayList<>(a.size());
            for (Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener> b : a) {
                payments.add(b.first);
            }

            TraceUtils.traceMessage("start query");

            // savePayments runs synchronously, so this listener is called before onPurchased
            // returns, on the same thread.
            savePayments(client, payments, new ResultListener<Map<String, Payments.SavePaymentResult>>() {
                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public void onResult(ApiResult<Map<String, Payments.SavePaymentResult>> result) {
                    TraceUtils.traceMessage("query responded");
                    // A failed request fails every listener with the same error.
                    if ( !result.isSuccess() ) {
                        for (Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener> b : a) {
                            LoginHandler.PurchaseCallbacks.PurchaseListener l = b.second;
                            l.onError(result.getError());
                        }
                        return;
                    }

                    Map<String, Payments.SavePaymentResult> results = result.getValue();
                    if ( results == null ) {
                        for (Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener> b : a) {
                            LoginHandler.PurchaseCallbacks.PurchaseListener l = b.second;
                            l.onError(new ApiException(ApiErrorCode.wipError));
                        }
                        return;
                    }

                    // we pass the event only if at least one of the payments was successfully associated with a user
                    boolean success = false;

                    boolean showDialog = false;
                    for (Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener> b : a) {
                        // Results are matched to payments by id; a missing entry or status gives
                        // that payment a wipError, while the others are still processed.
                        Payments.SavePaymentResult r = results.get(b.first.getId());
                        LoginHandler.PurchaseCallbacks.PurchaseListener l = b.second;
                        if ( r == null ) {
                            l.onError(new ApiException(ApiErrorCode.wipError));
                            continue;
                        }

                        Payments.SavePaymentResult.Status status = r.getStatus();
                        if ( status == null ) {
                            l.onError(new ApiException(ApiErrorCode.wipError));
                            continue;
                        }
                        switch (status) {
                            case ok:
                                l.onSuccess();
                                success = true;
                                break;
                            // Already linked to this account: the listener is dismissed, and this
                            // still counts as success for the event below.
                            case paymentAlreadyExistsForThisUser:
                                l.onDismissed();
                                success = true;
                                break;
                            // Linked to another account: the listener gets that account's id, and
                            // the tracking event below is marked as needed.
                            case paymentAlreadyExistsForAnotherUser:
                                l.onAccountSelected(r.getAnotherUserId());
                                showDialog = true;
                                break;
                            case invalidPayment:
                                l.onError(new ApiException(ApiErrorCode.invalidPayment));
                                break;
                            default:
                                l.onError(new ApiException(ApiErrorCode.wipError));
                                break;
                        }
                        TraceUtils.traceMessage("query result finished");
                    }

                    // Example: payment A returns ok and payment B returns
                    // paymentAlreadyExistsForAnotherUser with "u2"; the pairs are then (A, null)
                    // and (B, "u2"), sent with the current account id, or null when signed out.
                    if ( success && showDialog ) {
                        List<Pair<String, String>> pairs = new ArrayList<>();
                        for (Pair<Payments.PaymentIn, LoginHandler.PurchaseCallbacks.PurchaseListener> b : a) {
                            String id = b.first.getId();
                            Payments.SavePaymentResult r = results.get(id);
                            String val = r != null && Payments.SavePaymentResult.Status.paymentAlreadyExistsForAnotherUser == r.getStatus()
                                    ? r.getAnotherUserId()
                                    : null;
                            pairs.add( new Pair<>(id, val) );
                        }
                        ConnectUser current = currentUser;
                        host.onTrackEvent( current != null ? current.getAccountId2() : null, pairs);
                    }
                }
            });
        }
    }
}
