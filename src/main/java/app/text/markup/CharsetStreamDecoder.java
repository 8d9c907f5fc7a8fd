/*
 * Adapts a java.nio CharsetDecoder to Decoder: decode wraps both spans' arrays as buffers starting
 * at their positions, decodes with endOfInput false so a trailing partial byte sequence stays
 * unread, and writes the advanced positions back into the spans.
 */
package app.text.markup;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class CharsetStreamDecoder implements Decoder
{
	CharsetDecoder	decoder;

	public CharsetStreamDecoder( String charset )
	{
		setCharset( charset );
	}

	@Override
	public void reset()
	{
		decoder.reset();
	}

	@Override
	public void decode( ByteSpan byteSpan, CharSpan charSpan )
	{
		ByteBuffer in = ByteBuffer.wrap( byteSpan.getData(), byteSpan.getOffset(), byteSpan.getLength() );
		( (Buffer)in ).position( byteSpan.getPosition() );
		CharBuffer out = CharBuffer.wrap( charSpan.getChars(), charSpan.getOffset(), charSpan.getLength() );
		( (Buffer)out ).position( charSpan.getPosition() );

		decoder.decode( in, out, false );

		byteSpan.setPosition( in.position() );
		charSpan.setPosition( out.position() );
	}

	public void setCharset( String name )
	{
		// Charset.forName throws for an unknown or illegal name, and each call replaces the
		// decoder with a fresh one.
		Charset charset = Charset.forName( name );
		decoder = charset.newDecoder();
	}
}
