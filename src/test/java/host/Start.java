/*
 * Runs the app inside Robolectric as a launcher would. The dictionary server on port 8780 and the
 * audio server on 8781 run first, and a screen is chosen by the word system property. It polls the
 * main looper for a few seconds while the servers answer on their own threads. Then it draws the
 * window into a PNG under target and walks the visible views to print their text.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import com.fenlerel.ixbeto.viewer.EulaActivity;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.views.ArticleView;

import audioserver.AudioServer;
import dictserver.DictionaryServer;

/**
 * The host's start, not a test: starts the dictionary and audio servers on this machine, then the
 * app as Android starts it (the launcher intent, or ACTION_SEARCH with -Dword), waits for it to
 * settle, writes target/screen.png and prints the visible text. See README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        DictionaryServer dictionaries = new DictionaryServer(new File("stubs/dictserver"), 8780);
        AudioServer audio = new AudioServer(new File("stubs/audioserver"), 8781);
        // With no -Dword the value is empty and the launcher path is taken.
        String word = System.getProperty("word", "");
        Activity activity = word.isEmpty()
            ? Robolectric.buildActivity(EulaActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
            : Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_SEARCH).putExtra("query", word)).setup().get();
        // 60 rounds of 50 ms give about 3 s of real time for network replies, each followed by
        // running the main-thread work they posted.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. NATIVE graphics mode is what makes draw
        // render real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory does not exist. PNG ignores the quality
        // value of 100, since the format is lossless.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + activity.getClass().getSimpleName() + ", target/screen.png");
        print(root);
        dictionaries.stop();
        audio.stop();
    }

    /**
     * Prints depth first. A view that is not VISIBLE ends its whole subtree, so text inside hidden
     * containers is never printed.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // An ArticleView is printed through getWords from its first offset with 200 as the count,
        // and its children are not walked.
        if (view instanceof ArticleView) {
            ArticleView article = (ArticleView) view;
            System.out.println(article.getWords(article.getFirstOffset(), 200));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
