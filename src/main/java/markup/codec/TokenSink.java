/*
 * Callbacks StreamDecoder drives: tag lookup, container start and end, collected values and raw
 * data.
 */
package markup.codec;

public interface TokenSink
{
	void onStart(int tagName);

	void onValue(int tagName, byte[] value, int valueOffset, int valueLength);

	void onEnd(int endTag);

	void onData(byte[] text, int textOffset, int textLength);

	StreamDecoder.TagDef getTag(int code);
}
