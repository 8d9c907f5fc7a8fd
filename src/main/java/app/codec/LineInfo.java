/*
 * Holds two public, mutable int coordinates set by the constructor.
 */
package app.codec;

/**
 * A point: x and y.
 */
public class LineInfo {
    public int x;
    public int y;

    public LineInfo(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
