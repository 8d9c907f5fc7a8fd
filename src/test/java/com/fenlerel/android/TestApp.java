/*
 * Sets up a BaseApplication for tests whose process-wide sign-in state is cleared when the base
 * context is attached. createDataStore builds and starts the login handler on its first call and
 * returns that same handler afterwards. At termination, the main looper is drained until a marker
 * posted through the handler has run, or five seconds pass. Only then does the base class end and
 * the statics get reset, so work started by the handler finishes before its state is wiped.
 */
package com.fenlerel.android;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.auth.AuthenticatorUtilsKt;
import app.metrics.PurchaseInfo;
import app.ui.SingletonInstance;
import login.LoginConfig;
import login.LoginHandler;
import login.LoginUtils;

/**
 * A plain application on the app base for tests: its login handler is made as the app makes its
 * own (LoginUtils.createLogin, started once), with a login config whose push token is a device id
 * and whose login is on. Its statics are reset when Robolectric ends the app.
 */
public class TestApp extends BaseApplication {
    /** The push messages the login config was handed. */
    public final List<RemoteMessage> pushMessages = new ArrayList<>();
    /**
     * This stays null until the first createDataStore call, which onTerminate uses to skip the
     * wait when no handler was ever made.
     */
    private LoginHandler login;

    /** The session's process-wide state starts afresh, as in a new process. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so these values are cleared before any set-up
        // could read them.
        AuthenticatorUtilsKt.setSigningIn(false);
        AuthenticatorUtilsKt.setCounter(0);
        AuthenticatorUtilsKt.setCachedToken(null);
    }

    @Override
    public PurchaseInfo getAppConfig() {
        return null;
    }

    @Override
    protected LoginHandler createDataStore() {
        // The null check makes onStartLogin run only once, however often the data store is
        // requested.
        if (login == null) {
            login = LoginUtils.createLogin(true, SingletonInstance.INSTANCE, getPreferences());
            login.onStartLogin();
        }
        return login;
    }

    @Override
    public LoginConfig getPreferences() {
        // A new config object is made on each call, but all of them add to this app's single
        // pushMessages list.
        return new LoginConfig() {
            @Override
            public String getPersistentDeviceId() {
                return "test-device";
            }

            @Override
            public boolean isEnabledByDefault() {
                return true;
            }

            @Override
            public void onPushMessage(RemoteMessage message, Context context) {
                pushMessages.add(message);
            }
        };
    }

    /**
     * Lets the automatic sign-in that the login handler starts finish first: its state lives in
     * objects that outlast the app in a test run, as they would not outlast a process.
     */
    @Override
    public void onTerminate() {
        if (login != null) {
            // The flag is an array because a lambda can only capture effectively final locals;
            // setting an element is allowed.
            boolean[] done = new boolean[1];
            // The loop below ends once this marker has run on the main thread.
            login.postToMainThread(() -> done[0] = true);
            // The five-second cap keeps teardown from hanging if the marker never runs.
            long end = System.currentTimeMillis() + 5_000;
            while (!done[0] && System.currentTimeMillis() < end) {
                Shadows.shadowOf(getMainLooper()).idle();
                // Yielding between idles gives background threads a turn to post their results.
                Thread.yield();
            }
        }
        super.onTerminate();
        // The statics are reset after super.onTerminate, so nothing in the base teardown sees them
        // already cleared.
        resetForTests();
    }
}
