/*
 * Stand-in for the Facebook SDK (facebook-core and facebook-login): Maven Central's facebook-core
 * needs AndroidX artifacts it does not serve, and Facebook's servers can't be had. Sign-in ends
 * cancelled; app events are kept in memory, where tests read them.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

/** Facebook sign-in. There is no Facebook to sign in to, so every sign-in ends cancelled. */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * callbackManager is ignored; the real method registers the callback with it, which then
     * delivers the sign-in result.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        FacebookCallback<LoginResult> callback = this.callback;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(callback::onCancel);
        }
    }

    /** No one is ever signed in, so there is no one to sign out. */
    public void logOut() {
    }
}
