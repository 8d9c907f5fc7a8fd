/*
 * Forwards the view's own onConfigurationChanged callback to a single listener that wraps a
 * Runnable. The framework handler runs first, so the layout's state is updated before the action
 * runs.
 */
package com.fenlerel.office.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells a listener when the configuration (size, orientation) changes.
 */
public class ConfigurationHandlingLinearLayout extends LinearLayout {
    private ConfigurationChangeListener listener;

    public ConfigurationHandlingLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnConfigurationChangedListener(ConfigurationChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With no listener set, the change only reaches the superclass; setting a new listener
        // replaces the old one.
        if (listener != null)
            listener.onChanged();
    }

    public static class ConfigurationChangeListener {
        private final Runnable action;

        public ConfigurationChangeListener(Context context, Runnable action) {
            this.action = action;
        }

        /**
         * Package-private, so only code in this package, such as the layout, triggers the action.
         */
        void onChanged() {
            action.run();
        }
    }
}
