/*
 * Stand-in for the Facebook SDK (facebook-core and facebook-login): Maven Central's facebook-core
 * needs AndroidX artifacts it does not serve, and Facebook's servers can't be had. Sign-in ends
 * cancelled; app events are kept in memory, where tests read them.
 */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Logs app events; all loggers share one in-memory list. */
public class AppEventsLogger {
    private static final List<LoggedEvent> events = new ArrayList<>();

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    /** Launches would be counted by the server; there is none, and the events need no activation. */
    public static void activateApp(Application application) {
    }

    /** Keeps the event with a copy of its parameters. */
    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        // The real logger queues the event for Facebook's servers; here it only joins the shared
        // list, which nothing ever clears.
        synchronized (events) {
            events.add(new LoggedEvent(eventName, valueToSum, parameters == null ? null : new Bundle(parameters)));
        }
    }

    /** The events logged so far, oldest first. */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public static final class LoggedEvent {
        public final String name;
        public final double valueToSum;
        public final Bundle parameters;

        LoggedEvent(String name, double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }
}
