/*
 * Configuration and hook interface for the sign-in flow in which every method has a default, so an
 * implementation overrides only what differs. Getters pick the SignInType pages, resource ids,
 * text and on/off switches. The void hooks for lifecycle, sync, tokens, pushes and tracking do
 * nothing by default. Several defaults read strings or the build type through BaseApplication, so
 * they need the application instance.
 */
package login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.base.R;
import com.fenlerel.connect.common.beans.ApiToken;

import account.ConnectError;

import java.util.List;

import account.ui.SignInType;

public interface LoginConfig {

	default SignInType getDefaultPage() {
		return SignInType.DEVICES;
	}

	default SignInType getSecondaryPage() {
		return SignInType.CHATS;
	}

	default SignInType getHomePage() {
		return SignInType.DRIVE;
	}

	default SignInType getHelpPage() {
		return SignInType.EDIT_DOCUMENTS;
	}

	default SignInType getFallbackPage() {
		return SignInType.DRIVE;
	}

	default void onCreate() {
	}

	default void onResume() {
	}

	default void onPause() {
	}

	default void onStop() {
	}

	default boolean isPremium() {
		return false;
	}

	default boolean isRemembered() {
		return true;
	}

	default int getTitleResId() {
		return R.string.login_page_title;
	}

	default int getSubtitleResId() {
		return R.string.s;
	}

	/**
	 * Returns 0 by default, as does getLayoutResId, while the title and subtitle getters return
	 * real string ids.
	 */
	default int getMenuResId() {
		return 0;
	}

	default int getLayoutResId() {
		return 0;
	}

	/**
	 * With isRemembered true, the account-name string is formatted into the remembered title
	 * template; otherwise the plain title string is returned.
	 */
	default String getLoginTitle(boolean isRemembered) {
		if (isRemembered) {
			String title = BaseApplication.getResourceString(R.string.login_account_name);
			return BaseApplication.getFormattedString(R.string.login_title_remembered, title);
		} else {
			return BaseApplication.getResourceString(R.string.login_title);
		}
	}

	default String getBuildType() {
		return BaseApplication.getInstance().getBuildType();
	}

	/**
	 * The help, settings and launch intent getters all return null by default, so a caller gets no
	 * intent unless an implementation supplies one.
	 */
	default Intent getHelpIntent() {
		return null;
	}

	default Intent getSettingsIntent() {
		return null;
	}

	default Intent getLaunchIntent() {
		return null;
	}

	default CharSequence getFooterText() {
		return BaseApplication.getResourceString(R.string.login_footer);
	}

	/**
	 * Marked AnyThread, while syncInBackground, onDataReady and onLoaded below are WorkerThread
	 * hooks, so their implementations must not touch the UI directly.
	 */
	@AnyThread
	default void onStartup() {
	}

	@WorkerThread
	default void syncInBackground() {
	}

	default void onRefresh(String filter) {
	}

	@WorkerThread
	default void onDataReady(String what, ConnectError error) {
	}

	@WorkerThread
	default void onLoaded(@Nullable ConnectError error) {
	}

	default void onRemoteChanged(boolean isRemote) {

	}

	default void onInit(Context context) {
	}

	default void onAttachActivity(Activity activity) {
	}

	default void onAccountReplaced() {
	}

	default void onLogout(String account, Context context) {
	}

	/**
	 * Switch defaults: sync, login, visibility and the network requirement are on; offline use,
	 * upgrades, the banner, offline state, default enabling and required sign-in are off.
	 */
	default boolean isSyncEnabled() {
		return true;
	}

	default boolean isLoginAllowed() {
		return true;
	}

	default boolean isVisible() {
		return true;
	}

	default boolean isOfflineAllowed() {
		return false;
	}

	default boolean isUpgradable() {
		return false;
	}

	default boolean shouldShowBanner() {
		return false;
	}

	default boolean isOffline() {
		return false;
	}

	default boolean isNetworkRequired() {
		return true;
	}

	/**
	 * Null by default, meaning no persistent device id is offered.
	 */
	default String getPersistentDeviceId() {
		return null;
	}

	default boolean isEnabledByDefault() {
		return false;
	}

	default void onTokenUpdated(String accountId, ApiToken newToken) {
	}

	default void onTrackEvent(String category, List<Pair<String, String>> items) {
	}

	default boolean isSignInRequired() {
		return false;
	}

	default void onPushMessage(RemoteMessage message, Context context) {
	}

	default void onVisibilityChanged(boolean isVisible) {
	}

	default void onAuthChanged(boolean active) {
	}

	/**
	 * Returns null by default, so no Uri is built for a LoginHandler.LoginPage unless overridden.
	 */
	default Uri buildUri(String uri, String tokenData, LoginHandler.LoginPage page) {
		return null;
	}

	// Settings and notices of the sign-in screens; each default keeps the screen plain.

	default boolean isEmailEnabled() {
		return true;
	}

	default boolean isPhoneSignUpEnabled() {
		return true;
	}

	default boolean isGoogleEnabled() {
		return true;
	}

	default boolean isFacebookEnabled() {
		return false;
	}

	default boolean isDropboxEnabled() {
		return false;
	}

	default boolean useWebSignIn() {
		return false;
	}

	default boolean isSignedIn() {
		return false;
	}

	default boolean supportsPurchases() {
		return true;
	}

	default boolean hasCustomTitle() {
		return false;
	}

	default boolean hasExtraAction() {
		return false;
	}

	default void openExtraAction(Context context) {
	}

	default int getStorageSize() {
		return 0;
	}

	/**
	 * Ignores invited and returns the same resource string either way.
	 */
	default String buildMessage(boolean invited) {
		return BaseApplication.getResourceString(R.string.u);
	}

	/**
	 * Shows a short Toast with the connect_error string on the given activity.
	 */
	default void showNoConnectionMessage(Activity activity) {
		android.widget.Toast.makeText(activity, R.string.connect_error, android.widget.Toast.LENGTH_SHORT).show();
	}

	default void onStateChanged() {
	}

	default void afterLogin() {
	}

	default void setBusy(boolean busy) {
	}

	default void setWelcomePending(boolean pending) {
	}

	default void setGroupPhotoUrl(String url) {
	}

	default void clearCache() {
	}

	default void clearSession() {
	}

	default void trackSignUpStarted() {
	}

	default void trackSignUpFinished() {
	}
}
