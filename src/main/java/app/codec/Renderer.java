/*
 * Declares a drawing and playback contract: queries for size, characters, flags and state; setters
 * for points, size, scale and edges; fills, image and text drawing; and time-based seeking before
 * close.
 */
package app.codec;

public interface Renderer {

    int size();
    int indexOfChar(char c);
    int readChars(char[] chars, int start, int length);
    int getFlags();

    int position();
    boolean isActive();
    boolean isReady();

    void set3(int x, int y, int color);
    void set4(int x1, int y1, int x2, int y2);
    void setSize(int w, int h);
    void setScale(float scale);
    void setOffsets(int x1, int x2, int y1, int y2);
    void setBounds(int tl, int r, int tops, int bottom);
    void setRange(int left, int right, int center, int vertical);
    boolean isEnabled();

    void fill4(int x1, int y1, int x2, int y2);
    long mixLongs(long c1, long c2);
    long combineLongs(long c7, long c2);
    void clear();

    /**
     * The image's extent comes from a Dimensions, such as one produced by ResourceOpener.open.
     */
    void drawImage(int x1, int y1, Dimensions d, float scale);
    void writeChars(char[] c, int start, int length, int x, int y);
    void setTime(long time);
    void skipTo(long position);
    void seekTo(long position);
    void close();
}
