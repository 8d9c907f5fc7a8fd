/*
 * Wraps a single SurfaceView that fills this view and starts a CameraSource on it only once two
 * things have both happened, in either order: start has handed over a source, and the surface
 * holder has reported its surface created. Both start and the surfaceCreated callback go through
 * startIfReady, so whichever comes second starts the camera and passes the frame size to the
 * overlay. stop keeps the source for a later start. release drops it, after which start must be
 * given a source again.
 */
package com.fenlerel.ixbeto.ocr.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows the camera's preview; the camera starts once its surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    /**
     * Set by the holder callbacks, because the camera cannot draw into the holder before
     * surfaceCreated or after surfaceDestroyed.
     */
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Set before startIfReady, so a source that start gave earlier is started now.
                surfaceAvailable = true;
                try {
                    startIfReady();
                } catch (IOException e) {
                    // startIfReady throws only from cameraSource.start, so cameraSource is
                    // non-null here; it is released and dropped so that a later start begins from
                    // a fresh source.
                    cameraSource.release();
                    cameraSource = null;
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only the flag is cleared; the source keeps running until stop or release is
                // called.
                surfaceAvailable = false;
            }
        });
        addView(surfaceView);
    }

    public void start(CameraSource source, GraphicOverlay<?> overlay) throws IOException {
        this.overlay = overlay;
        cameraSource = source;
        startIfReady();
    }

    /**
     * Called from both start and surfaceCreated; does nothing until both the source and the
     * surface are there.
     */
    private void startIfReady() throws IOException {
        if (cameraSource != null && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // The overlay learns the camera's frame size so that its graphics scale frame
            // coordinates to the view; for example, a 640-wide frame on a 1280-wide overlay
            // doubles every x.
            if (overlay != null)
                overlay.setPreviewSize(cameraSource.getWidth(), cameraSource.getHeight());
        }
    }

    public void stop() {
        if (cameraSource != null)
            cameraSource.stop();
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child (the constructor adds only the surface view) is laid out over the whole view
        // from its top-left corner, whatever the camera's aspect ratio.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).layout(0, 0, right - left, bottom - top);
    }
}
