/*
 * enableReporting starts two paths. reportDeviceData checks the trial, sync and login gates on a
 * background task, and fetchAdvertisingId then looks up the advertising id on the thread pool and
 * passes it to sendDeviceData. sendDeviceData builds the header and device maps and hands them to
 * LoginUtils. runPeriodicReports runs the test event, ping and active report on one background
 * task; each is skipped until its TimeUtils key expires, and the key is re-armed for 86400000 ms
 * (24 hours) only after a successful send. Firebase tokens are cached in the FirebasePreferences
 * store alongside the sender id they were fetched for.
 */
package app.metrics;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.MSConnectFirebaseApp;
import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.common.api.Events;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.util.ApiExecutionListener;

import app.debug.DebugFlag;
import app.utils.DeviceChecks;
import app.utils.TimeUtils;
import util.AppUtils;
import logging.FeatureFlags;
import logging.Logger;
import login.LoginHandler;
import login.LoginUtils;
import prefs.PrefsHelper;
import push.TokenNotifier;
import sync.SyncChecks;
import tasks.BackgroundTask;
import tasks.ResultTask;
import tasks.TaskQueue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reports device data together with the Firebase and Huawei push tokens, and sends the
 * periodic ping, test and active events.
 */

public class DeviceUsageReporter {

	public static DeviceInfoProvider infoProvider;

	/**
	 * All three gates run in the background and any failing one ends the call, so only a trial
	 * config with sync and login enabled reaches fetchAdvertisingId. The initial flag is passed on
	 * unchanged as forceSend.
	 */
	public static void reportDeviceData(final boolean initial) {
		new BackgroundTask() {
			@Override
			protected void runInBackground() {
				BaseApplication app = BaseApplication.getInstance();
				PurchaseInfo purchaseInfo = app.getAppConfig();
				if (!purchaseInfo.isTrial()) {
					return;
				}
				if (!SyncChecks.isEnabled()) {
					return;
				}
				if (!BaseApplication.getDataStore().isLoginEnabled()) {
					return;
				}
				Logger.log(3, "AnonUtils", "will report device data");
				fetchAdvertisingId(initial);
			}
		}.execute();
	}

