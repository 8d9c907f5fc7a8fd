/*
 * Callback for a theme color change, which carries a packed color int, or for a reset.
 */
package app.theme;

import androidx.annotation.ColorInt;

public interface ThemeColorListener {
    void onColorChanged(@ColorInt int color);
    void onReset();
}
