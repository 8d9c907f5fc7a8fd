/*
 * TagHandler that turns bytes into chars with a java.nio CharsetDecoder. It wraps both segments as
 * NIO buffers, decodes, then copies the buffer positions back, so callers see how many bytes were
 * consumed and how many chars were written.
 */
package text.decode;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class StreamDecoder implements TagHandler {
    CharsetDecoder decoder;

    public StreamDecoder(String charset) {
        // Charset.forName throws for an unknown or unsupported charset name, so construction
        // fails.
        this.setCharset(charset);
    }

    @Override
    public void reset() {
        // Clears decoder state; TagStreamParser.onEnd calls this so that a partial sequence never
        // carries into the next element.
        this.decoder.reset();
    }

    @Override
    public void decode(ByteSegment input, CharSegment out) {
        ByteBuffer bbuf = ByteBuffer.wrap(input.getBytes(), input.getOffset(), input.getLength());
        ((Buffer) bbuf).position(input.getPosition());
        CharBuffer cbuf = CharBuffer.wrap(out.getChars(), out.getOffset(), out.getLength());
        ((Buffer) cbuf).position(out.getPosition());
        // endOfInput is false, so a trailing incomplete multi-byte sequence stays unconsumed and
        // the input position stops before it; TagStreamParser relies on this to carry those bytes
        // forward.
        this.decoder.decode(bbuf, cbuf, false);
        input.setPosition(bbuf.position());
        out.setPosition(cbuf.position());
    }

    public void setCharset(String charsetName) {
        Charset charset = Charset.forName(charsetName);
        this.decoder = charset.newDecoder();
    }
}
