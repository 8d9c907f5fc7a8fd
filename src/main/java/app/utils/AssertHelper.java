/*
 * Central assertion helper: every public check funnels into handleAssert, which returns the
 * condition and, on failure, may send a remote report, log an AssertError and, in test mode, crash
 * the process or post a notification. The static flags are fixed once at class load from the test
 * runner's presence, feature flags and debug mode. AssertError trims this class's frames from its
 * stack trace, so logs and notifications point at the calling code. A per-thread marker set by
 * setTestMode decides whether a failure under the test runner is thrown or only recorded.
 */
package app.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.fenlerel.android.BaseApplication;

import logging.FeatureFlags;
import util.AppUtils;

import java.util.Arrays;
import java.util.Collections;

public class AssertHelper {

    public static final boolean isTestRunner;
    /**
     * Per-thread marker; any non-null value lets handleAssert throw on the calling thread.
     */
    private static final ThreadLocal<Object> allowThrow = new ThreadLocal<>();
    public static final boolean testMode;
    public static final boolean crashOnTestMode;
    public static final boolean logEnabled;

    @Nullable
    private static Error firstError = null;

    private static volatile boolean pendingDebugBreak;

    private AssertHelper() {
    }

    static {
        // testMode must be assigned before createTestChannel runs, because that method reads it.
        isTestRunner = isTestRunner();
        testMode = isTestRunner || FeatureFlags.testModeEnabled;
        createTestChannel();
        crashOnTestMode = isTestRunner || FeatureFlags.hasFlag("test-mode-crashes");
        logEnabled = testMode || DebugUtils.isDebugMode();
    }

    /**
     * Reports an assert when the condition is true, and returns the condition.
     */
    public static boolean assertFalse(boolean condition) {
        return !handleAssert(!condition, false, null, null);
    }

    /**
     * Returns the condition unchanged and runs the failure handling only when it is false.
     */
    public static boolean check(boolean condition) {
        return handleAssert(condition, false, null, null);
    }

    public static boolean checkWithDetail(boolean condition, Object detail) {
        return handleAssert(condition, false, null, detail);
    }

    /**
     * Returns true at once for a passing condition; every other path returns false or throws, so
     * callers can use the result directly in an if.
     */
    private static boolean handleAssert(boolean condition, boolean report, @Nullable Throwable cause, @Nullable Object detail) {
        if (condition)
            return true;

        // The feature switch can turn on remote reporting even for calls that passed report=false.
        // The non-short-circuit & below still evaluates isRecentBuild every time.
        report |= BaseApplication.isFeatureEnabled("reportassrt");
        if (report & isRecentBuild())
            AppUtils.reportError(createAssertError(detail, cause, false, false));

        // skip this report if logging is disabled
        if (logEnabled || testMode) {
            Error error = createAssertError(detail, cause, true, false);
            if (logEnabled) {
                Log.e("MS-ASSERT", "", error);
            }
            // Under the test runner, with no debugger attached, the failure is recorded and either
            // thrown or swallowed; the crash or notification step below is then skipped.
            if (isTestRunner && pendingDebugBreak && !android.os.Debug.isDebuggerConnected()) {
                recordError(error);
                // Only threads that called setTestMode(true) get the error thrown; others continue
                // with a false result.
                if (allowThrow.get() != null) {
                    throw error;
                } else {
                    return false;
                }
            }

            if (testMode) {
                if (crashOnTestMode) {
                    terminateProcess(error);
                } else {
                    showErrorNotification(error, detail);
                }
            }
        }
        return false;
    }

