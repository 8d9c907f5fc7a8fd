package com.fenlerel.android;

import androidx.multidex.MultiDexApplication;

/**
 * Empty base so that BaseApplication gets multidex support.
 */
public class MultiDexApp extends MultiDexApplication {
}
