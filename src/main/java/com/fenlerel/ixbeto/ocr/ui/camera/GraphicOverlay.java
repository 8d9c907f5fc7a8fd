/*
 * Keeps a list of graphics that are drawn on top of the camera preview and scales each one from
 * camera-frame coordinates to the view's pixels. Graphics may be added or cleared from another
 * thread: the list's own lock guards the list and the preview size, and every change calls
 * postInvalidate so that onDraw repaints on the UI thread. Each OverlayGraphic keeps its overlay
 * and reads the overlay's current size and preview size at draw time to translate its coordinates.
 */
package com.fenlerel.ixbeto.ocr.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A view drawn over the camera preview: it holds the graphics of the recognized text and maps
 * the camera frame's coordinates onto its own.
 */
public class GraphicOverlay<T extends GraphicOverlay.OverlayGraphic> extends View {
    /**
     * The list is also the lock for previewWidth and previewHeight.
     */
    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;

    /** One thing drawn on the overlay, in the camera frame's coordinates. */
    public abstract static class OverlayGraphic {
        private final GraphicOverlay<?> overlay;

        public OverlayGraphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Scales by view width over frame width: with a 640-pixel frame and a 1080-pixel-wide
         * view, x = 320 becomes 540. While no preview size is set (0), x is returned unchanged.
         */
        public float translateX(float x) {
            return overlay.previewWidth == 0 ? x : x * overlay.getWidth() / overlay.previewWidth;
        }

        public float translateY(float y) {
            return overlay.previewHeight == 0 ? y : y * overlay.getHeight() / overlay.previewHeight;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int dpToPx(Context context, int dp) {
        // Converts density-independent pixels to pixels using the device's display metrics,
        // truncating toward zero.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The size of the camera frames that the graphics' coordinates refer to. */
    public void setPreviewSize(int width, int height) {
        synchronized (graphics) {
            previewWidth = width;
            previewHeight = height;
        }
        // postInvalidate may be called off the UI thread; the redraw happens later on the UI
        // thread.
        postInvalidate();
    }

    /** Whether a rectangle in the overlay's coordinates lies inside the overlay. */
    public boolean contains(Rect rect) {
        // The rect must already be in overlay coordinates (after translateX/Y). The result is true
        // only when the rect lies wholly inside the overlay, edges included; an overlay of zero
        // size contains nothing.
        return new Rect(0, 0, getWidth(), getHeight()).contains(rect);
    }

    public void add(T graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (graphics) {
            graphics.clear();
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawing holds the lock, so an add or clear from another thread cannot change the list
        // mid-loop.
        synchronized (graphics) {
            for (T graphic : graphics)
                graphic.draw(canvas);
        }
    }
}
