/*
 * Declares a decoder that is fed input byte ranges and then decompresses into caller-supplied
 * output arrays.
 */
package app.codec2;

import app.errors.ParseException2;

public interface StreamDecoder {
	void feedInput(byte[] data, int offset, int length, byte bitOffset, byte[] tailBytes, int tailEndIndex);

	int decompress(byte[] output) throws ParseException2;
}