	/**
	 * Any Throwable from the advertising-id lookup is logged and leaves the id null, so
	 * sendDeviceData still runs; for an unsubscribed config the advertisingId header is then sent
	 * as an empty string.
	 */
	public static void fetchAdvertisingId(final boolean forceSend) {
		new ResultTask<String>() {
			@Override
			protected String computeResult() {
				String advertisingId = null;
				try {
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(BaseApplication.getInstance());
					if (adInfo != null) {
						advertisingId = adInfo.getId();
					}
				} catch (Throwable t) {
					Log.e("AnonUtils", "while getting advertising id", t);
				}
				return advertisingId;
			}

			@Override
			protected void onPostExecute(String advertisingId) {
				sendDeviceData(advertisingId, forceSend);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static void sendDeviceData(final String advertisingId, final boolean forceSend) {

		if (DebugFlag.ANON_UTILS_LOGS.enabled) {
			StringBuilder sb = new StringBuilder("advertisingId: ");
			sb.append(advertisingId);
		}

		new BackgroundTask() {
			@Override
			protected void runInBackground() {
				final String advId = advertisingId;
				BaseApplication app = BaseApplication.getInstance();
				PurchaseInfo purchaseInfo = app.getAppConfig();
				DisplayMetrics metrics = BaseApplication.getInstance().getResources().getDisplayMetrics();

				// headers carries the identity, build, purchase and token fields, and deviceInfo
				// carries the config's device fields plus screen and operator; both maps go to
				// updateDeviceProfile.
				HashMap<String, String> headers = new HashMap<>();
				HashMap<String, String> deviceInfo = new HashMap<>();

				headers.put("OS", "Android");
				headers.put("FW", "" + Build.VERSION.SDK_INT);
				headers.put("model", Build.MODEL);
				headers.put("brand", Build.MANUFACTURER);
				headers.put("hasGooglePlayServices", "" + isGooglePlayAvailable());
				purchaseInfo.putPurchaseDetails(headers);
				headers.put("packageName", BaseApplication.getInstance().getPackageName());
				// The division by 3600000 is integer division and happens before Math.round, so
				// the offset is truncated to whole hours. For example, a +5:30 zone (19800000 ms)
				// gives "5". getRawOffset leaves out daylight saving.
				headers.put("timezone", "" + Math.round(TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60)));
				headers.put("buildNumber", AppUtils.getBuildNumber());
				headers.put("dpi", "" + metrics.densityDpi);
				headers.put("form", purchaseInfo.getProductId());
				// The advertising id, oaid, phone number and email are added only when the config
				// is not subscribed.
				if (!purchaseInfo.isSubscribed()) {
					headers.put("advertisingId", TextUtils.isEmpty(advId) ? "" : advId);
					headers.put("oaid", String.valueOf(purchaseInfo.getRegion()));
					headers.put("phoneNumber", AppUtils.getPhoneNumber());
					headers.put("email", AppUtils.getEmail());
				}
				headers.put("system", AppUtils.isSystemApp()?"true":"false");
				headers.put("channel", purchaseInfo.getCurrency());

				// getFirebaseToken may fall through to a blocking fetch, which is allowed here
				// because this runs on a background task.
				String firebaseToken = getFirebaseToken();
				if (DebugFlag.ANON_UTILS_LOGS.enabled) {
					StringBuilder sb = new StringBuilder("Firebase token ");
					sb.append(firebaseToken);
				}
				// When no token is known, its key is left out of headers entirely rather than sent
				// with an empty value.
				if (firebaseToken != null) {
					headers.put("firebaseToken", firebaseToken);
				}
				String huaweiToken = getHuaweiToken();
				if (DebugFlag.ANON_UTILS_LOGS.enabled) {
					StringBuilder sb = new StringBuilder("Firebase token ");
					sb.append(firebaseToken);
				}
				if (huaweiToken != null) {
					headers.put("huaweiToken", huaweiToken);
				}
				String arch = System.getProperty("os.arch");
				headers.put("arch", arch);

				// These config fills run after the individual puts, so any key they write that was
				// already set replaces the earlier value in the HashMap.
				purchaseInfo.fillHeaders(headers);
				purchaseInfo.fillAnalytics(headers);
				purchaseInfo.fillExtraInfo(headers);
				headers.put("os_version", Build.VERSION.RELEASE);

				headers.put("aid", Settings.Secure.getString(BaseApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID));
				purchaseInfo.fillDeviceInfo(deviceInfo);
				// The screen value is always the long side over the short side whatever the
				// orientation; for example, 1080x2400 in portrait gives "2400/1080".
				deviceInfo.put("screen", Math.max(metrics.widthPixels, metrics.heightPixels) + "/" + Math.min(metrics.widthPixels, metrics.heightPixels));
				String operator = AppUtils.getOperator();
				deviceInfo.put("operator", operator);

				// -1 makes updateDeviceProfile send at once; otherwise the config's getVersionCode
				// gives the calendar field whose change starts a new period.
				int calendarField = forceSend ? -1 : purchaseInfo.getVersionCode();
				LoginUtils.updateDeviceProfile(calendarField, headers, deviceInfo);
				LoginUtils.pingDeviceIfNeeded();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Any availability state other than SUCCESS, such as an update being required, counts as
	 * unavailable.
	 */
	public static boolean isGooglePlayAvailable() {
		int availabilityState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BaseApplication.getInstance());
		return availabilityState == ConnectionResult.SUCCESS;
	}

	public static boolean isPlayServicesUsable() {
		return isGooglePlayAvailable() && !DeviceChecks.isAccountModificationBlocked();
	}

	/**
	 * Both calls only start asynchronous work and return at once. runPeriodicReports checks
	 * isTrial alone; the sync and login gates are applied inside each report.
	 */
	public static void enableReporting(boolean forceSend) {
		reportDeviceData(forceSend);
		runPeriodicReports();
	}

    /**
     * Returns null when no Huawei token has been stored.
     */
    public static String getHuaweiToken() {
        return PrefsHelper.getPreferences("FirebasePreferences").getString("HuaweiMessagesToken", null);
    }

	/**
	 * The cached token is returned only when the stored sender id equals the current one from
	 * FeatureFlags. A null current sender id or a mismatch falls through to fetchFirebaseToken,
	 * which may block.
	 */
	@WorkerThread
	public static String getFirebaseToken() {
		String senderId = FeatureFlags.getSenderId();
		final SharedPreferences pref = PrefsHelper.getPreferences("FirebasePreferences");
		String senderId2 = pref.getString("FirebaseMessagesSenderId", null);
		if (senderId != null && senderId.equals(senderId2)) {
			return pref.getString("FirebaseMessagesToken", null);
		}
		return fetchFirebaseToken();
	}

	/**
	 * The method is synchronized on the class, so concurrent callers fetch one at a time. It
	 * returns null before touching the cache when Play services or the FirebaseMessaging instance
	 * is missing.
	 */
	@WorkerThread
	public synchronized static String fetchFirebaseToken() {
		if (!isGooglePlayAvailable()) {
			return null;
		}

		final TaskQueue tasksQueue = new TaskQueue();

		FirebaseMessaging fm = MSConnectFirebaseApp.getFirebaseMessaging();
		if (fm == null) {
			return null;
		}

		final String senderId = FeatureFlags.getSenderId();
		final SharedPreferences pref = PrefsHelper.getPreferences("FirebasePreferences");
		String senderId2 = pref.getString("FirebaseMessagesSenderId", null);
		if (senderId2 != null && !senderId2.equals(senderId)) {
			// the stored token belongs to another sender id
			try {
				// A failed delete is only logged, and the new token is still requested.
				fm.deleteToken();
			} catch (Exception e) {
				Log.e("AnonUtils", "Delete instanceId failed", e);
				e.printStackTrace();
			}
		}

		// The listener stores the token together with the sender id it was fetched for. If the
		// token is null, it stores a null sender id instead, so the next getFirebaseToken
		// refetches. It calls unlock on success and failure alike, which releases the wait below.
		Task<String> t = null;
		try {
			t = fm.getToken()
				  .addOnCompleteListener(new OnCompleteListener<String>() {
					  @Override
					  public void onComplete(@NonNull Task<String> task) {
						  if (!task.isSuccessful()) {
							  Log.e("AnonUtils", "Unable to get Installation ID");
						  } else {
							  String refreshedToken = task.getResult() != null ? task.getResult() : null;
							  StringBuilder sb = new StringBuilder("Installation ID: ");
							  sb.append(refreshedToken);

							  SharedPreferences.Editor editor = pref.edit();
							  editor.putString("FirebaseMessagesToken", refreshedToken);
							  if (refreshedToken != null)
								  editor.putString("FirebaseMessagesSenderId", senderId);
							  else
								  editor.putString("FirebaseMessagesSenderId", null);
							  editor.apply();

							  sb = new StringBuilder("FCM refreshed token: ");
							  sb.append(refreshedToken);
							  TokenNotifier.notifyChanged();
						  }

						  tasksQueue.unlock();
					  }
				  });
		} catch (Exception e) {
			Log.e("AnonUtils", "Getting token failed", e);
			e.printStackTrace();
		}

		// The wait is entered only when getToken returned a task: if getToken threw, no listener
		// was attached and nothing would call unlock. The caller blocks here until the listener
		// runs, so this method must stay off the main thread.
		if (t != null) {
			tasksQueue.lock(); // waiting for task completion
		}

		// getResult throws on a failed task, so a failure surfaces here as a RuntimeException.
		// Known service-unavailable messages go to Logger.logError and anything else to Log.e; in
		// both cases result stays null.
		String result = null;
		try {
			result = t != null && t.getResult() != null ? t.getResult() : null;
			StringBuilder sb = new StringBuilder("FCM refreshed token: ");
			sb.append(result);
		} catch (RuntimeException e) {
			if (e.getMessage() != null && (e.getMessage().contains("MISSING_INSTANCEID_SERVICE") ||
										   e.getMessage().contains("SERVICE_NOT_AVAILABLE"))) {
				Logger.logError("AnonUtils", e.getMessage(), e);
			} else {
				Log.e("AnonUtils", "Could not get FCM token! " + e);
			}
		}
		return result;
	}

	@WorkerThread
	private static void reportAppActive() {
		if (SyncChecks.isEnabled() && BaseApplication.getDataStore().isLoginEnabled()) {
			if (!BaseApplication.getInstance().getAppConfig().isAutoRenewing()) {
				return;
			}
			Map<String, String> data = new HashMap<>();
			data.put("account_id", BaseApplication.getDataStore().getUserId());
			data.put("license_level", BaseApplication.getInstance().getAppConfig().getPlanName());
			BaseApplication.getInstance().getAppConfig().fillAnalytics(data);
			String activeData = data.toString();
			Logger.logMessage("AnonUtils", "msapps active data: " + activeData);
			SharedPreferences pref = PrefsHelper.getPrivatePreferences("DeviceProfilePreferencesactive");
			String lastActiveData = pref.getString("active", null);
			// resend when the interval expired or the data changed
			if (TimeUtils.isTimePassed("active") || !activeData.equals(lastActiveData)) {
				Events.EventBean bean = new Events.EventBean("active", data, new Date());
				Logger.log(3, "AnonUtils", "apps active");
				sendEvents(new ApiExecutionListener() {
					@Override
					public void onExecuted(ApiErrorCode code) {
						// A non-null code means failure, so neither the timer nor the stored data
						// is updated and the next runPeriodicReports tries again.
						if (code != null) {
							Logger.log(5, "AnonUtils", "could not do msapps active: " + code);
							return;
						}
						Logger.logMessage("AnonUtils", "msapps active ok " + activeData);
						TimeUtils.storeTimeOffset("active", 86400000L);
						PrefsHelper.putString(pref, "active", activeData);
					}
				}, bean);
			}
		}
	}

	/**
	 * The test event is sent only for a sandbox config, at most once per 24-hour window. The
	 * window restarts only after the send succeeds.
	 */
	private static void sendTestEvent() {
		if (SyncChecks.isEnabled() && BaseApplication.getDataStore().isLoginEnabled()
				&& BaseApplication.getInstance().getAppConfig().isSandbox()
				&& TimeUtils.isTimePassed("MSAPPS_DAU - Test Event")) {
			Map<String, String> data = new HashMap<>();
			data.put("App version", AppUtils.getBuildNumber());
			Events.EventBean bean = new Events.EventBean("DAU - Test Event", data, new Date());
			sendEvents(new ApiExecutionListener() {
				@Override
				public void onExecuted(ApiErrorCode code) {
					if (code != null) {
						if (DebugFlag.ANON_UTILS_LOGS.enabled) {
							Log.w("AnonUtils", "could not send msapps test event: " + code);
						}
						return;
					}
					TimeUtils.storeTimeOffset("MSAPPS_DAU - Test Event", 86400000L);
				}
			}, bean);
		}
	}

	/**
	 * The method returns without calling the listener when there is no login handler or events
	 * callback, so the caller's time key is not re-armed. All beans go out in one onEvents call.
	 */
	private static void sendEvents(ApiExecutionListener listener, Events.EventBean... beans) {
		LoginHandler loginHandler = BaseApplication.getDataStore();
		if (loginHandler == null) {
			return;
		}
		LoginHandler.EventsCallback sender = loginHandler.getEventsCallback();
		if (sender == null) {
			return;
		}
		List<Events.EventBean> list = new ArrayList<>();
		for (Events.EventBean bean : beans) {
			list.add(bean);
		}
		sender.onEvents(list, listener);
	}

	/**
	 * The ping is sent only for an upgradable config. A failed send leaves the Ping key expired,
	 * so the next run tries again.
	 */
	private static void sendPing() {
		if (SyncChecks.isEnabled() && BaseApplication.getDataStore().isLoginEnabled()
				&& BaseApplication.getInstance().getAppConfig().isUpgradable()
				&& TimeUtils.isTimePassed("Ping")) {
			Map<String, String> data = new HashMap<>();
			data.put("App version", AppUtils.getBuildNumber());
			Events.EventBean bean = new Events.EventBean("Ping", data, new Date());
			Logger.log(3, "AnonUtils", "apps ping");
			sendEvents(new ApiExecutionListener() {
				@Override
				public void onExecuted(ApiErrorCode code) {
					if (code != null) {
						if (DebugFlag.ANON_UTILS_LOGS.enabled) {
							Log.w("AnonUtils", "could not do msapps ping: " + code);
						}
						return;
					}
					TimeUtils.storeTimeOffset("Ping", 86400000L);
				}
			}, bean);
		}
	}

	public static void runPeriodicReports() {
		if (BaseApplication.getInstance().getAppConfig().isTrial()) {
			new BackgroundTask() {
				@Override
				protected void runInBackground() {
					sendTestEvent();
					sendPing();
					reportAppActive();
				}
			}.execute();
		}
	}

	public interface DeviceInfoProvider {
		void refresh();
	}
}
