/*
 * Prints tab-separated log lines and JSON dumps to System.out. A static strategy decides whether
 * log prints every line or only lines that contain a Throwable, while logImportant always prints.
 * Both go through logObjects, which prints each Throwable's stack trace after the line.
 * supressLogging swaps System.out for a stream that discards output while one action runs.
 */
package com.fenlerel.connect.common.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class UtilLogger {

	public static final DateFormat FORMAT = new SimpleDateFormat("HH:mm:ss SSS");
	public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	public static final SerializationFeature FEATURE = SerializationFeature.INDENT_OUTPUT;
	/**
	 * ObjectMapper.configure changes the mapper it is called on and returns that same mapper, so
	 * indented output is also switched on for the shared mapper.
	 */
	public static final ObjectMapper MAPPER = ObjectMapperUtil.mapper.configure(FEATURE, true);

	public static enum Separator {
		DOUBLE("=============================================================="), DOUBLELONG(
				"============================================================================================================================"), SINGLE(
						"----------------------------------------------------------------------------"), EMPTY("");

		private String string;

		Separator(String s) {
			this.string = s;
		}

		public String getString() {
			return string;
		}

		/**
		 * Returns the line itself, so a separator can be passed straight to log.
		 */
		@Override
		public String toString() {
			return string;
		}
	}

	public static enum LogStrategy {
		ifThrowable, everything
	}

	public static String concat(Object... O) {
		StringBuilder sb = new StringBuilder();
		for (Object s : O) {
			sb.append(sb.length() == 0 ? "" : "\t");
			sb.append(String.valueOf(s));
		}

		return sb.toString();
	}

	public static String format(Date d) {
		// SimpleDateFormat is not thread-safe, so the shared instance is locked while it formats.
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(d);
		}
	}

	public static LogStrategy getLogStrategy() {
		return logStrategy;
	}

	public static void log(Object... O) {
		logObjects(getLogStrategy(), O);
	}

	public static void logImportant(Object... O) {
		logObjects(LogStrategy.everything, O);
	}

	public static void logJson(Object o) {
		try {
			if (o == null) {
				System.out.println("null");
				return;
			}

			String s = MAPPER.writeValueAsString(o);
			try {
				JSONObject jo;
				// Only a JSON object can be re-indented to four spaces. An array or a plain value
				// makes JSONObject throw, and the mapper's output is printed unchanged.
				jo = new JSONObject(s);
				s = jo.toString(4);
			} catch (Throwable tr) {
			}
			System.out.println(s);
		} catch (Throwable ex) {
			throw new RuntimeException(ex);
		}
	}

	private static void logObjects(LogStrategy strategy, Object... O) {
		if (strategy == null) {
			strategy = LogStrategy.everything;
		}
		StringBuilder sb = new StringBuilder();
		List<Throwable> tr = new ArrayList<>();
		for (Object s : O) {
			// A Throwable is written into the line through its toString and also collected so its
			// stack trace can be printed afterwards.
			if (s instanceof Throwable) {
				tr.add((Throwable) s);
			}

			sb.append(sb.length() == 0 ? "" : "\t");
			sb.append(String.valueOf(s));
		}

		if (tr.isEmpty() && strategy == LogStrategy.ifThrowable) {
			return;
		}
		System.out.println(sb.toString());
		for (Throwable throwable : tr) {
			throwable.printStackTrace(System.out);
		}
	}

	public static void logPathAndCommand(String path, String commandHash) {
		logImportant("[ts#" + path + "#" + commandHash + "]");
	}

	public static void setLogStrategy(LogStrategy strategy) {
		logStrategy = strategy;
	}

	public static <S> S supressLogging(Callable<S> action) throws Exception {
		PrintStream oldPrint = System.out;
		// The swap is process-wide, so output from other threads is lost during the call. The
		// finally block restores the old stream even when the action throws.
		System.setOut(new PrintStream(new ByteArrayOutputStream()));
		try {

			return action.call();
		} finally {
			System.setOut(oldPrint);
		}
	}

	/**
	 * Defaults to printing everything, and a null strategy set later is also treated as everything
	 * by logObjects.
	 */
	private static LogStrategy logStrategy = LogStrategy.everything;
}
