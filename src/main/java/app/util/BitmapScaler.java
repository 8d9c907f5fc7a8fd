/*
 * Fits a bitmap to a target size by cropping a region from its top-left corner and scaling it with
 * one uniform factor. Sources at most 70% of the target in both dimensions are returned as they
 * are; otherwise the shorter side is fitted to its target and the longer side is cropped. Failures
 * are reported with a detail string and yield null.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.utils.AssertHelper;

public class BitmapScaler {

    /**
     * Creates an ARGB_8888 bitmap of the given size and draws the drawable stretched over it; this
     * changes the drawable's bounds.
     */
    private static Bitmap drawToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap scaleBitmap(int maxWidth, int maxHeight, Bitmap sourceBitmap,
                                     @NonNull String who, @Nullable String uri) {

        return scaleBitmapInternal(maxWidth, maxHeight, null, sourceBitmap, who, uri);
    }

    private static Bitmap scaleBitmapInternal(int maxWidth, int maxHeight, Drawable sourceDrawable,
                                              Bitmap sourceBitmap, @NonNull String who, @Nullable String uri) {
        if (sourceDrawable == null && sourceBitmap == null)
            return null;

        float w, h;
        if (sourceDrawable != null) {
            w = sourceDrawable.getIntrinsicWidth();
            h = sourceDrawable.getIntrinsicHeight();
        } else {
            w = sourceBitmap.getWidth();
            h = sourceBitmap.getHeight();
        }

        int intW = (int) w;
        int intH = (int) h;

        // Example: a 100x100 target keeps a 70x60 source unchanged, but a 71x60 one goes on to
        // scaling.
        if (isWithinScaleThreshold(maxWidth, maxHeight, intW, intH))
            return sourceBitmap != null ? sourceBitmap : drawToBitmap(sourceDrawable, intW, intH);

        float scaleX, scaleY;
        float scale;
        float cropWidth, cropHeight;

        // Portrait or square: the width sets the scale and the height is cropped; e.g. 200x400
        // into 100x100 gives scale 0.5 and scaleY 200, so a 200x200 top region becomes 100x100.
        if (w <= h) {
            scaleX = maxWidth / w;
            scaleY = maxHeight / scaleX;
            scale = scaleX;

            cropWidth = w;
            cropHeight = Math.min(h, scaleY);
        } else {
            // Landscape: the height sets the scale and the width is cropped; e.g. 400x200 into
            // 100x100 gives scale 0.5 and crops 200x200 from the left.
            scaleX = (scaleY = maxHeight / h);
            scale = scaleY;

            cropWidth = Math.min(w, maxWidth / scaleY);
            cropHeight = h;
        }

        String detail = ":(";
        try {
            // Crash report detail
            detail = " [ who:" + who
                    + " uri:" + uri
                    + " tW:" + maxWidth
                    + " tH:" + maxHeight
                    + " sW:" + w
                    + " sH:" + h
                    + " cW:" + cropWidth
                    + " cH:" + cropHeight
                    + " s:" + scale
                    + "]";

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // The scale can exceed 1: an 80x80 source and a 100x100 target give scale 1.25, so the
            // whole 80x80 is enlarged to 100x100.
            Bitmap draw = sourceDrawable != null ?
                    drawToBitmap(sourceDrawable, intW, intH)
                    : Bitmap.createBitmap(/* Bitmap source        */ sourceBitmap,
                    /* int x                 */0,
                    /* int y                 */0,
                    /* int width             */(int) cropWidth,
                    /* int height            */ (int) cropHeight,
                    /* Matrix m              */matrix,
                    /* boolean filter        */true);

            return draw;

        } catch (Throwable th) {
            // Any Throwable from creation, such as an OutOfMemoryError or an invalid crop size, is
            // reported with the detail and null is returned.
            AssertHelper.checkThrowableReportedWithDetail(th, detail);
        }
        return null;
    }

    private static boolean isWithinScaleThreshold(int maxWidth, int maxHeight, int sourceWidth, int sourceHeight) {
        return sourceWidth <= maxWidth * 0.7 && sourceHeight <= maxHeight * 0.7;
    }
}
