/*
 * Decodes a tag-length-value byte stream fed in chunks of any size through write. readHeader
 * assembles each header, and dispatch pushes a Frame2 holding the offset where the value ends.
 * readText passes value bytes on. unwindStack pops every frame ending at the current offset,
 * raising onEnd for containers and onValue with the collected bytes for string tags. When the
 * outermost frame closes, the state turns to end and write resets and returns false.
 */
package markup.codec;

import java.util.Vector;
import util.debug.DebugLog;

public class StreamDecoder
{
	int			state;
	/**
	 * Header bytes collected so far; a header longer than 8 bytes is rejected.
	 */
	byte[]		header		= new byte[8];
	/**
	 * Value bytes of the open string tag, counted by outPos.
	 */
	byte[]		textBuf		= new byte[128];
	Vector		stack		= new Vector();
	int			outPos;
	int			bufLen;
	/**
	 * Bytes consumed since reset; frame end positions are measured against it.
	 */
	int			offset;
	TokenSink	handler;

	public static class TagDef
	{
		int	code;
		int	valueType;

		public TagDef(int code, int valueType)
		{
			this.code = code;
			this.valueType = valueType;
		}
	}

	static class Frame2
	{
		TagDef	node;
		int		endPos;
	}

	public StreamDecoder()
	{
	}

	public void setHandler(TokenSink handler)
	{
		reset();
		this.handler = handler;
	}

	/**
	 * Frames ending exactly at offset close innermost first, so a value that also ends its
	 * enclosing containers closes them all in one pass.
	 */
	void unwindStack()
	{
		while (stack.size() > 0
				&& ((Frame2) stack.lastElement()).endPos == offset)
		{
			TagDef node = ((Frame2) stack.lastElement()).node;
			// unrecognized tags have a null node; their frames are only popped
			if (node != null)
			{
				if (node.valueType == TOKEN_VALUE_NONE)
					handler.onEnd(node.code);
				else if (node.valueType == TOKEN_VALUE_STRING)
				{
					// A zero byte follows the value; readText grows the buffer to leave room for
					// it.
					textBuf[outPos] = 0;
					handler.onValue(node.code, textBuf, 0, outPos);
					outPos = 0;
				}
			}
			stack.removeElementAt(stack.size() - 1);
		}
		// An empty stack means the outermost element is done.
		if (stack.size() == 0)
			state = STATE_EOF;
	}

	private static final byte[]	emptyBuffer	= new byte[0];

	void dispatch(int tagClass, int code, int valueLength)
	{
		TagDef node = lookupTag(tagClass, code);
		// A zero-length value opens no frame: containers get onStart and onEnd together, and
		// string tags get an empty value.
		if (valueLength == 0 && handler != null && node != null)
		{
			// take care of the valueless tags right away
			if (node.valueType == TOKEN_VALUE_NONE)
			{
				handler.onStart(node.code);
				handler.onEnd(node.code);
			}
			else if (node.valueType == TOKEN_VALUE_STRING)
				handler.onValue(node.code, emptyBuffer, 0, 0);
			unwindStack();
			return;
		}
		else if (valueLength == 0)
		{
			unwindStack();
			return;
		}
		// take care of anything with a value
		// including those we don't recognize
		Frame2 frame = new Frame2();
		frame.node = node;
		// offset already includes the header, so endPos is the position just past the value.
		frame.endPos = offset + valueLength;
		stack.addElement(frame);
		if (node != null && node.valueType == TOKEN_VALUE_NONE)
		{
			handler.onStart(node.code);
		}
	}

	static final int	STATE_HEADER	= 0;
	static final int	STATE_TEXT		= 1;
	static final int	STATE_EOF		= 2;

	static final int	TOKEN_VALUE_NONE	= 0;
	static final int	TOKEN_VALUE_STRING	= 1;

	public boolean writeAll(byte[] buffer)
	{
		return write(buffer, buffer.length);
	}

	/**
	 * Returns true while more input is expected and false once the outermost element has ended;
	 * bytes after that end are not read, and the decoder is reset for a new stream.
	 */
	public boolean write(byte[] buffer, int length)
	{
		int inPos = 0;
		while (inPos < length)
		{
			switch (state)
			{
				case STATE_HEADER:
					inPos += readHeader(buffer, length, inPos);
				break;
				case STATE_TEXT:
					inPos += readText(buffer, length, inPos);
				break;
				case STATE_EOF:
					reset();
					return false;
				default:
					DebugLog.check(false);
			}
		}
		if (STATE_EOF == state)
		{
			reset();
			return false;
		}
		return true;
	}

