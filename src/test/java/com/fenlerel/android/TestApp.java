package com.fenlerel.android;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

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
    private LoginHandler login;

    @Override
    public PurchaseInfo getAppConfig() {
        return null;
    }

    @Override
    protected LoginHandler createDataStore() {
        if (login == null) {
            login = LoginUtils.createLogin(true, SingletonInstance.INSTANCE, getPreferences());
            login.onStartLogin();
        }
        return login;
    }

    @Override
    public LoginConfig getPreferences() {
        return new LoginConfig() {
            @Override
            public String getHelpUrl() {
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

    @Override
    public void onTerminate() {
        super.onTerminate();
        resetForTests();
    }
}
