package app.ui;

import login.ConnectConfig;

/**
 * Holds the single ConnectConfig instance; it is created when the class loads.
 */
public final class SingletonInstance implements ConnectConfig {

    // Static member holds only one instance of the Singleton Class
    public static final SingletonInstance INSTANCE = new SingletonInstance();

    // Private constructor prevents any other class from instantiating
    private SingletonInstance() {
    }
}
