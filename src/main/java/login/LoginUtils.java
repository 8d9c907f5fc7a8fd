/*
 * Static helpers around the app's LoginHandler: choosing how it is built, limiting device pings
 * and profile uploads to once per calendar period, and sending broadcasts about account data. The
 * ping and profile methods are synchronized on the class. They read timestamps and the last sent
 * data from the DeviceProfilePreferences store through PrefsHelper.
 */
package login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import app.account.AccountNotifier;
import logging.FeatureFlags;
import app.connect.client.ConnectFacadeFactory;
import util.debug.DebugLog;
import prefs.PrefsHelper;
import app.util.ActivityHelper;

import com.fenlerel.android.BaseApplication;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class LoginUtils {

	/**
	 * The result is the application's default data store when fromFactory is false, when the
	 * factory returns null, or when anything throws, including instantiation or the cast to
	 * LoginFactory.
	 */
	public static LoginHandler createLogin(boolean fromFactory, ConnectConfig config, LoginConfig loginConfig) {
		if (!fromFactory) {
			return BaseApplication.getInstance().createDefaultDataStore();
		}
		try {
			LoginHandler loginHandler = ((LoginFactory) ConnectFacadeFactory.class.newInstance()).createLogin(config, loginConfig);
			if (loginHandler == null) {
				loginHandler = BaseApplication.getInstance().createDefaultDataStore();
			}
			return loginHandler;
		} catch (Throwable e) {
			Log.e(LoginUtils.class.getName(), "error initializing ILogin interface");
			return BaseApplication.getInstance().createDefaultDataStore();
		}
	}

	public static synchronized void pingDeviceIfNeeded() {
		LoginHandler.ProfileCallback deviceInterface = BaseApplication.getDataStore().getProfileCallback();
		if (deviceInterface == null) {
			return;
		}
		// 0, the default when nothing is stored, means no earlier ping, so the device is pinged at
		// once.
		long lastUsage = PrefsHelper.getPreferences("DeviceProfilePreferences").getLong("DeviceProfilePing", 0);
		DebugLog.log(3,"AnonUtils","pingDevice " + lastUsage);
		if (lastUsage != 0) {
			int currentDay = new GregorianCalendar().get(Calendar.DAY_OF_YEAR);
			Date lastPingTime = new Date(lastUsage);
			GregorianCalendar cd = new GregorianCalendar();
			cd.setTime(lastPingTime);
			int lastPingDay = cd.get(Calendar.DAY_OF_YEAR);

			// Example: the last ping was on day 365 of one year and it is now day 1 of the next; 1
			// > 365 fails, but the later year passes, so it pings.
			if (currentDay > lastPingDay || new GregorianCalendar().get(Calendar.YEAR) > cd.get(Calendar.YEAR)) {
				// ping since this is a new day since the last ping
				deviceInterface.pingDevice();
			} else {
				DebugLog.log(3,"AnonUtils","pingDevice still same");
			}
		} else {
			deviceInterface.pingDevice();
		}
	}

	/**
	 * Returns what the broadcast manager's sendBroadcast reports; changedKeys may be null.
	 */
	public static boolean sendAccountChangedBroadcast(@Nullable ArrayList<String> changedKeys) {
		Intent intent = new Intent("com.fenlerel.login.ACCOUNT_DATA_CHANGED").putStringArrayListExtra("com.fenlerel.login.CHANGED_KEYS", changedKeys);
		return AccountNotifier.broadcastManager.sendBroadcast(intent);
	}

	public static boolean sendLoginSyncBroadcast(@Nullable String key) {
		Intent intent = new Intent("com.fenlerel.login.LOGIN_SYNC_COMPLETE").putExtra("com.fenlerel.login.LOGIN_KEY", key);
		return AccountNotifier.broadcastManager.sendBroadcast(intent);
	}

	public static synchronized void updateDeviceProfile(int calendarField, HashMap<String, String> dataToSend, HashMap<String, String> feedback) {
		LoginHandler.ProfileCallback callback = BaseApplication.getDataStore().getProfileCallback();
		if (callback == null) {
			return;
		}
		// Skipped entirely in test environments, when FeatureFlags are disabled, or when that flag
		// is set.
		if (ActivityHelper.isTestEnvironment() || FeatureFlags.isDisabled() || FeatureFlags.getBoolean("is-account-authenticator-ignored")) {
			return;
		}

		long lastUsage = callback.getPingTime();
		SharedPreferences sp = PrefsHelper.getPreferences("DeviceProfilePreferences");
		DebugLog.log(3,"AnonUtils","device data:" + calendarField + "," + lastUsage);
		// A calendarField of -1 or no stored ping time sends unconditionally; otherwise the values
		// of that field are compared, such as DAY_OF_YEAR or WEEK_OF_YEAR, together with the year.
		if ((calendarField != -1) && (lastUsage != 0)) {
			// The stored string is dataToSend before feedback is merged in, so the change check
			// compares like with like.
			String prevFeedback = sp.getString("DeviceProfileInfo", "");
			String feedBack = dataToSend.toString();

			// Comparing the field value alone fails across a year boundary, so a later year also
			// counts as a new period.
			int currentDay = new GregorianCalendar().get(calendarField);
			Date lastPingTime = new Date(lastUsage);
			GregorianCalendar cd = new GregorianCalendar();
			cd.setTime(lastPingTime);
			int lastPingDay = cd.get(calendarField);

			if ((currentDay > lastPingDay) || new GregorianCalendar().get(Calendar.YEAR) > cd.get(Calendar.YEAR) || !prevFeedback.equals(feedBack)) {
				// send the data since the period has changed since the last ping or the data has changed
				sp.edit().putString("DeviceProfileInfo", dataToSend.toString()).apply();
				// Merging changes the caller's map, so dataToSend also holds the feedback entries
				// after this call.
				dataToSend.putAll(feedback);
				callback.onProfileData(dataToSend);
			} else {
				DebugLog.log(3,"AnonUtils","device data still same");
			}
		} else {
			sp.edit().putString("DeviceProfileInfo", dataToSend.toString()).apply();
			dataToSend.putAll(feedback);
			callback.onProfileData(dataToSend);
		}
	}

}
