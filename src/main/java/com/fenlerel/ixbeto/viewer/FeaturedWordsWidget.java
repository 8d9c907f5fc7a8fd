/*
 * Starts the word-of-the-day preview service when the home-screen widget updates. On Android O and
 * later, when the app is not in the foreground, it stores a flag instead of starting the service.
 * startWotdServiceIfEnabled later reads that flag and starts the service under the same
 * conditions. Neither method clears the flag.
 */
package com.fenlerel.ixbeto.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FeaturedWordsWidget extends AppWidgetProvider
{
	/**
	 * The class's canonical name as a prefix keeps this key apart from other entries in the shared
	 * default preferences.
	 */
	private static final String START_WOTD_SERVICE_KEY = FeaturedWordsWidget.class.getCanonicalName() + "_start_wotd_service";

	public static void startWotdServiceIfEnabled(Context context)
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean startWotdService = sharedPrefs.getBoolean(START_WOTD_SERVICE_KEY, false);
		// If the flag is set but the app is still in the background on O or later, nothing happens
		// and the flag stays set for a later call.
		if (startWotdService)
		{
			Intent serviceIntent = new Intent("com.fenlerel.ixbeto.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || IxbeToApp.isAppInForegroundProcess()) {
				// always start it before Android 8 OR if the app is in the foreground
				context.startService(serviceIntent);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		Intent serviceIntent = new Intent("com.fenlerel.ixbeto.WORD_OF_THE_DAY", null, context, ArticlePreviewService.class);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || IxbeToApp.isAppInForegroundProcess()) {
			// always start it before Android 8 OR if the app is in the foreground
			context.startService(serviceIntent);
		} else {
			// otherwise, remember to start the service later
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putBoolean(START_WOTD_SERVICE_KEY, true);
			editor.apply();
		}
	}
}
