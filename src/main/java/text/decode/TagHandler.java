/*
 * Decoding contract: decode consumes from the input segment and writes to the output segment,
 * advancing both positions; reset clears any state held between calls.
 */
package text.decode;

public interface TagHandler {
    void reset();

    void decode(ByteSegment input, CharSegment output);
}
