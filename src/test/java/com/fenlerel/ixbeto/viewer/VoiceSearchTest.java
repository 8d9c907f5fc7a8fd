/*
 * Runs voice search from its MIC launcher shortcut without ScreensBase, so it starts and stops its
 * own DictionaryServer and polls the looper itself. It stores the first dictionary as
 * LastOpenDict, builds SpeechSearchActivity from the shortcut intent, acts as the recognizer by
 * sending "apple" to the results PendingIntent and then answering RESULT_OK, and finally builds
 * the main screen from the intent the app started, waiting for its article.
 */
package com.fenlerel.ixbeto.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.dictionary.config.SearchManager;
import com.fenlerel.ixbeto.viewer.views.ArticleView;
import dictserver.DictionaryServer;

/** Voice search, started from its launcher shortcut: the recognizer is asked in the dictionary's language, and the word it hears is looked up. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    @Test
    public void spokenWordShowsItsArticle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Committed before the speech screen is built, so that screen reads the first dictionary
        // as the last opened one and asks for "en".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LastOpenDict",
            SearchManager.getInstance(app).getDictionaries()[0].getKey()).commit();
        Intent shortcut = AppStartTest.startShortcut("MIC");
        assertEquals(SpeechSearchActivity.class.getName(), shortcut.getComponent().getClassName());
        SpeechSearchActivity speech = Robolectric.buildActivity(SpeechSearchActivity.class, shortcut).setup().get();
        // The recognizer is started for a result, so its request is read from the shadow's
        // started-for-result record.
        Intent recognize = shadowOf(speech).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        assertEquals("en", recognize.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // the recognizer hands what it heard to the pending intent, then answers the request
        PendingIntent results = recognize.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        // The heard words travel through the PendingIntent; the activity result below carries null
        // data.
        results.send(app, 0, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
            new ArrayList<>(Collections.singletonList("apple"))));
        shadowOf(speech).receiveResult(recognize, Activity.RESULT_OK, null);
        // Once answered, the speech screen must finish.
        assertTrue(speech.isFinishing());

        // The server starts only now, after the speech screen is done, and finally stops it even
        // if the article never appears.
        DictionaryServer server = new DictionaryServer(new File("stubs/dictserver"), 8780);
        try {
            // The main screen is built from the last intent started on the application.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
            ArticleView article = main.findViewById(R.id.article_view);
            // Polls at most 100 times with 50 ms sleeps, 5 s, idling the main looper; the assert
            // below fails when the article has not loaded by then.
            for (int i = 0; i < 100 && article.getLastOffset() <= 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The apple article must mention "round fruit" in what getWords returns from the first
            // offset with 20 as its count argument.
            assertTrue(article.getWords(article.getFirstOffset(), 20).contains("round fruit"));
        } finally {
            server.stop();
        }
    }
}
