/*
 * Contract between the app and its login back end, with a default for every method. DialogActivity
 * feeds it lifecycle events, the dialog factories chain into createLoginDialog, and LoginUtils
 * reads its ProfileCallback for device pings and profile data. The nested types are the listener
 * and callback interfaces it hands out, plus the LoginScope and LoginPage choices.
 */
package login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.android.SecureActivity;
import com.fenlerel.connect.common.api.Events;
import com.fenlerel.connect.common.api.Payments;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.util.ApiExecutionListener;

import account.ConnectOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import groups.PictureApi;
import logging.FeatureFlags;
import prefs.PrefsHelper;
import push.TokenNotifier;

public interface LoginHandler {

	default void attachActivity(DialogActivity activity) {
		// Does no login work by default; it only passes the activity to
		// SecureActivity.assertSecureActivity, and DialogActivity calls it on every resume.
		SecureActivity.assertSecureActivity(activity);
	}

	/**
	 * The default ignores every flag and the options, and only posts loginSuccess, when given, to
	 * the main handler.
	 */
	@AnyThread
	default void onLoginFinished(boolean showError, boolean loginToCloud, @Nullable @MainThread Runnable loginSuccess, boolean cancelled, ConnectOptions opt) {
		if (loginSuccess != null) {
			BaseApplication.mainHandler.post(loginSuccess);
		}
	}

	// Posts the runnable to the main thread; true when there is nothing to post
	@AnyThread
	default boolean postToMainThread(@Nullable @MainThread Runnable runnable) {
		return runnable == null || BaseApplication.mainHandler.post(runnable);
	}

	//UI api

	default @Nullable Dialog createDialog(boolean isDebugRequired, boolean isLoginRequired, @Nullable String explanation, int skip, boolean isAccountRequired) {
		// createSimpleDialog, createDialogWithTitle and this method all funnel into
		// createLoginDialog with null for the secondary target, mail and both listeners; since
		// that returns null by default, the whole chain returns null unless it is overridden.
		return createLoginDialog(isDebugRequired, isLoginRequired, explanation, skip, null, null, null, null, isAccountRequired);
	}

	// The same as above just without explanation (null passed)
	default @Nullable Dialog createSimpleDialog(boolean login, boolean skip, boolean accountRequired) {
		return createDialogWithTitle(login, skip, null, accountRequired);
	}

	default @Nullable Dialog createDialogWithTitle(boolean what, boolean skip, @Nullable String title, boolean accountRequired) {
		// Its two booleans arrive as isDebugRequired and isLoginRequired, the title as the
		// explanation, and the skip count is fixed at 0.
		return createDialog(what, skip, title, 0, accountRequired);
	}


	// Creates a specific dialog. Returns null by default.

	default @Nullable Dialog createLoginDialog(boolean showWhat, boolean isSignout, @Nullable String title, int skip, @Nullable String toSecondary, @Nullable String mail, @Nullable TokenListener secondaryToken,
			@Nullable SignInResultListener pass, boolean isAccountNeeded) {
		return null;
	}

	// Calls onLoginFinished(boolean, boolean, Runnable, boolean, ConnectOptions) with default login options
	default void runLoginAction(boolean performWhat, boolean isLoginRequired, @Nullable @MainThread Runnable successCode, boolean isOnline) {
		// Arguments change meaning on the way: performWhat becomes showError, isLoginRequired
		// becomes loginToCloud, and isOnline becomes cancelled.
		onLoginFinished(performWhat, isLoginRequired, successCode, isOnline, new ConnectOptions(false));
	}

	/**
	 * False by default, so DialogActivity.onResume never starts a login unless an implementation
	 * overrides this.
	 */
	default boolean isAccountRequired() {
		return false;
	}

	default @NonNull String getLoginSource() {
		return "zz";
	}

	@Nullable
	default String getLoginHint() {
		return null;
	}

	// sync listeners management

	default void addSyncListener(SyncListener listener) {
	}

	default void removeSyncListener(SyncListener listener) {
	}

	// Lifecycle api

	default void onActivityCreated(DialogActivity activity, Bundle savedInstanceState) {
	}

	default void onActivityStarted(DialogActivity activity) {
	}