	int readText(byte[] buffer, int bufLength, int pos)
	{
		int numChars;
		DebugLog.check(stack.size() > 0);
		numChars = bufLength - pos;
		Frame2 top = ((Frame2) stack.lastElement());
		// Bytes past the top frame's end belong to the next header, so the copy stops there.
		if (offset + numChars >= top.endPos)
		{
			numChars = top.endPos - offset;
			state = STATE_HEADER;
		}

		offset += numChars;

		if (handler != null)
		{
			if (top.node != null && top.node.valueType == TOKEN_VALUE_STRING)
			{
				// Grows when the value plus a terminator byte would not fit: with 128 bytes,
				// outPos 120 and 8 more bytes, the buffer becomes 129 long.
				if (textBuf.length <= outPos + numChars)
				{
					byte[] newBuf = new byte[outPos + numChars + 1];
					System.arraycopy(textBuf, 0, newBuf, 0, outPos);
					textBuf = newBuf;
				}
				System.arraycopy(buffer, pos, textBuf, outPos, numChars);
				outPos += numChars;
			}
			else
				handler.onData(buffer, pos, numChars);
		}

		if (state == STATE_HEADER)
			unwindStack();
		return numChars;
	}

	// header: class bits in 0xe0 of the first byte, the tag code in its low
	// 5 bits (or in following 7-bit groups when those are all set),
	// then the value length in 7-bit groups
	int readHeader(byte[] buffer, int bufLength, int pos)
	{
		// Header bytes persist across calls, and the header is parsed again from its first byte
		// each time a byte arrives, so a header split between two write calls still completes.
		// Example: in 0x7F 0x40 0x05 all five low bits are set, so code 64 comes from the next
		// byte and the length is 5. The class bits 0x60 include 0x20, so parsing stays in the
		// header state and the five value bytes are read as nested headers.
		int inPos = pos;
		while (inPos < bufLength)
		{
			if (bufLen >= header.length)
			{
				reset();
				throw new DecodeException(DecodeException.ERROR_UNKNOWN_COMMAND);
			}
			header[bufLen++] = buffer[inPos++];
			// At least one byte after the first is needed, for the length.
			if (bufLen < 2)
				continue;
			int code = 0;
			int length = 0;
			int loc2;
			if (31 == (header[0] & 0x1f))
			{
				loc2 = 1;
				while (loc2 < bufLen)
				{
					code = (code << 7) | (header[loc2] & 0x7f);
					if (0 == (header[loc2] & 0x80))
					{
						loc2++;
						break;
					}
					loc2++;
				}
			}
			else
			{
				code = header[0] & 0x1f;
				loc2 = 1;
			}
			while (loc2 < bufLen)
			{
				length = (length << 7) | (header[loc2] & 0x7f);
				if (0 == (header[loc2] & 0x80))
				{
					// Length groups that overflow int to a negative value are rejected.
					if (length < 0)
					{
						reset();
						throw new DecodeException(DecodeException.ERROR_UNKNOWN_COMMAND);
					}
					offset += bufLen;
					dispatch((header[0] & 0xe0), code, length);
					bufLen = 0;
					// With bit 0x20 clear the value is raw bytes, read in the text state; with it
					// set, the value is nested elements and parsing stays in the header state.
					if (length != 0 && ((header[0] & 0x20) == 0))
						state = STATE_TEXT;
					return inPos - pos;
				}
				loc2++;
			}
		}
		return inPos - pos;
	}

	public void reset()
	{
		if (stack != null)
			stack.removeAllElements();
		state = STATE_HEADER;
		outPos = bufLen = offset = 0;
	}

	// check whether we recognize this tag
	TagDef lookupTag(int tagClass, int tagName)
	{
		// Only class bits with 0x40 set and 0x80 clear are looked up; all others count as
		// unrecognized.
		if (64 != (tagClass & 0xc0))
			return null;
		return handler.getTag(tagName);
	}
}
