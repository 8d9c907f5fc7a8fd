/*
 * Drives OcrCaptureActivity from the "CAM" launcher shortcut. The camera permission is granted,
 * the preview surface's callbacks are told the surface exists, and one preview frame is fed to the
 * camera. Before that frame, TextRecognizer.attachText ties text to the same buffer. After the
 * main looper idles, the word list must hold three entries. Tapping the second entry must start a
 * search on MainActivity for "apple" and finish the capture screen.
 */
package com.fenlerel.ixbeto.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.google.android.gms.vision.text.TextRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

import com.fenlerel.ixbeto.ocr.ui.camera.CameraSourcePreview;
import com.fenlerel.ixbeto.viewer.AppStartTest;
import com.fenlerel.ixbeto.viewer.MainActivity;
import com.fenlerel.ixbeto.viewer.R;

/** Camera lookup, started from its launcher shortcut: the words the camera reads are listed, and a tapped one is searched. */
@RunWith(RobolectricTestRunner.class)
public class CameraLookupTest {

    @Test
    public void tappedWordOfThePictureIsSearched() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The shortcut intent has to target the capture activity before that activity is built
        // with it.
        Intent shortcut = AppStartTest.startShortcut("CAM");
        assertEquals(OcrCaptureActivity.class.getName(), shortcut.getComponent().getClassName());
        OcrCaptureActivity capture = Robolectric.buildActivity(OcrCaptureActivity.class, shortcut).setup().get();
        capture.findViewById(R.id.X).performClick();
        SurfaceView surface = (SurfaceView) ((CameraSourcePreview) capture.findViewById(R.id.o2)).getChildAt(0);
        // Each callback registered on the fake holder is told that the surface was created, so
        // code waiting for the surface can go on.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());

        // Reflection reads the private cameraSource field and that object's camera field, to reach
        // the camera whose preview callback is fired.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(capture, "cameraSource"), "camera");
        byte[] picture = new byte[1000];
        picture[0] = 1;
        // Text and its box are attached to this exact buffer, and the same array is then delivered
        // as the preview frame.
        TextRecognizer.attachText(ByteBuffer.wrap(picture), new Rect(10, 10, 200, 60), "Red apple, 2 apples\napple");
        shadowOf(camera).invokePreviewCallback(picture);
        // Idling lets the recognition result reach the list on the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        ListView words = capture.findViewById(R.id.H1);
        // The text read from the frame gives three list entries, with "apple" at index 1.
        assertEquals(3, words.getAdapter().getCount());
        assertEquals("apple", words.getAdapter().getItem(1));
        // Clicking item 1 must start a search intent whose query is "apple" and finish the capture
        // screen.
        words.performItemClick(words.getAdapter().getView(1, null, words), 1, 1);
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("apple", search.getStringExtra("query"));
        assertTrue(capture.isFinishing());
    }
}
