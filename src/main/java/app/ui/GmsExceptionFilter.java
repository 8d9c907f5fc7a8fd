/*
 * Wraps the default uncaught-exception handler and swallows crashes on background threads whose
 * stack trace starts at one of a few Google Play services frames; everything else is passed on.
 * Both the wrapped handler and the main thread id are captured when the class is initialized, so
 * the class must be loaded on the main thread after any earlier handler is installed.
 */
package app.ui;

public class GmsExceptionFilter implements Thread.UncaughtExceptionHandler {
    private final static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private final static long mainThreadId = Thread.currentThread().getId();
    private final static String[] ignoredStackSignatures = {
            "com.google.android.gms.common.internal.zzbs.zza",
            "com.google.android.gms.common.internal.hi.J",
            "com.google.android.gms.internal.zzeb.zzb",
            "com.google.android.gms.common.internal.li.J"
    };

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // With no default handler present at class load, every exception is dropped.
        if (defaultHandler != null && !shouldIgnore(thread, throwable, mainThreadId)) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }

    private static boolean shouldIgnore(Thread thread, Throwable throwable, long mainThreadId) {
        return throwable != null
                && thread.getId() != mainThreadId
                && throwable.getStackTrace() != null && throwable.getStackTrace().length > 0
                && isIgnorable(throwable.getStackTrace());
    }

    /**
     * Matches the top frame against the first, second or fourth signature, or two
     * Parcel.readException frames followed by the third signature in the third frame.
     */
    private static boolean isIgnorable(StackTraceElement[] stackTraceElementArray) {
        boolean ignore = stackTraceElementArray[0].toString().contains(ignoredStackSignatures[0]);
        ignore = ignore || stackTraceElementArray[0].toString().contains(ignoredStackSignatures[1]);

        boolean readException = stackTraceElementArray.length > 2
                && stackTraceElementArray[0].toString().contains("android.os.Parcel.readException")
                && stackTraceElementArray[1].toString().contains("android.os.Parcel.readException")
                && stackTraceElementArray[2].toString().contains(ignoredStackSignatures[2]);

        ignore = ignore || readException;

        ignore = ignore || stackTraceElementArray[0].toString().contains(ignoredStackSignatures[3]);

        return ignore;
    }
}
