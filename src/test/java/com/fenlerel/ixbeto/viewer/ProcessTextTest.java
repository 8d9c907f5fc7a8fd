/*
 * Follows text selected in another app to its article: the package manager must resolve an
 * ACTION_PROCESS_TEXT intent to ActionProcessTextActivity, that activity must start the main
 * screen, and the main screen, handed the started intent through onNewIntent, must show the cat
 * article.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Text selected in another app: the app offers itself for it, and its article opens. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTextTest extends ScreensBase {
    @Test
    public void selectedTextOpensItsArticle() throws Exception {
        MainActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The text carries spaces on both sides, so reaching the cat article shows they are
        // dropped before the lookup.
        Intent selected = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, " cat ");
        ResolveInfo offered = main.getPackageManager().resolveActivity(selected, 0);
        assertEquals(ActionProcessTextActivity.class.getName(), offered.activityInfo.name);

        ActionProcessTextActivity process = Robolectric.buildActivity(ActionProcessTextActivity.class, selected).setup().get();
        // The started intent is only recorded by Robolectric, so it is read from the shadow and
        // passed on by hand.
        Intent search = Shadows.shadowOf(process).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        // The intent goes to the already running main screen rather than building a new one.
        main.onNewIntent(search);
        ArticleFragment article = (ArticleFragment) current(main);
        waitFor(() -> article.articleView.getLastOffset() > 0);
        assertTrue(text(article.articleView).contains("small furry animal"));
    }
}
