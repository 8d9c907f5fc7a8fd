/*
 * Checks which theme an EulaActivity takes at creation, reading the text colour through
 * ThemeUtils.getColorH and the dark flag through ThemeActivity.isDarkTheme. The "theme" preference
 * goes from its default "auto" to "dark", then "red", then back to "auto" with the night qualifier
 * set. Because the preferences persist across these steps, the order of the steps matters.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.fenlerel.ixbeto.viewer.EulaActivity;
import com.fenlerel.ixbeto.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.theme.ThemeUtils;

/** The theme a screen takes: the edition's, the one chosen in the settings, or the system's dark mode. */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the screens read, so an edit here is seen by the next
     * screen opened.
     */
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * A new activity is built after each settings change so that the current value is read when
     * the screen is created.
     */
    EulaActivity open() {
        return Robolectric.buildActivity(EulaActivity.class).setup().get();
    }

    @Test
    public void themeSwitching() {
        // by default the theme follows the system's dark mode: light by day
        EulaActivity screen = open();
        // Nothing wrote "theme" before this first open, so opening the screen is what stores
        // "auto".
        assertEquals("auto", settings.getString("theme", null));
        assertEquals(app.getColor(R.color.theme_text), ThemeUtils.getColorH(screen));
        assertFalse(ThemeActivity.isDarkTheme(screen));

        // the dark theme chosen in the settings
        settings.edit().putString("theme", "dark").commit();
        screen = open();
        assertTrue(ThemeActivity.isDarkTheme(screen));
        assertEquals(app.getColor(R.color.theme_text_dark), ThemeUtils.getColorH(screen));
        // Choosing the dark theme also turns the navigation bar black.
        assertEquals(Color.BLACK, screen.getWindow().getNavigationBarColor());

        // the edition's theme chosen, then automatic again with the system in night mode
        settings.edit().putString("theme", "red").commit();
        // The "red" edition theme gives the same light text colour as the default.
        assertEquals(app.getColor(R.color.theme_text), ThemeUtils.getColorH(open()));
        settings.edit().putString("theme", "auto").commit();
        // "+night" adds the night qualifier to the current configuration, so the screen opened
        // next sees the system in dark mode.
        RuntimeEnvironment.setQualifiers("+night");
        screen = open();
        assertTrue(ThemeActivity.isDarkTheme(screen));
        assertEquals(app.getColor(R.color.theme_text_dark), ThemeUtils.getColorH(screen));
    }
}
