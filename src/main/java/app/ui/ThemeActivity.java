/*
 * Base activity that picks and applies a visual theme before its content is created, plus static
 * helpers other code uses for theme state. The chosen theme is kept in the default shared
 * preferences under "theme" and may be a concrete name, "dark" or "auto"; "auto" is turned into
 * "dark" or the edition's own theme depending on the system night mode. onCreate runs
 * applySavedTheme, which fills in a default when needed and calls applyTheme, before
 * super.onCreate so the theme takes effect for the activity's views. mapColorForDark rewrites a
 * fixed set of colors for dark display.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.ixbeto.viewer.IxbeToApp;
import com.fenlerel.ixbeto.viewer.R;

import helpers.BoolFlags;

public class ThemeActivity extends AppCompatActivity {

    /**
     * Dark state follows isDarkTheme, so it reflects both a saved "dark" and "auto" under system
     * night mode.
     */
    public static int getBackgroundColor(Context context) {
        if (isDarkTheme(context)) {
            return Color.DKGRAY;
        }
        return 0xffcccccc;
    }

    /**
     * Returns the raw data word of the resolved attribute, so the caller must know which type the
     * attribute holds.
     */
    public static int resolveThemeAttr(Context context, int attributeId) {
	    TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attributeId, typedValue, true);
        // Attribute could be of type color, float, etc.
        return typedValue.data;
    }

    /**
     * Edition checks run in order and the first match wins; when none matches the result stays
     * "blue-light".
     */
    public static String getThemeName(Context context) {
        String theme = "blue-light";
        if (IxbeToApp.isBlueLightEdition(context)) {
            theme = "blue-light";
        } else if (IxbeToApp.isBlueDarkEdition(context)) {
            theme = "blue-dark";
        } else if (IxbeToApp.isOrangeEdition(context)) {
            theme = "orange";
        } else if (IxbeToApp.isRedEdition(context)) {
            theme = "red";
        } else if (IxbeToApp.isAltBlueLightEdition(context)) {
            theme = "blue-light";
        } else if (IxbeToApp.isAltOrangeEdition(context)) {
            theme = "orange";
        } else if (IxbeToApp.isAltRedEdition(context)) {
            theme = "red";
        }
        return theme;
    }

    /**
     * Used as the default when nothing usable is saved: "auto" where that is the default,
     * otherwise the edition's theme name.
     */
    public static String getThemeSetting(Context context) {
	    if (BoolFlags.isAutoThemeDefault(context)) {
            return "auto";
        }
        return getThemeName(context);
    }

    /**
     * The argument is ignored when the saved preference is "auto": the result is then "dark" under
     * system night mode, otherwise the edition's theme.
     */
    private String resolveTheme(String theme) {
	    if (isAutoThemeSet(this)) {
            if (isSystemDarkMode(this)) {
                theme = "dark";
            } else {
                theme = getThemeName(this);
            }
        }
        return theme;
    }

    private static boolean isAutoThemeSet(Context context) {
        return "auto".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
    }

    /** Hints on the drawer's first row; on until the user turns them off. */
    public static boolean isHintEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hints", true);
    }

    /**
     * True for a saved "dark", or for "auto" while the system is in night mode.
     */
    public static boolean isDarkTheme(Context context) {
	    boolean compare1 = false;
	    if (isAutoThemeSet(context)) {
            if (isSystemDarkMode(context)) {
                compare1 = true;
            }
        }
	    boolean compare2 = "dark".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
        return compare2 || compare1;
    }

    public static boolean isSystemDarkMode(Context context) {
        // Keeps only the night bits of uiMode, so the result is true only for the explicit night
        // value.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode != Configuration.UI_MODE_NIGHT_NO && currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Only the resolved "dark" theme changes the navigation bar; other themes leave it as it is.
     */
    private void applyNavigationBarColor(String theme) {
        Window window = getWindow();
        if ("dark".equals(theme)) {
            if (window != null) {
                window.setNavigationBarColor(Color.BLACK);
            }
        }
    }

    /**
     * Outside the auto-default case, a saved value that currently yields dark, a saved "dark" or
     * "auto" under night mode, is cleared and replaced by getThemeSetting's default, which is then
     * stored.
     */
    private void applySavedTheme() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String theme = sharedPref.getString("theme", null);
        if (BoolFlags.isAutoThemeDefault(this)) {
            // keep the saved value
        } else if (isDarkTheme(this)) {
            theme = null;
        }
        // if theme is not saved yet
        if (theme == null) {
            // choose default themes based on brand
            theme = getThemeSetting(this);
            // store chosen theme
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("theme", theme);
            // Written asynchronously; the value in hand is applied right away, so nothing waits on
            // the write.
            editor.apply();
        }
        // apply theme
        applyTheme(theme, false);
    }

    /**
     * An unmatched resolved name sets no theme, leaving the current one in place; a null name
     * throws in the switch.
     */
    public void applyTheme(String theme, boolean recreate) {
        // calculate resolved theme
        theme = resolveTheme(theme);
        // set it on the navigation bar
        applyNavigationBarColor(theme);
        // set it on the current activity
        switch (theme) {
            case "blue-dark":
                this.setTheme(R.style.Theme_BlueDark);
                break;
            case "dark":
                this.setTheme(R.style.Theme_Dark);
                break;
            case "blue-light":
                this.setTheme(R.style.Theme_BlueLight);
                break;
            case "orange":
                this.setTheme(R.style.Theme_Orange);
                break;
            case "red":
                this.setTheme(R.style.Theme_Red);
                break;
        }
        // check if activity needs to be recreated
        if (recreate) {
            // setTheme affects only views inflated later, so an activity already showing content
            // must be recreated to see the change.
            this.recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // before initializing, apply default theme
        applySavedTheme();

        // When dark applies, the app's dark theme replaces the one just set.
        if (isDarkTheme(this)) {
            // Runs after applySavedTheme and still before super.onCreate, so a dark result
            // overrides whatever style was just set.
            this.setTheme(R.style.Theme_Dark);
        }
        // do the initialization
        super.onCreate(savedInstanceState);
    }

    /**
     * Compares 24-bit RGB values with no alpha; each listed value maps either to itself or to a
     * replacement, for example 0xeeece1 becomes 0x535352 and 0x632423 becomes 0xfa8e8c. Values not
     * listed, and every value when isDarkTheme is false, come back unchanged.
     */
    public static long mapColorForDark(boolean isDarkTheme, long color) {
        if (isDarkTheme) {
            if (color == 0xd7e3bc) {
                return 0xd7e3bc;
            } else if (color == 0xF0F0F0) {
                return 0x000000;
            } else if (color == 0xf2f2f2) {
                return 0xa3a3a3;
            } else if (color == 0xfafafa) {
                return 0xfafafa;
            } else if (color == 0x95c5d7) {
                return 0x95c5d7;
            } else if (color == 0xadd8e6) {
                return 0xadd8e6;
            } else if (color == 0xb8cce4) {
                return 0xb8cce4;
            } else if (color == 0xe0b0ff) {
                return 0xe0b0ff;
            } else if (color == 0xeeece1) {
                return 0x535352;
            } else if (color == 0xffffff) {
                return 0x000000;
            } else if (color == 0x000000) {
                return 0xffffff;
            } else if (color == 0x365f91) {
                return 0x365f91;
            } else if (color == 0xCC0000) {
                return 0xCC0000;
            } else if (color == 0xff) {
                return 0xff;
            } else if (color == 0x660000) {
                return 0x660000;
            } else if (color == 0x769c3c) {
                return 0x769c3c;
            } else if (color == 0x802020) {
                return 0x802020;
            } else if (color == 0x804040) {
                return 0x804040;
            } else if (color == 0xc0504d) {
                return 0xc0504d;
            } else if (color == 0xe36c0a) {
                return 0xe36c0a;
            } else if (color == 0xf79646) {
                return 0xf79646;
            } else if (color == 0xff0000) {
                return 0xff0000;
            } else if (color == 0x202020) {
                return 0x646464;
            } else if (color == 0x404040) {
                return 0x404040;
            } else if (color == 0x5f497a) {
                return 0x5f497a;
            } else if (color == 0x632423) {
                return 0xfa8e8c;
            } else if (color == 0x800000) {
                return 0x800000;
            }
        }
        return color;
    }

}
