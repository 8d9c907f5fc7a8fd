/*
 * Exposes a title string resource id and puts the FeatureFlags prefix before text; a null prefix
 * becomes the literal text "null".
 */
package app.text;

import com.fenlerel.base.R;

import logging.FeatureFlags;

public class LocalizedText {
    public static final int titleRes = R.string.title_label;
    public static String lastValue = null;

    public static String withPrefix(String value) {
        String prefixLabel = FeatureFlags.getPrefix();
        return prefixLabel + value;
    }
}
