/*
 * Opens the settings from drawer entry 301 and checks that picking a theme changes the main screen
 * at once, and that the clear_data preference starts ManageActivity. Before and after the switch
 * the drawer is opened and the text colours of its shown rows are compared: the first must be the
 * selected colour, all others the theme's text colour. After the switch the screen is taken again
 * from mainController, which ScreensBase keeps current across a recreation.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import com.fenlerel.ixbeto.ManageActivity;

import app.ui.DrawerSettingsFragment;
import app.ui.ThemeActivity;

/** The settings, from the drawer's theme entry: a theme picked applies at once; clear data opens manage space. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends ScreensBase {

    private static void tap(DrawerSettingsFragment settings, String key) {
        // Preferences are matched by key, each adapter item being cast to Preference.
        ListView list = shown(settings.getListView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                // The position doubles as the id, with a null view as in the drawer clicks of
                // ScreensBase.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** The text colours of the drawer's shown rows, the drawer opened. */
    private static java.util.List<Integer> drawerColours(MainActivity main) {
        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START, false);
        ListView drawer = shown((ListView) main.findViewById(R.id.drawer_list));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        java.util.List<Integer> colours = new java.util.ArrayList<>();
        // A row without p0 gives null, which instanceof rejects, so only shown TextViews add a
        // colour.
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (drawer.getChildAt(i).findViewById(R.id.p0) instanceof android.widget.TextView && drawer.getChildAt(i).findViewById(R.id.p0).isShown())
                colours.add(((android.widget.TextView) drawer.getChildAt(i).findViewById(R.id.p0)).getCurrentTextColor());
        return colours;
    }

    /** The drawer's first row in the selected colour, the others in the theme's text colour. */
    private static void assertDrawerColours(MainActivity main, int text) {
        java.util.List<Integer> colours = drawerColours(main);
        assertEquals(main.getColor(R.color.selected_text), (int) colours.get(0));
        // As a set, the rest may hold any number of rows as long as all share the theme's text
        // colour; with a single shown row the set is empty and the check fails, so at least two
        // rows are needed.
        assertEquals(java.util.Collections.singleton(main.getColor(text)), new java.util.HashSet<>(colours.subList(1, colours.size())));
    }

    @Test
    public void themeSwitchAppliesAndClearDataOpensManageSpace() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The starting theme is fixed first, so the switch below has something to change.
        assertEquals(main.getColor(R.color.e), ThemeActivity.resolveThemeAttr(main, R.attr.J));
        assertDrawerColours(main, R.color.theme_text);
        openDrawerItem(main, 301);
        DrawerSettingsFragment settings = (DrawerSettingsFragment) current(main);
        assertEquals("Settings", title(main));

        tap(settings, "theme");
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Automatic", shown((android.widget.TextView) themes.getChildAt(0).findViewById(R.id.v3)).getText().toString());
        // Clicking row 1 of the theme list must select the dark theme, as isDarkTheme then
        // reports.
        shown(themes.getChildAt(1)).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ThemeActivity.isDarkTheme(main));
        // The screen is fetched again rather than reused, so the checks run on the one showing
        // now.
        main = mainController.get();
        // In the dark theme attribute J resolves to white and the rows to theme_text_dark.
        assertEquals(android.graphics.Color.WHITE, ThemeActivity.resolveThemeAttr(main, R.attr.J));
        assertDrawerColours(main, R.color.theme_text_dark);

        // The settings fragment is looked up again on the current screen before clear_data is
        // tapped.
        settings = (DrawerSettingsFragment) current(main);
        tap(settings, "clear_data");
        // Only the start is checked; ManageActivity itself is not built here.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ManageActivity.class.getName(), next.getComponent().getClassName());
    }
}
