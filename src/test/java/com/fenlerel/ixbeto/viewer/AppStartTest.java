package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;

import com.fenlerel.ixbeto.viewer.views.ArticleView;

import app.dictionary.config.SearchManagerTest;
import dictserver.DictionaryServer;

/** The start: the EULA, then the main screen, which looks up a word in the served dictionary. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    DictionaryServer server;

    @Before
    public void startServer() throws Exception {
        server = SearchManagerTest.onItsPort(() -> new DictionaryServer(new File("stubs/dictserver"), 8780));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void acceptingTheEulaOpensTheMainScreen() {
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Button accept = eula.findViewById(R.id.s);
        ((CheckBox) eula.findViewById(R.id.W)).setChecked(true);
        accept.performClick();

        Intent next = Shadows.shadowOf(eula).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(eula.isFinishing());
        assertTrue(EulaActivity.isEulaAccepted(eula));
    }

    @Test
    public void searchShowsTheArticle() throws Exception {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra("query", "apple");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        ArticleView article = main.findViewById(R.id.article_view);
        for (int i = 0; i < 100 && article.getLastOffset() <= 0; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(article.getWords(article.getFirstOffset(), 20).contains("round fruit"));
    }
}
