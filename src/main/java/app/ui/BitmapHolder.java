/*
 * Reports image dimensions from the instance bitmap, falling back to the static sharedBitmap when
 * the instance has none, and 0 when neither is set.
 */
package app.ui;

import android.graphics.Bitmap;

import app.codec.Dimensions;

public class BitmapHolder implements Dimensions {
    /**
     * Shared by every holder whose own bitmap is null.
     */
    public static Bitmap sharedBitmap;
    public Bitmap bitmap = null;

    public BitmapHolder() {}

    @Override
    public int getHeight() {
        if (bitmap != null)
            return bitmap.getHeight();
        if (sharedBitmap != null)
            return sharedBitmap.getHeight();
        return 0;
    }

    @Override
    public int getWidth() {
        if (bitmap != null)
            return bitmap.getWidth();
        if (sharedBitmap != null)
            return sharedBitmap.getWidth();
        return 0;
    }

    public BitmapHolder(Bitmap image) {
        bitmap = image;
    }
}
