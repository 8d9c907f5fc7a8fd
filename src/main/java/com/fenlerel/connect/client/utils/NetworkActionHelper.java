/*
 * Runs an action only when the network is available; otherwise it shows the no-connection message
 * for the activity. Anything the action throws is logged and swallowed, so callers see no failure.
 */
package com.fenlerel.connect.client.utils;

import android.app.Activity;

import com.fenlerel.android.BaseApplication;

import util.AppUtils;

public class NetworkActionHelper
{
	public interface NetworkAction {
		void execute() throws Throwable;
	}

	public static void executeIfConnected(Activity activity, NetworkAction action) {
		if (!isConnected()) {
			BaseApplication.getInstance().getPreferences().showNoConnectionMessage(activity);
			return;
		}

		try {
			action.execute();
		} catch (Throwable e) {
			Logger.log("error executing network action", e);
		}
	}

	public static boolean isConnected() {
		return AppUtils.isNetworkAvailable();
	}
}
