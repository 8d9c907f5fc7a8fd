/*
 * Char counterpart of ByteSegment, used as decoder output: a decoder writes at position and
 * advances it. create allocates a fresh array with offset 0, so position equals the number of
 * chars produced.
 */
package text.decode;

public class CharSegment {
    int offset = 0;
    int position = 0;
    int length = 0;
    char[] chars = null;

    public CharSegment() {
    }

    static CharSegment create(int length) {
        CharSegment seg = new CharSegment();
        // Offset 0 and position 0, so the whole array is free for output.
        seg.set(new char[length], 0, length);
        return seg;
    }

    public char[] getChars() {
        return this.chars;
    }

    public void set(char[] b, int ofs, int len) {
        this.chars = b;
        this.offset = ofs;
        this.length = len;
        this.position = ofs;
    }

    public int getLength() {
        return this.length;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getPosition() {
        return this.position;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    @Override
    public String toString() {
        // Position is passed as the char count; with offset 0 from create, a position of 5 yields
        // the first five decoded chars.
        return new String(this.chars, this.offset, this.position);
    }
}