    /**
     * Passes the error to the default uncaught handler first, so any registered crash handling
     * sees it. The process then exits with status 99 even if the handler returns.
     */
    private static void terminateProcess(Throwable error) {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null)
            handler.uncaughtException(Thread.currentThread(), error);
        System.exit(99);
    }

    @NonNull
    private static Error createAssertError(@Nullable Object detail, @Nullable Throwable cause, boolean calculateProps, boolean nonFatal) {
        // Each call in this class passes nonFatal=false, so toString always takes the "Assert
        // Error" branch. Props are computed only when requested.
        return new AssertError(describe(detail), calculateProps? getAppInfo() : null, nonFatal, cause);
    }

    @NonNull
    private static String getAppInfo() {
        // Catches Throwable so that building an assert error can never fail on its own account.
        try {
            return "app = " + getTag();
        } catch (Throwable e) {
            Log.e("MS-ASSERT", "", e);
            return "<failed>";
        }
    }

    /**
     * Runs the failure handling for an unconditional assert, then returns a fresh AssertionError
     * for the caller to throw; it is not the error that was logged.
     */
    @NonNull
    public static Error createError() {
        handleAssert(false, false, null, null);
        return new AssertionError();
    }

    /**
     * Detects the instrumentation test runner only by whether its class can be loaded.
     */
    private static boolean isTestRunner() {
        try {
            Class.forName("androidx.test.runner.AndroidJUnitRunner");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static void createTestChannel() {
        // Channels exist only from Android O on; older versions use the priority set in
        // showErrorNotification.
        if (testMode && !crashOnTestMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("test_mode_channel", "TEST MODE", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager mng = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
            mng.createNotificationChannels(Collections.singletonList(notificationChannel));
        }
    }

    @NonNull
    private static String describe(@Nullable Object detail) {
        // Null becomes an empty message; any other value goes through its string conversion.
        return detail != null ? detail + "" : "";
    }

    static String getTag() {
        return "!?";
    }

    /**
     * Throwables implementing this are skipped by logWarning unless they override isIgnorable to
     * return false.
     */
    public interface Ignorable {
        default boolean isIgnorable() { return true; }
    }

    public static boolean checkReported(boolean condition) {
        return handleAssert(condition, true, null, null);
    }

    public static boolean checkReportedWithDetail(boolean condition, Object detail) {
        return handleAssert(condition, true, null, detail);
    }

    public static void reportWithDetail(Object detail) {
        handleAssert(false, true, null, detail);
    }

    /**
     * Null throwable counts as passing and returns false; a non-null one is reported as the cause
     * and returns true.
     */
    public static boolean checkThrowableReported(Throwable throwable) {
        return !handleAssert(throwable == null, true, throwable, null);
    }

    public static boolean checkThrowableReportedWithDetail(Throwable throwable, Object detail) {
        return !handleAssert(throwable == null, true, throwable, detail);
    }

    /**
     * Remote reports are sent only while this holds, i.e. within 45 days of the fixed build
     * timestamp.
     */
    public static boolean isRecentBuild() {
        return isWithinDays(45);
    }

    public static boolean isWithinDays(int days) {
        final long BUILD_TIME = 1638921600000L;
        // The multiplication starts from a long, so large day counts cannot overflow int: 45 days
        // gives 45*24*1000*3600 = 3,888,000,000 ms. A clock earlier than the build time makes the
        // difference negative and returns true.
        return System.currentTimeMillis() - BUILD_TIME <= days * 24L * 1000L * 3600;
    }

    /**
     * Synchronized so that, across threads, only the first recorded error is kept.
     */
    private static synchronized void recordError(Error error) {
        // firstError will be set only once
        if (firstError == null)
            firstError = error;
    }

    /**
     * Affects only the calling thread, because the flag is a ThreadLocal.
     */
    public static void setTestMode(boolean allow) {
        allowThrow.set(allow ? "yes" : null);
    }

    private static void showErrorNotification(@NonNull Throwable throwable, @Nullable Object detail) {
        StackTraceElement ste = throwable.getStackTrace()[0];
        String fileName = ste.getClassName();
        int idx = fileName.lastIndexOf('.');
        if (idx > 0)
            fileName = fileName.substring(idx + 1);
        String title = "WTF:  " + fileName.replace('$', '.') + "  " + ste.getLineNumber();
        String details = ste.getMethodName() + "()";
        if (detail != null)
            details += "  " + detail;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getInstance(), "test_mode_channel")
                .setContentTitle(title)
                .setContentText(details)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(details));

        builder.setSmallIcon(android.R.drawable.stat_notify_error);
        builder.setColor(0xFF0000);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        Notification notification = builder.build();
        NotificationManager mng = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new assert notification replace the previous one instead of
        // stacking.
        mng.notify(666999, notification);
    }

    public static void logWarning(Throwable throwable) {
        if (!logEnabled)
            return;
        if (throwable instanceof Ignorable && ((Ignorable) throwable).isIgnorable())
            return;
        Log.w("MS-DEBUG", throwable);
    }

    public static void checkNow() {
        handleAssert(false, false, null, null);
    }

    public static void checkWithObject(Object detail) {
        handleAssert(false, false, null, detail);
    }

    /**
     * Like checkThrowableReported, but it asks for no remote report; the feature switch in
     * handleAssert can still turn one on.
     */
    public static boolean checkThrowableQuiet(Throwable throwable) {
        return !handleAssert(throwable == null, false, throwable, null);
    }


    public static class AssertError extends Error {

        private final String props;
        private final boolean nonFatal;
        /**
         * Computed on the first getStackTrace call and returned unchanged afterwards.
         */
        private StackTraceElement[] stackTraceCache;

        private AssertError(String message, String props, boolean nonFatal, Throwable cause) {
            super(message, cause);
            this.props = props;
            this.nonFatal = nonFatal;
        }

        @Override
        public @NonNull StackTraceElement[] getStackTrace() {
            if(stackTraceCache != null)
                return stackTraceCache;

            StackTraceElement[] stackTrace = super.getStackTrace();
            int toStripIndex = 0;
            // The prefix match on AssertHelper's name also covers nested classes such as
            // AssertHelper$AssertError.
            while(toStripIndex < stackTrace.length
                && stackTrace[toStripIndex].getClassName().startsWith(AssertHelper.class.getName()))
            {
                toStripIndex++;
            }
            stackTraceCache = Arrays.copyOfRange(stackTrace, toStripIndex, stackTrace.length);

            String message = getMessage();
            // The first frame's file name gets the message hash appended, e.g.
            // "Foo.java__12345__", or "Foo.java__null__" with no message. Asserts with different
            // messages from the same line therefore carry different frames.
            stackTraceCache[0] = new StackTraceElement(
                    stackTraceCache[0].getClassName(),
                    stackTraceCache[0].getMethodName(),
                    stackTraceCache[0].getFileName() + "__" + (message != null ? message.hashCode() : null) + "__",
                    stackTraceCache[0].getLineNumber()
            );

            return stackTraceCache;
        }

        @Override
        public @NonNull String toString() {
            StringBuilder result = new StringBuilder();
            if (nonFatal) {
                result.append("Non-Fatal " + getTag());
            } else {
                if (!AssertHelper.testMode)
                    result.append("[ Test Mode OFF ] ");
                result.append("Assert Error " + getTag());
            }

            String message = getMessage();
            if (!TextUtils.isEmpty(message))
                result.append(": ").append(message);
            if (props != null)
                result.append("\n").append("props: [").append(props).append("]");
            return result.toString();
        }
    }
}
