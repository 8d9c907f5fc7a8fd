/*
 * Adapts a ConnectManager to the LoginHandler interface used by the login code, with most methods
 * passing lifecycle, dialog and login calls straight to the manager or its host. It registers
 * itself as the manager's event listener when constructed. Each ConnectEvent is moved to a
 * background executor, where it first drives host callbacks and broadcasts and is then fanned out
 * to the registered SyncListeners.
 */
package app.connect.client;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.firebase.messaging.RemoteMessage;
import com.fenlerel.connect.client.R;
import com.fenlerel.connect.client.connect.ApiTokenAndExpiration;
import com.fenlerel.connect.client.connect.ConnectEvent;
import com.fenlerel.connect.client.connect.ConnectManager;
import com.fenlerel.connect.client.connect.ConnectUser;
import com.fenlerel.connect.client.utils.LoadingDialogWrapper;
import com.fenlerel.connect.common.io.ApiErrorCode;

import app.util.ActivityHelper;
import util.AppUtils;

import api.result.ApiResult;
import api.result.ResultListener;

import app.auth.ConnectGate;

import account.ConnectError;
import account.ConnectOptions;
import account.ConnectUserBase;

import app.utils.AssertHelper;

import groups.PictureApi;

import login.DialogActivity;
import login.DoneCallback;
import login.LoginHandler;
import login.LoginUtils;
import login.SignInResultListener;

import prefs.PrefsHelper;

import account.ui.SignUpDialog;
import account.ui.IdentityValidationDialog;


