/*
 * Stand-in for Google Play services vision (play-services-vision), which Maven Central does not
 * serve; an OCR engine would outgrow all its callers. The text recognizer reads the text that is
 * attached to a picture (TextRecognizer.attachText) from every frame made of that picture.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/** One camera image. Its id, time and rotation are not needed to read the text attached to it. */
public class Frame {
    private final ByteBuffer imageData;

    private Frame(ByteBuffer imageData) {
        this.imageData = imageData;
    }

    public ByteBuffer getImageData() {
        return imageData;
    }

    public static class Builder {
        private ByteBuffer imageData;

        /**
         * Width, height and format are dropped, unlike the real builder, which keeps them as the
         * frame's metadata.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            imageData = data;
            return this;
        }

        public Builder setId(int id) {
            return this;
        }

        public Builder setTimestampMillis(long timestampMillis) {
            return this;
        }

        public Builder setRotation(int rotation) {
            return this;
        }

        public Frame build() {
            return new Frame(imageData);
        }
    }
}
