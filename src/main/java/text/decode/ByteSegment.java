/*
 * Mutable window over a byte array used as decoder input: offset and length bound the region and
 * position marks how far decoding has consumed. TagStreamParser re-points one instance with set
 * between decode calls.
 */
package text.decode;

public class ByteSegment {
    int offset = 0;
    int position = 0;
    int length = 0;
    byte[] bytes = null;

    public ByteSegment() {
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public void set(byte[] b, int ofs, int len) {
        this.bytes = b;
        this.offset = ofs;
        this.length = len;
        // set resets position to the region start, so leftover progress from an earlier array is
        // dropped.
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
        // The String(byte[],int,int) constructor decodes with the platform default charset, and
        // position is passed as the byte count.
        return new String(this.bytes, this.offset, this.position);
    }
}
