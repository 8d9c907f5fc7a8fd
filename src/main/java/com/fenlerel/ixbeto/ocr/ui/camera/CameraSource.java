/*
 * Wraps the legacy android.hardware.Camera api. A builder collects the camera id, preview size,
 * frame rate, flash and focus. start opens the camera with these and streams NV21 preview frames
 * to the OCR engine, and stop or release tears it down. The methods that touch the open camera are
 * synchronized on the instance, so they can be called from different threads. Flash and focus
 * modes are stored first and applied only when the camera supports them, so an unsupported mode is
 * kept but has no effect.
 */
package com.fenlerel.ixbeto.ocr.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import app.ocr.bridge.OcrEngine;

/**
 * The device camera as a source of preview frames: each NV21 frame goes to the OCR engine,
 * which wraps it (open) and then recognizes it (recycle).
 */
public class CameraSource {
    private final Context context;
    private final OcrEngine engine;
    /**
     * Passed straight to Camera.open as the camera id; it is 0 unless the builder sets it.
     */
    private int facing;
    private int width;
    private int height;
    /**
     * Frames per second; start multiplies it by 1000 for the fps range, so 30 becomes 30000.
     */
    private float frameRate;
    private String flashMode;
    private String focusMode;
    /**
     * Non-null exactly while the camera is started; start and stop check it so that repeated calls
     * do nothing.
     */
    private Camera camera;
    /**
     * Incremented on each preview callback, giving every frame a sequence number.
     */
    private int frameId;

    private CameraSource(Context context, OcrEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    /**
     * Writes straight into one CameraSource, so build returns the same instance every time and
     * later builder calls still change it.
     */
    public static class CameraSourceBuilder {
        private final CameraSource source;

        public CameraSourceBuilder(Context context, OcrEngine engine) {
            source = new CameraSource(context, engine);
        }

        public CameraSourceBuilder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public CameraSourceBuilder setPreviewSize(int width, int height) {
            source.width = width;
            source.height = height;
            return this;
        }

        public CameraSourceBuilder setFrameRate(float fps) {
            source.frameRate = fps;
            return this;
        }

        public CameraSourceBuilder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSourceBuilder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Opens the camera, shows its preview in holder and hands every frame to the engine. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        // A second start while running keeps the existing camera and ignores the new holder.
        if (camera != null)
            return this;
        camera = Camera.open(facing);
        // A null camera is reported as IOException and leaves the field null.
        if (camera == null)
            throw new IOException("No camera");
        Camera.Parameters parameters = camera.getParameters();
        // The same width and height go to the engine with every frame, so they must match the
        // preview size the camera actually uses.
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Min and max are equal, which fixes the rate. The values are in thousandths of a frame
        // per second, so 15 fps gives 15000.
        parameters.setPreviewFpsRange((int) (frameRate * 1000), (int) (frameRate * 1000));
        // apply ends with setParameters, which commits the size, format and rate together with
        // focus and flash.
        apply(parameters);
        camera.setPreviewDisplay(holder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera c) {
                // ByteBuffer.wrap shares the preview array without copying. The engine also gets
                // the frame size, the frame's index and the current time, and the last argument is
                // always 0.
                Object frame = engine.open(ByteBuffer.wrap(data), width, height, frameId++, System.currentTimeMillis(), 0);
                // open and recycle both run synchronously inside the camera's callback, one frame
                // at a time.
                engine.recycle(frame);
            }
        });
        camera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            // The callback is cleared before release, so no frame reaches the engine after the
            // camera is gone; nulling the field lets start open it again.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera first, then releases the engine.
     */
    public void release() {
        stop();
        engine.release();
    }

    /**
     * The mode is stored even with no camera open, so the next start applies it.
     */
    public synchronized void setFocusMode(String mode) {
        focusMode = mode;
        if (camera != null)
            apply(camera.getParameters());
    }

    public synchronized void setFlashMode(String mode) {
        flashMode = mode;
        if (camera != null)
            apply(camera.getParameters());
    }

    /** Zooms by a pinch's scale factor, within the camera's zoom range. */
    public synchronized void zoom(float scale) {
        if (camera == null)
            return;
        Camera.Parameters parameters = camera.getParameters();
        if (!parameters.isZoomSupported())
            return;
        int max = parameters.getMaxZoom();
        // Only the direction of the pinch counts: any scale above 1 zooms in one step, below 1 out
        // one step, and exactly 1 leaves the zoom alone. Example: zoom 5 of max 10 with scale 1.3
        // becomes 6, while at 10 it stays 10.
        int step = scale > 1 ? 1 : (scale < 1 ? -1 : 0);
        parameters.setZoom(Math.max(0, Math.min(max, parameters.getZoom() + step)));
        camera.setParameters(parameters);
    }

    /**
     * Needs camera to be non-null. A null or unsupported mode leaves the camera's current setting
     * in place, and setParameters commits the whole parameter set.
     */
    private void apply(Camera.Parameters parameters) {
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode))
            parameters.setFocusMode(focusMode);
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode))
            parameters.setFlashMode(flashMode);
        camera.setParameters(parameters);
    }
}
