package com.fenlerel.android;

import android.util.Log;

import app.debug.DebugFlag;

public class TraceUtils {
    private static double lastTimeNs;
    private static double referenceTimeNs;

    static {
        Thread.currentThread();
    }

    public static void traceStart() {
        logTrace("start");
    }

    public static void traceMessage(String message) {
        logTrace(message);
    }

    public static synchronized void logTrace(String message) {
        String className;
        String methodName;
        if (!DebugFlag.TRACE_UTILS_LOGS.enabled) {
            return;
        }
        // Index 2 skips logTrace and the trace helper that called it, so this is correct only when
        // the call comes through traceStart or traceMessage.
        StackTraceElement callerStackElement = new Throwable().getStackTrace()[2];
        int line = callerStackElement.getLineNumber();
        String classNameFull = callerStackElement.getClassName();
        methodName = callerStackElement.getMethodName();
        int dotPosition = classNameFull.lastIndexOf(46);
        if (dotPosition > 0) {
            className = classNameFull.substring(dotPosition + 1);
        } else {
            className = classNameFull;
        }
        // Both timestamps start at 0, so the first deltas measure time since the nanoTime origin;
        // referenceTimeNs is never updated here.
        double currentTimeNs = System.nanoTime();
        long threadId = Thread.currentThread().getId();
        double sinceLastMs = (currentTimeNs - lastTimeNs) / 1000000.0d;
        double sinceReferenceMs = (currentTimeNs - referenceTimeNs) / 1000000.0d;
        lastTimeNs = currentTimeNs;
        // Output columns are thread id, line number, Class.method plus message, milliseconds since
        // the previous trace, and milliseconds since the reference time.
        String outStr = String.format("%d  %4d  %-70s - %8.3f  %8.3f  ms\n", Long.valueOf(threadId), Integer.valueOf(line), className + "." + methodName + "  " + message, Double.valueOf(sinceLastMs), Double.valueOf(sinceReferenceMs));
        Log.println(3, "TRACE", outStr);
    }
}
