/*
 * Adds nothing to the framework SwitchPreference; its only constructor is the
 * context-plus-attributes one that preference XML inflation calls.
 */
package com.fenlerel.ixbeto.viewer.views;

import android.content.Context;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

/** The settings screens' on/off switch, declared in their preference xml. */
public class MSSwitchPreference extends SwitchPreference {
    public MSSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