import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConnectFacade implements LoginHandler, ConnectManager.ConnectEventListener {
	private final ConnectManager connect;
	/**
	 * Copied before each dispatch, so a listener that removes itself during dispatch does not
	 * disturb the loop.
	 */
	private final List<SyncListener> listeners = new ArrayList<>();

	public ConnectFacade(ConnectManager connect) {
		this.connect = connect;
		// Registration happens in the constructor, so events can reach this facade as soon as it
		// exists.
		connect.addEventListener(this);
	}

	@Override
	public boolean isAccountRequired() {
		return connect.isLoggedIn();
	}

	@NonNull
	@Override
	public String getLoginSource() {
		return connect.getCountry();
	}

	@Override
	@AnyThread
	public boolean postToMainThread(@MainThread @Nullable Runnable runnable) {
		return ConnectGate.INSTANCE.invoke(connect, runnable);
	}

	@Override
	public void attachActivity(DialogActivity activity) {
		connect.onActivityCreated(activity);
	}

	@Nullable
	@Override
	public String getUserId() {
		ConnectUser connectUser = connect.getUser();
		return connectUser == null ? null : connectUser.getDisplayName();
	}

	@Nullable
	@Override
	public String getLoginHint() {
		// Gives an email only when the current profile reports having one.
		return getUserEmail(false);
	}

	@Nullable
	@Override
	public String getAccessToken() {
		return connect.getUser() == null ? null : connect.getUser().getAccountId();
	}

	/**
	 * @param ignoreHasEmail when false, null is returned unless the profile reports an email
	 */
	@Nullable
	private String getUserEmail(boolean ignoreHasEmail) {
		if (connect.getUser() == null) {
			return null;
		} else if (connect.getUser().currentProfile() == null) {
			return null;
		} else if (!ignoreHasEmail && !connect.getUser().currentProfile().getHasEmail()) {
			return null;
		} else {
			return connect.getUser().currentProfile().getEmail();
		}
	}

	@Override
	public void removeSyncListener(SyncListener syncListener) {
		listeners.remove(syncListener);
	}

	@Override
	public void addSyncListener(SyncListener syncListener) {
		listeners.add(syncListener);
	}

	@Override
	public void onNewIntentReceived(DialogActivity activity, Intent intent) {
		connect.attachActivity(activity, intent);
	}

	@Override
	public void onActivityStarted(DialogActivity activity) {
		connect.setActivity(activity);
	}

	@Override
	public void onStartLogin() {
		connect.onResume();
	}

	@Override
	public void onActivityPaused(DialogActivity activity) {
		connect.onPause(activity);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		connect.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityCreated(DialogActivity activity, Bundle savedInstanceState) {
		connect.restoreState(activity, savedInstanceState);
	}

	@Override
	public void onActivityDestroyed(DialogActivity activity) {
		connect.onActivityDestroyed(activity);
	}

	@Override
	public void onSaveState(Bundle outState) {
		connect.onSaveInstanceState(outState);
	}

	@Nullable
	@Override
	public Dialog createLoginDialog(boolean overrideSignup, boolean anonyLogin, String location, int theme, String email, String password, TokenListener callback, SignInResultListener listener, boolean isExperiment) {
		// With no location but with an email or a pending friend invite id, the theme becomes 4
		// and the location becomes the collaboration key. Example: location null and email set
		// gives theme 4.
		if (location == null && (!TextUtils.isEmpty(email) || !TextUtils.isEmpty(SignUpDialog.getFriendInviteId()))) {
			theme = 4;
			location = "open_collaboration_chats_on_login_key";
		}

		// A logged-in user gets the settings dialog instead of the login dialog.
		return connect.isLoggedIn() ? connect.showSettings(location, email, password, callback) :
				connect.showLogin(overrideSignup, theme, anonyLogin, location, email, password, callback, listener, isExperiment);
	}

	@Nullable
	@Override
	public Dialog createProgressDialog(boolean indeterminate, int msg, boolean canCancel) {
		// A progress dialog is shown only while logged out; otherwise null is returned.
		if (connect.isLoggedIn()) {
			return null;
		} else {
			return connect.showLoginDialog(indeterminate, msg, canCancel, true);
		}
	}

	@Override
	@Nullable
	public String getAccountEmail() {
		ConnectUserBase user = connect.getUser();
		if (user == null) {
			return null;
		}

		ApiTokenAndExpiration token = user.getTokenAndExpiration();
		if (token == null) {
			return null;
		}

		return token.getToken();
	}

	@Override
	public void startLogin(Context context, LoginPage dest, DoneCallback next) {
		final ConnectUser user = connect.getUser();
		// Without a user an error is shown, and next is still completed so the caller is not left
		// waiting.
		if (user == null) {
			SignUpDialog.showMessageById(connect.getActivity(), 0, R.string.connect_error);
			if (next != null) {
				next.onDone();
			}
			return;
		}

		// Requests an exchange code behind a loading dialog; on every result path next is called
		// once, if given, before any message or dialog.
		LoadingDialogWrapper.withLoadingDialog(context, user.requestXChangeCode())
				.enqueue(new ResultListener<String>() {
					@Override
					public void onResult(ApiResult<String> result) {
						if (result.isSuccess()) {
							String value = result.getValue();
							if (TextUtils.isEmpty(value)) {
								SignUpDialog.showMessageById(connect.getActivity(), 0, R.string.connect_error);
								if (next != null) {
									next.onDone();
								}
							} else {
								String accountId = connect.getAccountId();
								// The view intent's URI is built from the account id, the exchange
								// code and the requested page.
								Uri finalUri = connect.getHost().buildUri(accountId, value, dest);
								Intent intent = new Intent(Intent.ACTION_VIEW, finalUri);
								ActivityHelper.startActivitySafely(connect.getActivity(), intent);
								if (next != null) {
									next.onDone();
								}
							}
						} else {
							if (next != null) {
								next.onDone();
							}
							// Cached failures complete next without showing any error.
							if (result.isCached()) {
								return;
							}

							// Error checks run in order: identity not yet validated opens the
							// validation dialog, a client error shows the generic message, and
							// anything else shows the message for its error code.
							if (result.getError().getApiErrorCode().in(ApiErrorCode.identityNotValidatedYet)) {
								new IdentityValidationDialog(connect, connect.getActivity()).show(null);
							} else if (result.getError().getApiErrorCode().in(ApiErrorCode.clientError)) {
								SignUpDialog.showMessageById(connect.getActivity(), 0, R.string.connect_error);
							} else {
								SignUpDialog.showErrorMessage(connect.getActivity(), result.getErrorCode());
							}
						}
					}

					@Override
					public boolean isDone() {
						return true;
					}
				});

	}

	public ConnectManager getConnect() {
		return connect;
	}

	@Override
	public void onAccountChanged(String account, Context context) {
		getConnect().getHost().onLogout(account, context);
	}

	@Override
	public void onPushMessage(RemoteMessage remoteMessage, Context context) {
		getConnect().getHost().onPushMessage(remoteMessage, context);
	}

	@Override
	public boolean isLoginEnabled() {
		return connect.isEnabled();
	}

	@Override
	public void login(LoginScope scope) {
		// LOGIN closes the sign-up view; any other scope closes the settings view.
		if (LoginScope.LOGIN.equals(scope)) {
			getConnect().closeSignUpView();
		} else {
			getConnect().closeSettingsView();
		}
	}

	@Override
	@AnyThread
	public void onLoginFinished(boolean success, boolean network, @MainThread @Nullable Runnable onFinish, boolean asGuest, ConnectOptions error) {
		connect.updateUser(success, network, onFinish, asGuest, error);
	}

	private void handleLoginEvent(ConnectEvent event) {
		// Event types not listed here, such as loginSkipped, reach only the SyncListeners.
		switch (event.getType()) {
			case loggedIn:
				connect.getHost().onLoaded(event.getDetail());
				connect.getHost().afterLogin();
				break;
			case loginSyncComplete:
				connect.getHost().onStateChanged();
				LoginUtils.sendLoginSyncBroadcast((String) event.getPayload());
				break;
			case loggedOut:
				handleLogout(event);
				connect.getHost().onStateChanged();
				break;
			case dataChanged:
				connect.getHost().onStateChanged();
				LoginUtils.sendAccountChangedBroadcast(toStringList(event));
				break;
			case profileChanged:
				connect.getHost().onStateChanged();
				break;
			case loginEnabledChanged:
				connect.getHost().onStateChanged();
				break;
		}
	}

	private void dispatchEvent(ConnectEvent event) {
		// Event types without a case in the switch below are not passed to listeners.
		List<SyncListener> listenersCopy = new ArrayList<>(listeners);
		for (SyncListener item : listenersCopy) {
			switch (event.getType()) {
				case loggedIn:
					item.onSyncError((String) event.getPayload());
					break;
				case loginSyncComplete:
					item.onKeyChanged((String) event.getPayload());
					break;
				case loggedOut:
					item.onSyncStart();
					break;
				case dataChanged:
					item.onKeysSynced((Set<String>) event.getPayload());
					break;
				case loginEnabledChanged:
					item.onSyncResult(event.getPayload() == Boolean.TRUE);
					break;
				case profileChanged:
					item.onSyncCancelled();
					break;
				case loginSkipped:
					item.onSyncFinished();
					break;
			}
		}
	}

	@WorkerThread
	private void handleLogout(@NonNull ConnectEvent event) {
		Object payload = event.getPayload();

		// A ConnectUser payload yields its account id, a String is used as it is, and any other
		// payload gives null.
		String token = payload instanceof ConnectUser ?
				((ConnectUser) payload).getAccountId() : payload instanceof String ?
				((String) payload) : null;
		ConnectError detail = event.getDetail();
		// A detail of another type falls back to a ConnectOptions built with false.
		ConnectOptions error = AssertHelper.check(detail instanceof ConnectOptions) ?
				((ConnectOptions) detail) : new ConnectOptions(false);
		connect.getHost().onDataReady(token, error);
	}

	@NonNull
	@Override
	public ProfileCallback getProfileCallback() {
		return new ConnectManager.DeviceProfileUpdater();
	}

	@Nullable
	@Override
	public PictureApi getTokenCallback() {
		// Returns null while no user is signed in; otherwise a picture API bound to the current
		// user.
		return connect.getUser() == null ? null : new GroupPictureApi(connect.getUser());
	}

	@NonNull
	@Override
	public EventsCallback getEventsCallback() {
		return new ConnectManager.EventExecutor();
	}

	@Nullable
	@Override
	public PurchaseCallbacks getPurchaseCallback() {
		// The manager itself serves as the purchase callback, and only when login is enabled and
		// the host supports purchases.
		if (isLoginEnabled() && connect.getHost().supportsPurchases()) {
			return getConnect();
		}
		return null;
	}

	@Override
	@AnyThread
	public void onEvent(@NonNull ConnectEvent event) {
		// The host handling and the listener dispatch both run on a background thread for the same
		// event.
		AppUtils.backgroundExecutor.execute(() -> {
			// The host is updated before the listeners are told, so listeners see the host's new
			// state.
			handleLoginEvent(event);
			dispatchEvent(event);
		});
	}

	@Nullable
	private static ArrayList<String> toStringList(@NonNull ConnectEvent event) {
		try {
			// A payload that is null or not a Set throws here, and the method then returns null
			// after the quiet check.
			return new ArrayList<>((Set<String>) event.getPayload());
		} catch (Throwable t) {
			AssertHelper.checkThrowableQuiet(t);
			return null;
		}
	}

	@Override
	public boolean isLoggedIn() {
		return connect.isLoggedIn();
	}

	@Override
	public void onAccountsChanged(@Nullable String accountName) {
		connect.onAccountsChanged();
	}

	@Override
	public void setLoggedIn(boolean loggedIn) {
		// Only persists the flag under the auto_logged key; the manager's login state is not
		// changed here.
		PrefsHelper.putBoolean(PrefsHelper.getPrefs("com.fenlerel.connect.client.connect.d"), "auto_logged", loggedIn);
	}
}
