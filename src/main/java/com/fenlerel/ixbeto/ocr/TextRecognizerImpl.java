/*
 * Adapts the Play services TextRecognizer to OcrEngine: open wraps a camera buffer into an NV21
 * Frame, recycle hands that frame to the recognizer, and the recognizer delivers results to the
 * processor set through setResultListener. checkSupport and attach report an unusable recognizer
 * or missing Play services to the user. After release the recognizer is null, so no other method
 * may be called.
 */
package com.fenlerel.ixbeto.ocr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.widget.Toast;

import app.ocr.bridge.OcrEngine;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextRecognizer;
import com.fenlerel.ixbeto.viewer.R;

import java.nio.ByteBuffer;

public class TextRecognizerImpl implements OcrEngine {
    private TextRecognizer recognizer;

    TextRecognizerImpl(Context context) {
        recognizer = new TextRecognizer.Builder(context).build();
    }

    @Override
    public Object open(ByteBuffer data, int width, int height, int id, long ts, int rotation) {
        return new Frame.Builder().setImageData(data, width, height, ImageFormat.NV21)
                .setId(id)
                .setTimestampMillis(ts)
                .setRotation(rotation)
                .build();
    }

    @Override
    public boolean checkSupport(Activity activity) {
        // When the recognizer is not operational, a sticky storage-low broadcast, returned by
        // registering a null receiver, decides whether a toast is shown.
        boolean available = recognizer.isOperational();
        if (!available) {
            boolean hasLowStorage = activity.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW)) != null;
            if (hasLowStorage) {
                Toast.makeText(activity, R.string.J0, Toast.LENGTH_LONG).show();
            }
        }
        return available;
    }

    @Override
    public void recycle(Object data) {
        // The object must be a Frame made by open; receiveFrame runs detection and passes results
        // to the processor.
        recognizer.receiveFrame((Frame)data);
    }

    @Override
    public void setResultListener(OcrTextProcessor processor) {
        // The processor must be a TextBlockProcessor, since the cast fails for any other subclass.
        recognizer.setProcessor((TextBlockProcessor)processor);
    }

    @Override
    public void attach(Activity activity) {
        // When Play services are not usable, the error dialog for that status code is shown with
        // request code 9001.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(activity, code, 9001);
            dlg.show();
        }
    }

    @Override
    public void release() {
        recognizer.release();
        recognizer = null;
    }
}
