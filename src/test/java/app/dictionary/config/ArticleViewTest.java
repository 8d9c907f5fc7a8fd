/*
 * Renders articles of the sample dictionary in an ArticleView laid out 480 pixels wide, and checks
 * them by pixels, taps and keys. Before each test it makes a manager through SearchManagerTest,
 * copies the sample file into its cache under the first dictionary's key and shows the idx=6
 * article. The link listener records each click and each selection as text, and keeps the load
 * callback. Pixels in exact stylesheet colours locate the headword, the part of speech and the
 * link, and those positions are passed to tap.
 */
package app.dictionary.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.selection.LoadCallback;
import com.fenlerel.ixbeto.viewer.views.ArticleView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Articles of the sample dictionary on the article view, drawn, tapped and keyed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {
    // the colours of the sample stylesheet: span.hw (bold), span.pos (italic), a (underlined)
    static final int HEADWORD = 0xFF8B0000, PART_OF_SPEECH = 0xFF555555, LINK = 0xFF0000EE;

    String key;
    ArticleView view;
    final List<String> reported = new ArrayList<>();
    LoadCallback loading;

    @Before
    public void showCat() throws Exception {
        SearchManager manager = SearchManagerTest.freshManager(RuntimeEnvironment.getApplication());
        key = manager.getDictionaries()[0].getKey();
        // Replaces any copy left by an earlier test, so lookups read this file.
        Files.copy(new File("stubs/dictserver/sample.pdb").toPath(), new File(manager.getCachePathValue(), key).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
        view = new ArticleView(RuntimeEnvironment.getApplication(), null);
        view.setOnLinkListener(new ArticleView.LinkListener() {
            @Override
            public void onLinkClicked(String link, String what, LoadCallback loadCallback) {
                reported.add("clicked " + link + " / " + what);
                loading = loadCallback;
            }

            @Override
            public void onLinkSelected(String link, String what) {
                reported.add("selected " + link + " / " + what);
            }
        });
        // Every test starts from the idx=6 article at 200 pixels high.
        show("idx=6", 200);
    }

    void show(String request, int height) {
        // Looks the request up as key?request and lays the view out at exactly 480 by height
        // pixels, so drawing and hit tests use known bounds.
        view.setDocument(SearchManagerTest.Lookup.run(RuntimeEnvironment.getApplication(), key + "?" + request).article);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, height);
    }

    static Bitmap draw(View view) {
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    /** How many pixels have exactly this colour, and where the leftmost one is. */
    static int[] find(Bitmap shot, int color) {
        // found holds the count, then the x and y of the first match; columns are scanned before
        // rows, so the first match is the leftmost one.
        int[] found = {0, -1, -1};
        for (int x = 0; x < shot.getWidth(); x++)
            for (int y = 0; y < shot.getHeight(); y++)
                if (shot.getPixel(x, y) == color && found[0]++ == 0) {
                    found[1] = x;
                    found[2] = y;
                }
        return found;
    }

    /**
     * Counts the pixels in exactly the headword colour when the text is drawn anti-aliased at size
     * 16; bold text covers more pixels fully, which gives the bold check its scale.
     */
    static int solidPixels(String text, Typeface typeface) {
        Bitmap shot = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(16);
        paint.setColor(HEADWORD);
        paint.setTypeface(typeface);
        new Canvas(shot).drawText(text, 1, 20, paint);
        return find(shot, HEADWORD)[0];
    }

    void tap(int[] at) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart, which the view must take as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[1], at[2], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, at[1], at[2], 0));
    }

    boolean press(int keyCode) {
        // Returns whether the view handled the key; the scroll checks rely on that value.
        return view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    String selection() {
        return view.getSelectedText(view.getSelectionStart(), view.getSelectionLength(), false);
    }

    @Test
    public void articleLaidOutWithItsStyles() {
        Bitmap shot = draw(view);
        int[] headword = find(shot, HEADWORD);
        int regular = solidPixels("cat", Typeface.DEFAULT), bold = solidPixels("cat", Typeface.DEFAULT_BOLD);
        // The headword counts as bold when its solid pixels exceed the midpoint of the regular and
        // bold counts; with regular 40 and bold 70, for example, it needs more than 55.
        assertTrue(headword[0] + " solid pixels, regular " + regular + ", bold " + bold, headword[0] > (regular + bold) / 2);
        assertTrue(find(shot, PART_OF_SPEECH)[0] > 0);
        int[] link = find(shot, LINK);
        // y grows downward, so a link lower than the headword means the definition wrapped onto a
        // later line.
        assertTrue(link[2] > headword[2]); // the definition wraps: the link is on the second line

        // block nodes are paragraphs: each entry of the contents on a line of its own
        show("type=1&loc=0", 200);
        // The text of the contents page, from offset 0 to the last offset, must begin with each
        // entry on its own line.
        assertTrue(view.getSelectedText(0, view.getLastOffset(), false).startsWith("Animals\nbird\ncat\n"));
    }

    @Test
    public void tapOnLinkReachesTheListener() {
        tap(find(draw(view), LINK));
        // The listener gets the link target and its text. The link's word stays selected until the
        // load callback reports success, and after that the selection is empty.
        assertEquals("[clicked ?type=0&loc=1&txt=dog / dog. \u25B6]", reported.toString());
        assertEquals("dog", selection());
        loading.onSuccess();
        assertEquals(0, view.getSelectionLength());

        // a word is selected by a tap while selection is enabled only
        tap(find(draw(view), HEADWORD));
        assertEquals("selected cat / cat noun A", reported.get(1));
        view.setSelectionEnabled(false);
        // With selection disabled, the tap on the part of speech reaches no listener, so the list
        // keeps its two entries.
        tap(find(draw(view), PART_OF_SPEECH));
        assertEquals(2, reported.size());
    }

    @Test
    public void keyHandlersMoveAsTheKeysSay() {
        // with selection: the navigation handler walks the words and links
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("cat", selection());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("noun", selection());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("cat", selection());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("[selected cat / cat noun A]", reported.toString());
        // Down moves to the next line and selects its first word, See; two more right presses
        // reach the link dog, and Enter clicks it as a tap would.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("See", selection());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("dog", selection());
        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("clicked ?type=0&loc=1&txt=dog / dog. \u25B6", reported.get(1));

        // without: the default handler scrolls by lines, and sideways only where there is room
        view.setSelectionEnabled(false);
        // At 20 pixels high the article no longer fits, so there is room to scroll down.
        show("idx=6", 20);
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(view.getScrollY() > 0);
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(0, view.getScrollY());
        // At the top an up press is not handled, and the 480-pixel width leaves no room sideways,
        // so left and right are not handled either.
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_LEFT));
    }
}
