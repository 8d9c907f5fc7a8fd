package com.fenlerel.libfilemng.imagecropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN for the maker's image cropper library, which is not served. It shows no crop screen:
 * start() scales the picture into the output file (a centred square of the output size) and then
 * starts the crop request (6709) with the file's Uri as data, for the host to receive as an
 * activity result; on a picture it can't read it starts the request with the error result in
 * the intent ("error" extra).
 */
public class ImageCropper {
    public static final int REQUEST_CROP = 6709;
    private final Uri source;
    private final File output;
    private int width = 400;
    private int height = 400;

    private ImageCropper(Uri source, File output) {
        this.source = source;
        this.output = output;
    }

    public static ImageCropper of(Uri source, File output) {
        return new ImageCropper(source, output);
    }

    public ImageCropper build() {
        return this;
    }

    public ImageCropper setOutputSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public void start(Activity activity) {
        Intent result = new Intent("com.fenlerel.libfilemng.imagecropper.CROP").setData(Uri.fromFile(output));
        try (InputStream in = activity.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(output)) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            int side = Math.min(picture.getWidth(), picture.getHeight());
            Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side);
            Bitmap.createScaledBitmap(square, width, height, true).compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            result.putExtra("error", e);
        }
        activity.startActivityForResult(result, REQUEST_CROP);
    }
}
