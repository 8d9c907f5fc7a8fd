/*
 * Holds only the thumbnail size enum; the private constructor keeps the outer class from being
 * instantiated.
 */
package app.imagecache;

/**
 * Sizes an image may be loaded at.
 */
public final class ImageCache {
    private ImageCache() {
    }

    public enum ThumbnailSize {
        /** No thumbnail: the image at its own size. */
        EMPTY(0);

        public final int maxSide;

        ThumbnailSize(int maxSide) {
            this.maxSide = maxSide;
        }
    }
}
