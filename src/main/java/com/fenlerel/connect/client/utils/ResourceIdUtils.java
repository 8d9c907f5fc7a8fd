/*
 * Reads attribute values from the context's current theme; both methods return 0 when the theme
 * does not set the attribute.
 */
package com.fenlerel.connect.client.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Resolves theme attributes of the context's theme.
 */
public class ResourceIdUtils {

    /** The resource an attribute points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to its
        // final value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour an attribute gives, or 0 when the theme does not set it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
