package app.text.markup;

/**
 * Converts bytes to chars incrementally; a decoder may keep state between decode calls until
 * reset.
 */
public interface Decoder
{
	/**
	 * Resets the state of the decoder.
	 */
	void reset();

	/**
	 * Decodes a stream of bytes into a stream of chars.
	 * 
	 * @param byteSpan
	 *            Input stream
	 * @param charSpan
	 *            Output stream
	 */
	void decode( ByteSpan byteSpan, CharSpan charSpan );
}
