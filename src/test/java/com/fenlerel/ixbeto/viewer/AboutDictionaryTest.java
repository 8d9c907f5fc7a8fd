/*
 * Opens the main screen, picks a drawer entry and checks the about fragment's article view. The
 * article must hold the dictionary's front and back matter sample sentences and the fragment's own
 * status text, and the version label must read exactly "Version 1.0".
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.fenlerel.ixbeto.viewer.views.ArticleView;

/** About the dictionary, from the drawer: front and back matter, licence status and version. */
@RunWith(RobolectricTestRunner.class)
public class AboutDictionaryTest extends ScreensBase {
    @Test
    public void showsMatterStatusAndVersion() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        openDrawerItem(main, 504);
        AboutDictionaryFragment about = (AboutDictionaryFragment) current(main);
        ArticleView article = shown(about.getView().findViewById(R.id.a));
        String text = text(article);
        assertTrue(text, text.contains("A small dictionary of everyday English words."));
        assertTrue(text, text.contains("Sample data, free to use."));
        // The length check comes first because every string contains the empty string, so an empty
        // status would otherwise pass the contains test.
        assertTrue(text, about.getStatusText().length() > 0 && text.contains(about.getStatusText()));
        assertEquals("Version 1.0", shown((TextView) about.getView().findViewById(R.id.I5)).getText().toString());
    }
}
