/*
 * Writes debug log lines when debug mode or the connect-logs flag is on. That check is made only
 * once, when the class loads.
 */
package com.fenlerel.connect.client.utils;

import android.util.Log;

import app.debug.DebugFlag;
import logging.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class Logger
{
	private static final boolean enabled = FeatureFlags.isDebugEnabled() || DebugFlag.FENLEREL_CONNECT_LOGS.enabled;

	public static void log(Object... args) {
		if (!enabled)
			return;

		StringBuilder sb = new StringBuilder();

		List<Throwable> errors = new ArrayList<Throwable>();

		for (Object arg : args)
		{
			if (arg instanceof Throwable)
				errors.add((Throwable) arg);

			// Arguments are joined with tabs. Each Throwable among them is also logged afterwards
			// at error level with its stack trace.
			sb.append(sb.length() == 0 ? "" : "\t").append(arg);
		}

		String text = sb.toString();
		FeatureFlags.println(Log.DEBUG, "FenleRelConnect", text);

		for (Throwable e : errors)
			android.util.Log.e("FenleRelConnect", e.getMessage(), e);
	}
}
