/*
 * Reads and writes values in named shared-preference files, where key picks the file and name
 * picks the entry. Objects are stored as JSON strings through the shared command-server mapper and
 * are read back into the requested class. Writes use apply, so they are committed asynchronously.
 */
package com.fenlerel.connect.client.utils;

import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fenlerel.connect.common.io.CommandServer;

import prefs.PrefsHelper;

import java.io.IOException;

public class PreferencesHelper
{
	public static String getString(String key, String name, String defaultValue) {
		SharedPreferences prefs = getPreferences(key);
		return prefs.getString(name, defaultValue);
	}

	public static Boolean getBoolean(String key, String name, boolean defaultValue) {
		SharedPreferences prefs = getPreferences(key);
		return prefs.getBoolean(name, defaultValue);
	}

	public static long getLong(String key, String name, long defaultValue) {
		SharedPreferences prefs = getPreferences(key);
		return prefs.getLong(name, defaultValue);
	}

	public static <T> T getObject(Class<T> valueType, String key, String name, T defaultValue) {

		String js = getString(key, name, null);

		// A missing entry returns the default without touching the mapper.
		if (js == null)
			return defaultValue;

		try
		{
			// Malformed JSON, or JSON that does not fit valueType, is logged and the default is
			// returned, so reads never throw to the caller.
			T value = CommandServer.MAPPER.readValue(js, valueType);
			return value;
		} catch (JsonMappingException e)
		{
			Logger.log("error reading mapped value", e);
			return defaultValue;
		} catch (JsonParseException e)
		{
			Logger.log("error reading mapped value", e);
			return defaultValue;
		} catch (IOException e)
		{
			Logger.log("error reading mapped value", e);
			return defaultValue;
		}
	}

	private static SharedPreferences getPreferences(String key) {
		return PrefsHelper.getSharedPreferences(key);
	}

	public static void removeValue(String key, String name) {
		SharedPreferences prefs = getPreferences(key);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(name).apply();
	}

	public static void putString(String key, String name, String value) {
		SharedPreferences prefs = getPreferences(key);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(name, value).apply();
	}

	public static void putBoolean(String key, String name, boolean value) {
		SharedPreferences prefs = getPreferences(key);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(name, value).apply();
	}

	public static void putLong(String key, String name, long value) {
		SharedPreferences prefs = getPreferences(key);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(name, value).apply();
	}

	public static <T> void putObject(String key, String name, T value) {
		// A null value removes the entry, so a later getObject returns its default.
		if (value == null) {
			removeValue(key, name);
			return;
		}

		try
		{
			String js = CommandServer.MAPPER.writeValueAsString(value);
			putString(key, name, js);
		} catch (IOException e)
		{
			// On a serialisation error nothing is written and the previously stored value stays.
			Logger.log("error writing mapped object", e);
		}
	}
}
