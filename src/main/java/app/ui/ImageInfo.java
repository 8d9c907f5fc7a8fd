/*
 * Describes an image slot whose image and size fall back to static shared values: getImage returns
 * the slot's own image, else null if the slot is marked loaded, else the shared image, and width
 * and height use the shared size when their own is not positive.
 */
package app.ui;

import app.codec.Dimensions;

public class ImageInfo implements Dimensions {
    private static Object sharedImage;

    private static int sharedWidth;
    private static int sharedHeight;
    private int width = 0;
    private int height = 0;
    private int count = 0;
    private boolean loaded = false;
    private Object image = null;
    private String name;
    private static int instanceCount = 0;

    public ImageInfo(String name) {
        super();
        width = 0;
        height = 0;
        image = null;
        this.name = name;
        instanceCount++;
    }

    public ImageInfo(Object image, int w, int h, int r, String name) {
        super();
        width = w;
        height = h;
        count = r;
        this.image = image;
        this.name = name;
        if (image != null)
            loaded = true;
        instanceCount++;
    }

    public static Object getSharedImage() {
        return sharedImage;
    }

    /**
     * Only the first non-null image is kept and later calls are ignored, while a call with null
     * leaves the shared slot open.
     */
    public static void setSharedImage(Object image, int w, int h) {
        if (ImageInfo.sharedImage == null) {
            ImageInfo.sharedImage = image;
            sharedWidth = w;
            sharedHeight = h;
        }
    }

    public Object getImage() {
        if (image != null)
            return image;
        if (loaded)
            return null;
        return sharedImage;
    }

    public String getName() {
        return name;
    }

    /**
     * The count is reported only while an own image is set; otherwise 0.
     */
    public int getCount() {
        if (image != null)
            return count;
        return 0;
    }

    public boolean isLoaded() {
        return loaded;
    }

    void reset() {
        loaded = false;
        count = 0;
        image = null;
    }

    @Override
    public int getHeight() {
        if (height > 0)
            return height;
        if (sharedImage != null)
            return sharedHeight;
        return 0;
    }

    @Override
    public int getWidth() {
        if (width > 0)
            return width;
        if (sharedImage != null)
            return sharedWidth;
        return 0;
    }

    void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Flips between no image and the given one: a set image is cleared and the argument ignored,
     * otherwise the argument is stored. The loaded flag is left unchanged.
     */
    public void toggleImage(Object image) {
        this.image = this.image != null ? null : image;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setWidth(int width) {
        this.width = width;
    }
}