	default void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	default void onNewIntentReceived(DialogActivity activity, Intent intent) {
	}

	default void onActivityPaused(DialogActivity activity) {
	}

	default void onActivityDestroyed(DialogActivity activity) {
	}

	default void onSaveState(Bundle outState) {
	}

	// does nothing by default
	default void onStartLogin() {
	}

	// does nothing by default
	default void onAccountChanged(String mail, Context context) {
	}

	// does nothing by default
	default void onPushMessage(RemoteMessage message, Context context) {
	}

	// keeps the new push token for the sender id in use, as DeviceUsageReporter does, and tells
	// the device-info provider
	default void handleNewToken(String token, Context context) {
		// apply writes asynchronously, so TokenNotifier may be told before the write reaches disk.
		PrefsHelper.getPreferences("FirebasePreferences").edit().putString("FirebaseMessagesToken", token)
				.putString("FirebaseMessagesSenderId", FeatureFlags.getSenderId()).apply();
		TokenNotifier.notifyChanged();
	}

	// Called when the system's accounts change; does nothing by default
	default void onAccountsChanged(@Nullable String accountName) {
	}

	default boolean isLoggedIn() {
		return false;
	}

	// does nothing by default
	default void setLoggedIn(boolean loggedIn) {
	}

	default boolean isLoginEnabled() {
		return false;
	}

	/**
	 * Null by default, in which case LoginUtils.pingDeviceIfNeeded and updateDeviceProfile return
	 * without doing anything.
	 */
	default ProfileCallback getProfileCallback() {
		return null;
	}

	default void login(LoginScope scope) {
	}

	default void onStateChanged(boolean value) {
	}

	@Nullable
	default PurchaseCallbacks getPurchaseCallback() {
		return null;
	}

	default @Nullable PictureApi getTokenCallback() {
		return null;
	}

	default EventsCallback getEventsCallback() {
		return null;
	}

	@Nullable
	default String getUserId() {
		return null;
	}

	@Nullable
	default String getAccountEmail() {
		return null;
	}

	@Nullable
	default String getAccessToken() {
		return null;
	}

	default void startLogin(Context context, LoginPage page, DoneCallback done) {
	}

	@Nullable
	default Dialog createProgressDialog(boolean showVersion, int showUnit, boolean showNumber) {
		return null;
	}

	/**
	 * DialogActivity.onResume requests LOGIN.
	 */
	enum LoginScope {
		ALL,

		LOGIN
	}

	/**
	 * Every method has an empty default, so a listener overrides only the events it needs.
	 */
	interface SyncListener {
		default void onSyncStart() {
		}

		default void onSyncFinished() {
		}

		default void onSyncCancelled() {
		}

		default void onSyncError(@Nullable String error) {
		}

		default void onKeysSynced(Set<String> keys) {
		}

		default void onKeyChanged(@Nullable String key) {
		}

		default void onSyncResult(boolean changed) {
		}
	}

	enum LoginPage {
		MYACCOUNT, DASHBOARD
	}

	/**
	 * The listener levels nest: PurchaseListener extends SuccessListener, which extends
	 * ErrorListener. Each purchase in the list is therefore paired with a listener that takes an
	 * error, a success, a dismissal and an account choice.
	 */
	interface PurchaseCallbacks {

		void onPurchased(List<Pair<Payments.PaymentIn, PurchaseListener>> purchaseList);

		interface SuccessListener extends ErrorListener {
			void onSuccess();
		}

		interface PurchaseListener extends SuccessListener {
			void onDismissed();

			void onAccountSelected(String mail);
		}

		interface ErrorListener {
			void onError(ApiException e);
		}
	}

	/**
	 * getPingTime gives the last ping as epoch milliseconds, which LoginUtils.updateDeviceProfile
	 * reads with 0 meaning none; onProfileData receives the merged data map.
	 */
	interface ProfileCallback {

		void pingDevice();

		void onProfileData(HashMap<String, String> custom);

		long getPingTime();
	}

	interface TokenListener {
		void onToken(String token);
	}

	interface EventsCallback {
		void onEvents(List<Events.EventBean> events, ApiExecutionListener listener);
	}

}
