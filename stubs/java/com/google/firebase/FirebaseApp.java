/*
 * Stand-in for Firebase core (firebase-common), which Maven Central does not serve. An app is only
 * a name here: there is no project configuration to read and no server to reach.
 */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new HashMap<>();

    private FirebaseApp() {
    }

    /**
     * The context is ignored; the real call reads project options from resources.
     */
    public static FirebaseApp initializeApp(Context context) {
        return getInstance(DEFAULT_APP_NAME);
    }

    /** The app of that name, made on first use: a stand-in app needs no configuration. */
    public static synchronized FirebaseApp getInstance(String name) {
        return apps.computeIfAbsent(name, key -> new FirebaseApp());
    }
}
