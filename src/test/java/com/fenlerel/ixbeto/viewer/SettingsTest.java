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
        ListView list = shown(settings.getListView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void themeSwitchAppliesAndClearDataOpensManageSpace() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        assertEquals(main.getColor(R.color.e), ThemeActivity.resolveThemeAttr(main, R.attr.J));
        openDrawerItem(main, 301);
        DrawerSettingsFragment settings = (DrawerSettingsFragment) current(main);
        assertEquals("Settings", title(main));

        tap(settings, "theme");
        ListView themes = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Automatic", shown((android.widget.TextView) themes.getChildAt(0).findViewById(R.id.v3)).getText().toString());
        shown(themes.getChildAt(1)).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ThemeActivity.isDarkTheme(main));
        main = mainController.get();
        assertEquals(android.graphics.Color.WHITE, ThemeActivity.resolveThemeAttr(main, R.attr.J));

        settings = (DrawerSettingsFragment) current(main);
        tap(settings, "clear_data");
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ManageActivity.class.getName(), next.getComponent().getClassName());
    }
}
