/*
 * Inflates a raw deflate stream that does not start on a byte boundary. feedInput must be called
 * first: it resets the Inflater, patches the last byte of the initial slice with low bits taken
 * from the tail buffer, and hands that slice over. inflate then loops, and whenever the Inflater
 * stops short it calls refillInput. refillInput shifts the next tail bytes right by bitOffset in
 * place and supplies them as more input. The tail buffer, its position and bitOffset are state
 * shared between these calls, so one instance decodes one stream at a time.
 */
package app.codec2;

import app.errors.ParseException2;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Raw-deflate decoder whose input is the bytes of a stream shifted by bitOffset bits, with the
 * remaining stream held in a separate tail buffer.
 */
public class DefaultStreamDecoder implements StreamDecoder {
	@Override
	public void feedInput(byte[] compressedData, int startBitOffset,
			int lengthBitCount, byte bitOffset, byte[] tailBytes,
			int tailBytePosition) {
		this.bitOffset = bitOffset;
		// The tail array is kept by reference, and refillInput rewrites its bytes in place.
		buffer = tailBytes;
		// position marks the first tail byte not yet handed to the inflater.
		position = tailBytePosition;
		// The reset must come before setInput so state from a previous stream never mixes with the
		// new input.
		inflater.reset();
		// the low bits of the tail byte complete the last input byte
		byte tailBits = (byte) (tailBytes[tailBytePosition] & bitMask());
		// Those bits fill the high end of the last input byte; with bitOffset 3 they shift left by
		// 5, so a tail of 0x05 ORs 0xA0 into it. The caller's array is modified in place.
		compressedData[startBitOffset + lengthBitCount - 1]
			|= tailBits << 8 - bitOffset;
		// Inflater.setInput takes these two ints as an array offset and a byte count.
		inflater.setInput(compressedData, startBitOffset, lengthBitCount);
	}

	@Override
	public int decompress(byte[] uncompressedBuffer)
		throws ParseException2 {
		// Fills from offset 0 and may return fewer bytes than the buffer holds when the stream
		// finishes first.
		return inflate(uncompressedBuffer, 0, uncompressedBuffer.length);
	}

	/**
	 * True selects raw deflate, so the input carries no zlib header or checksum.
	 */
	protected Inflater inflater = new Inflater(true);
	private byte[] buffer;

	private byte bitOffset;
	private int position;

	public int inflate(byte[] uncompressedBuffer, int uncompressBufferOffset, int length)
		throws ParseException2 {
		try {
			int n = 0;
			// Inflates until the output range is full or the stream ends, feeding more tail bytes
			// each time the inflater stops short.
			for (;;) {
				int inflated = inflater.inflate(uncompressedBuffer,
							uncompressBufferOffset, length);
				n += inflated;
				uncompressBufferOffset += inflated;
				length -= inflated;
				if (length <= 0)
					break;
				if (inflater.finished())
					break;
				// Once the tail is used up while the inflater still needs input, no more data can
				// come, so the loop stops here instead of spinning on empty refills.
				if (position >= buffer.length && inflater.needsInput())
					throw new DataFormatException("unexpected end of deflate stream");
				refillInput();
			}
			return n;
		} catch (DataFormatException e) {
			// Corrupt compressed data is reported as a syntax error.
			throw new ParseException2(e);
		}
	}

	protected byte bitMask() {
		// With bitOffset 0 the mask is 0 and bytes pass through unshifted.
		return (byte) ((1 << bitOffset) - 1);
	}

	// Realigns the next (up to) 64 tail bytes by bitOffset bits and feeds them to the inflater.
	protected void refillInput() {
		byte bitMask = bitMask();
		int index = position;
		// Feeds at most 64 bytes per call; for example, position 100 in a 130-byte tail feeds 30
		// bytes.
		int totalLength = position + 64;
		if (totalLength > buffer.length)
			totalLength = buffer.length;
		while (index < totalLength) {
			// Each byte keeps its high bits moved down, and the low bits of the next byte fill the
			// top; the last byte of the buffer gets no fill.
			buffer[index] = (byte) ((buffer[index] & 0xff)
				>>> bitOffset);
			// The neighbour is read before it is shifted, because index rises, so its original low
			// bits are used. With bitOffset 3, bytes 0xB5 and 0x06 become (0xB5>>>3) | (6<<5) =
			// 0x16 | 0xC0 = 0xD6.
			if (index + 1 < buffer.length)
				buffer[index]
					|= (buffer[index + 1] & bitMask)
					<< 8 - bitOffset;
			index++;
		}
		// Once position reaches buffer.length the input is empty, so further calls add nothing.
		inflater.setInput(buffer, position,
		      totalLength - position);
		position = totalLength;
	}

}
