/*
 * Gives read-only access to named parameters that may each hold several string values. Subclasses
 * supply only getParamKeys and getParamValues. The single-value typed getters all go through
 * getString(param, default), which takes the first value and treats a missing key, an empty array
 * or an empty string as absent. The factory methods wrap a request map, a single pair, a map of
 * lists or Properties, while Editable keeps its own mutable map. The OrThrow variants hand their
 * result to assertNotNull, and buildQuery turns the values back into a URL query string.
 */
package com.fenlerel.connect.common.util.params;

import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.util.UtilLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class Params {
	/**
	 * A non-null result is returned unchanged. Otherwise the exception depends on errCode: null
	 * gives a bare IllegalArgumentException, an ApiErrorCode gives an ApiException, and anything
	 * else becomes the message of an IllegalArgumentException.
	 */
	public static <T> T assertNotNull(T result, Object errCode) {
		if (result != null) {
			return result;
		}
		if (errCode == null) {
			throw new IllegalArgumentException();
		}
		if (errCode instanceof ApiErrorCode) {
			throw new ApiException((ApiErrorCode) errCode);
		}
		throw new IllegalArgumentException(String.valueOf(errCode));
	}

	public static Editable editable() {
		return new Editable();
	}

	public static Params empty() {
		return simple(new HashMap<>());
	}

	/**
	 * Reads the file as UTF-8. Any failure, such as a missing file or bad content, is logged with
	 * the file name and returns null instead of throwing, so callers must check for null.
	 */
	public static Params fromProperties(File file) {
		try {
			final FileInputStream fis = new FileInputStream(file);
			Properties props = new Properties();
			props.load(new InputStreamReader(fis, "UTF-8"));
			return fromProperties(props);
		} catch (Throwable t) {
			UtilLogger.log("could not load properties file ", file.getName());
			return null;
		}
	}

	/**
	 * Wraps the given map directly, so later changes to it are visible here, and an absent key
	 * yields null from getParamValues.
	 */
	public static Params fromRequest(Map<String, String[]> params) {
		return new Params() {
			@Override
			public Set<String> getParamKeys() {
				return params.keySet();
			}

			@Override
			public String[] getParamValues(String key) {
				return params.get(key);
			}

			@Override
			public String toLoggableString() {
				StringBuilder result = new StringBuilder();
				for (String key : params.keySet()) {
					result.append(key);
					result.append(" = ");
					result.append(Arrays.asList(params.get(key)));
					result.append("\n");
				}
				return result.toString();
			}
		};
	}

	/**
	 * Holds exactly one pair, and the requested name must be non-null because equals is called on
	 * it. An absent name yields an empty array.
	 */
	public static Params keyValue(String key, String value) {
		return new Params() {

			@Override
			public Set<String> getParamKeys() {
				return new HashSet<String>(Arrays.asList(key));
			}

			@Override
			public String[] getParamValues(String name) {
				if (name.equals(key)) {
					return new String[] { value };
				} else {
					return new String[0];
				}
			}
		};
	}

	/**
	 * A null or unparsable value falls back to the default, so "12x" returns defaultValue instead
	 * of throwing.
	 */
	public static long parseLong(String value, long defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Params simple(Map<String, List<String>> params) {
		return new Params() {

			@Override
			public Set<String> getParamKeys() {
				return params.keySet();
			}

			@Override
			public String[] getParamValues(String name) {
				// An absent key returns null, and a present one is copied into a fresh array on
				// each call.
				List<String> tmp = params.get(name);
				return tmp == null ? null : tmp.toArray(new String[tmp.size()]);
			}
		};
	}

	public abstract Set<String> getParamKeys();

	public abstract String[] getParamValues(String name);

	public String buildQuery() {
		Map<String, List<String>> result = new HashMap<>();
		for (String key : getParamKeys()) {
			result.put(key, Arrays.asList(getParamValues(key)));
		}
		return buildQuery(result);
	}

	/**
	 * A missing parameter gives an empty list. Each value goes through Long.valueOf, so a
	 * non-numeric or empty value throws NumberFormatException.
	 */
	public List<Long> getAsLongArray(String paramName) {
		return Stream.of(Optional.ofNullable(getParamValues(paramName)).orElse(new String[0]))
				.map(i -> Long.valueOf(i))
				.collect(Collectors.toList());
	}

	public final Boolean getBoolean(String param) {
		return getBoolean(param, null);
	}

	public final Boolean getBooleanOrThrow(String param, Object err) {
		// A null default is passed, so an absent parameter reaches assertNotNull, which throws
		// according to err.
		return assertNotNull(getBoolean(param, null), err);
	}

	/**
	 * Uses the caller's format, and unlike getDate(String, Date) a parse error propagates as
	 * ParseException.
	 */
	public Date getDate(DateFormat df, String param) throws ParseException {
		String strVal = getString(param);
		if (strVal == null) {
			return null;
		}
		return df.parse(strVal);
	}

	public final Double getDouble(String param) {
		return getDouble(param, null);
	}

	public final Double getDoubleOrThrow(String param, Object err) {
		return assertNotNull(getDouble(param, null), err);
	}

	public final <T extends Enum> T getEnum(Class<T> type, String param) {
		return getEnum(type, param, null);
	}

	public final <T extends Enum> T getEnumOrThrow(Class<T> type, String param, Object err) {
		return assertNotNull(getEnum(type, param), err);
	}

	public final File getFile(String param) {
		return getFile(param, null);
	}

	public final Float getFloat(String param) {
		return getFloat(param, null);
	}

	public final Float getFloatOrThrow(String param, Object err) {
		return assertNotNull(getFloat(param, null), err);
	}

	public final Integer getInt(String param) {
		return getInt(param, null);
	}

	public final Integer getIntOrThrow(String param, Object err) {
		return assertNotNull(getInt(param, null), err);
	}

	public final Long getLong(String param) {
		return getLong(param, null);
	}

	public final Long getLongOrThrow(String param, Object err) {
		return assertNotNull(getLong(param, null), err);
	}

	/**
	 * Extracts data from a table in the form: &base-0-name=key1 &base-0-value=val1 &base-1-name=key2
	 * &base-1-value=val2, stopping at the first empty name. If value is missing it will be replaced by an empty string
	 * 
	 * @return the map formed out of the table items
	 */
	public Map<String, String> getMapFromTable(String baseName) {
		Map<String, String> result = new HashMap<>();
		int index = 0;
		while (true) {
			// The post-increment makes the first row base-0. With baseName "hdr", the loop reads
			// hdr-0-name and hdr-0-value, then hdr-1-..., and so on. A gap in the numbering ends
			// the scan, and a later duplicate key overwrites an earlier one.
			String name = baseName + "-" + index++;
			// The key is trimmed, so a name made only of whitespace also ends the table.
			String key = getString(name + "-name", "").trim();
			String value = getString(name + "-value", "").trim();
			if (key.isEmpty()) {
				break;
			}
			result.put(key, value);
		}
		return result;
	}

	public final String getParam(String param) {
		return getString(param);
	}

	/**
	 * Retrieve a parameter as a Properties map
	 */
	public final Map<String, String> getParamAsPropertiesMap(String param) {
		String propertiesSting = getString(param, null);
		Map<String, String> result = new HashMap<String, String>();
		if (propertiesSting == null) {
			return result;
		}

		propertiesSting = propertiesSting.trim();
		Properties prop = new Properties();
		try {
			// The text is parsed as properties content in UTF-8, so "a=1\nb=2" yields {a=1, b=2}.
			// If loading fails, the empty map is returned.
			prop.load(new InputStreamReader(
					new ByteArrayInputStream((propertiesSting).getBytes("UTF-8")),
					"UTF-8"));
		} catch (Throwable t) {
			return result;
		}
		for (Object key : prop.keySet()) {
			String keyStr = String.valueOf(key);
			result.put(keyStr, prop.getProperty(keyStr));
		}
		return result;
	}

	public final List<String> getParamNamesWithPreffix(String preffix) {
		List<String> result = new ArrayList<>();
		for (String key : getParamKeys()) {
			// The match is case-sensitive, and the order follows getParamKeys.
			if (key.startsWith(preffix)) {
				result.add(key);
			}
		}
		return result;
	}

	public List<String> getParamValuesFromJsonArray(String param) {
		String string = getString(param);
		if (string == null) {
			return new ArrayList<>();
		}
		try {
			JSONArray array = new JSONArray(string);
			List<String> result = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				// Each element is turned into text with String.valueOf, so the number 3 becomes
				// "3". Invalid JSON is rethrown wrapped in a RuntimeException.
				result.add(String.valueOf(array.opt(i)));
			}
			return result;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public final List<String> getParamValuesFromList(String param, String seperatorRegex, boolean trim) {
		return getParamValuesFromList(param, seperatorRegex, trim, false);
	}

	public String getRequiredString(String param) {
		String text = getParam(param);
		// A value made only of whitespace counts as missing, and the value returned is trimmed.
		if (text == null || text.trim().isEmpty()) {
			throw new IllegalArgumentException("Required field '" + param + "' is missing");
		}
		return text.trim();
	}

	public final String getString(String param) {
		return getString(param, null);
	}

	public final String getStringOrThrow(String param, Object err) {
		return assertNotNull(getString(param, null), err);
	}

	public Map<String, String> getStringValues() {
		Map<String, String> result = new HashMap<>();
		for (String key : getParamKeys()) {
			// Keeps only the first value per key, and a key whose first value is empty maps to
			// null.
			result.put(key, getParam(key));
		}
		return result;
	}

	public List<String> getStrings(String paramName) {
		String[] values = getParamValues(paramName);
		// Arrays.asList gives a fixed-size view, so a present parameter's list cannot be grown,
		// while a missing one gets a new modifiable list.
		return values == null ? new ArrayList<>() : Arrays.asList(values);
	}

	public final boolean hasParam(String param) {
		// An empty string counts as absent, the same as a missing key.
		return getString(param, null) != null;
	}

	public String toLoggableString() {
		return getClass().getSimpleName();
	}

	/**
	 * Copies every value into a new Editable, so later changes to the source map are not seen.
	 */
	public static Editable editable(Map<String, String[]> params) {
		Editable result = editable();
		for (String key : params.keySet()) {
			String[] values = params.get(key);
			for (String value : values) {
				result.add(key, value);
			}
		}
		return result;
	}

	public static class Editable extends Params {
		/**
		 * A null value is ignored. Other values are stored as String.valueOf(value) and appended,
		 * so repeated adds under one key build up several values.
		 */
		public Editable add(String key, Object value) {
			if (value == null) {
				return this;
			}
			List<String> values = params.get(key);
			if (values == null) {
				values = new ArrayList<String>();
			}
			values.add(String.valueOf(value));
			params.put(key, values);
			return this;
		}

		public void clear() {
			params.clear();
		}

		/**
		 * Returns the internal map itself, so changes made through it change this object.
		 */
		public Map<String, List<String>> getMap() {
			return params;
		}

		/**
		 * HashMap keeps no insertion order, so buildQuery output may list keys in any order.
		 */
		private Map<String, List<String>> params = new HashMap<>();

		@Override
		public Set<String> getParamKeys() {
			return params.keySet();
		}

		@Override
		public String[] getParamValues(String name) {
			// An absent key yields an empty array rather than null. getString handles both cases
			// the same way.
			return params.containsKey(name) ? params.get(name).toArray(new String[params.get(name).size()]) : new String[0];
		}

		public Editable replaceValue(String key, String value) {
			// Removing first drops all old values, so a null value leaves the key removed
			// entirely.
			params.remove(key);
			return add(key, value);
		}
	}

	public final Boolean getBoolean(String param, Boolean defaultValue) {
		// The default is turned into text and passed as getString's fallback. parseBoolean returns
		// true only for "true" in any case, and any other text gives false.
		String tmp = getString(param, defaultValue == null ? null : defaultValue.toString());
		if (tmp == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(tmp);
	}

	public final Double getDouble(String param, Double defaultValue) {
		String tmp = getString(param, defaultValue == null ? null : defaultValue.toString());
		if (tmp == null) {
			return defaultValue;
		}
		// Unparsable text throws NumberFormatException. The same holds for the float, int and long
		// getters.
		return Double.parseDouble(tmp);
	}

	public final <T extends Enum> T getEnum(Class<T> type, String param, T defaultValue) {
		try {
			// The name must match exactly, so "red" does not match RED. No match, or any
			// reflection failure, returns the default.
			String tmp = getString(param, defaultValue == null ? null : defaultValue.name());
			if (tmp == null) {
				return defaultValue;
			}
			// Gets the constants by calling the enum's static values() method through reflection.
			Method values = type.getDeclaredMethod("values");
			T[] enums = (T[]) values.invoke(null);
			for (T enumm : enums) {
				if (enumm.name().equals(tmp)) {
					return (T) enumm;
				}
			}
		} catch (Throwable e) {
		}
		return defaultValue;
	}

	public final File getFile(String param, File defaultValue) {
		String tmp = getString(param);
		if (tmp == null) {
			return defaultValue;
		}
		return new File(tmp);
	}

	public final Float getFloat(String param, Float defaultValue) {
		String tmp = getString(param, defaultValue == null ? null : defaultValue.toString());
		if (tmp == null) {
			return defaultValue;
		}
		return Float.parseFloat(tmp);
	}

	public final Integer getInt(String param, Integer defaultValue) {
		String tmp = getString(param, defaultValue == null ? null : defaultValue.toString());
		if (tmp == null) {
			return defaultValue;
		}
		return Integer.parseInt(tmp);
	}

	public final Long getLong(String param, Long defaultValue) {
		String tmp = getString(param, defaultValue == null ? null : defaultValue.toString());
		if (tmp == null) {
			return defaultValue;
		}
		return Long.parseLong(tmp);
	}

	public final List<String> getParamValuesFromList(String param, String seperatorRegex, boolean trim,
			boolean nullIfNotFound) {
		String paramStr = getString(param, null);

		if (paramStr == null) {
			return nullIfNotFound ? null : new ArrayList<String>();
		}

		// The separator is a regular expression, so a literal "." must be escaped. With "a, ,b",
		// "," and trim set, the result is [a, b], because empty pieces are dropped.
		String[] splitted = paramStr.split(seperatorRegex);
		List<String> result = new ArrayList<String>();
		for (String str : splitted) {
			if (trim) {
				str = str.trim();
			}
			if (str.length() == 0) {
				continue;
			}
			result.add(str);
		}
		return result;
	}

	public final String getString(String param, String defaultValue) {
		String[] values = getParamValues(param);
		// Only the first value is considered. Later values are reachable only through
		// getParamValues or getStrings.
		String value = values == null || values.length == 0 ? null : values[0];

		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		return value;
	}

	public final Date getDate(String param) {
		return getDate(param, null);
	}

	public final Date getDate(String param, Date defaultValue) {
		// The date-time pattern is tried before the date-only one, and text that neither parses
		// returns the default.
		String[] dateFormats = { "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
		String dateStr = getString(param, null);
		if (dateStr == null) {
			return defaultValue;
		}
		for (String format : dateFormats) {
			// A new formatter is made for each attempt because SimpleDateFormat is not
			// thread-safe.
			DateFormat df = new SimpleDateFormat(format);
			try {
				return df.parse(dateStr);
			} catch (ParseException t) {
			}
		}
		return defaultValue;
	}

	public static String buildQuery(Map<String, List<String>> params) {
		try {
			StringBuilder query = new StringBuilder();

			for (String paramName : params.keySet()) {
				// Null values are skipped. Names are written as they are, while values are
				// URL-encoded as UTF-8, so {q:[a b, c]} gives "q=a+b&q=c". The "&" goes only
				// between pairs.
				for (String param : params.get(paramName)) {
					if (param == null) {
						continue;
					}
					query.append(query.length() == 0 ? "" : "&");
					query.append(paramName);
					query.append("=");
					query.append(URLEncoder.encode(param, "UTF-8"));
				}
			}

			return query.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static Params fromProperties(Properties p) {
		Map<String, List<String>> params = new HashMap<>();
		Enumeration<Object> names = p.keys();
		while (names.hasMoreElements()) {
			String key = String.valueOf(names.nextElement());
			// Each key becomes a one-element list. getProperty returns null for a non-string
			// value, and getString treats that as absent.
			params.put(key, Arrays.asList(p.getProperty(key)));
		}
		return Params.simple(params);
	}
}
