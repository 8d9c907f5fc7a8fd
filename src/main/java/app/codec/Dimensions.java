/*
 * Read-only width and height, as returned by ResourceOpener.open and passed to Renderer.drawImage.
 */
package app.codec;

public interface Dimensions {
    int getHeight();
    int getWidth();
}
