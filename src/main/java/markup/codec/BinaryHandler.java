/*
 * Builds named Style objects from the callbacks a StreamDecoder emits and stores them in a
 * StyleMap. A stylesheet start clears the map. Each style-definition start resets the working
 * Style and name, and onValue then fills properties and their flag bits. The definition's end
 * files the Style under its lower-cased name. getTag tells the decoder which codes are valueless
 * containers and which carry values to be collected as bytes.
 */
package markup.codec;

import util.debug.DebugLog;

/*
   Fills a StyleMap with the named styles of a binary style sheet.
*/
public class BinaryHandler implements TokenSink
{
	/**
	 * Destination map; it keeps references to the Style objects filed into it.
	 */
	StyleMap	styleMap;

	/**
	 * Name of the style being defined, set by tag 0x4d and cleared at each definition start; null
	 * at the definition's end means no name arrived.
	 */
	String		text;

	/**
	 * Working Style that onValue fills; it is replaced after each filing.
	 */
	Style		style;

	public BinaryHandler(StyleMap styleMap)
	{
		this.styleMap = styleMap;
		this.style = new Style();
	}
	
	@Override
	public void onData(byte[] text, int offset, int length)
	{
		// Bytes reach here for values that are not collected as strings, such as those of
		// unrecognized codes or a container sent as raw bytes; any of them aborts decoding.
		DebugLog.check(false);
		throw new DecodeException(DecodeException.ERROR_UNKNOWN_COMMAND);
	}

	@Override
	public void onEnd(int endTag)
	{
		switch (endTag)
		{
		case TOKEN_STYLESHEET:
			break;
		case TOKEN_DEFSTYLE:
			if (text == null)
				throw new DecodeException(DecodeException.ERROR_UNKNOWN_COMMAND);
			// Names are lower-cased, so "Title" and "TITLE" land on the same key.
			if (!styleMap.put( text.toLowerCase(), style ))
			{
				throw new DecodeException(DecodeException.ERROR_DUPLICATE_ID);
			}
			// A fresh object is needed because the map holds the filed one, and the next
			// definition start would otherwise reset it in place.
			style = new Style();
			break;
		default :
			DebugLog.check(false);
			break;
		}
	}

	/**
	 * Codes 64 to 95 sit at index code - 64. Every entry but the two containers is a string type,
	 * so its value bytes are collected and handed to onValue whole.
	 */
	static final StreamDecoder.TagDef[]	tagTable;

	static
	{
		tagTable = new StreamDecoder.TagDef[32];
		for (int i = 0; i < tagTable.length; i++)
			tagTable[i] = new StreamDecoder.TagDef(i + 64, StreamDecoder.TOKEN_VALUE_STRING);

		tagTable[BinaryHandler.TOKEN_STYLESHEET - 64] = new StreamDecoder.TagDef(BinaryHandler.TOKEN_STYLESHEET,
				StreamDecoder.TOKEN_VALUE_NONE);
		tagTable[BinaryHandler.TOKEN_DEFSTYLE - 64] = new StreamDecoder.TagDef(BinaryHandler.TOKEN_DEFSTYLE,
				StreamDecoder.TOKEN_VALUE_NONE);
	}

	@Override
	public StreamDecoder.TagDef getTag(int tagName)
	{			
		// Null marks the code as unrecognized: the decoder still opens a frame for its value but
		// pops it without onEnd or onValue.
		if (tagName < 64 || tagName > 95)
		{
			DebugLog.check(false);
			return null;
		}
		DebugLog.check(tagTable[tagName - 64].code == tagName);
		return tagTable[tagName - 64];
	}

	int readNumber(byte[] buffer, int pos, int length)
	{
		return readUnsigned(buffer, pos, length);
	}

	/**
	 * Reads length bytes big-endian as one number: bytes 0x01 0x2C give 300, and a zero length
	 * gives 0.
	 */
	int readUnsigned(byte[] buffer, int pos, int length)
	{
		DebugLog.check(length <= 4);
		int val = 0;
		while( length > 0)
		{
			// The & 0xff strips the sign Java gives bytes above 0x7f.
			val = (val << 8) | (buffer[pos++] & 0xff);
			length--;
		}
		return val;
	}
	
	@Override
	public void onValue(int type, byte[] buffer, int offset, int length)
	{
		// Each code sets one property plus its bit in style.flags, so inheritance can tell set
		// values from defaults.
		switch (type)
		{
		case 0x42:
			style.flags |= 0x1;
			style.fontColor = readUnsigned( buffer, offset, length );
			break;
		case 0x43:
			style.flags |= 0x4;
			DebugLog.check(1 == length);
			style.fontStyle = buffer[offset];
			break;
		case 0x44:
			style.flags |= 0x8;
			DebugLog.check(1 == length);
			style.borderStyle1 = buffer[offset];
			break;
		case 0x45:
			style.flags |= 0x8;
			DebugLog.check(1 == length);
			style.borderStyle2 = buffer[offset];
			break;
		case 0x46:
			style.flags |= 0x8;
			DebugLog.check(1 == length);
			style.borderStyle3 = buffer[offset];
			break;
		case 0x47:
			style.flags |= 0x8;
			DebugLog.check(1 == length);
			style.borderStyle4 = buffer[offset];
			break;
		case 0x48:
			style.flags |= Style.FLAG_FONT_GOVERN_HEADING;
			DebugLog.check(1 == length);
			style.headingLevel = buffer[offset];
			break;
		case 0x49:
			style.flags |= 0x20;
			DebugLog.check(1 == length);
			style.alignment = buffer[offset];
			break;
		case 0x4a:
			style.flags |= 0x100;
			style.paddingSize = readNumber( buffer, offset, length );
			break;
		case 0x4b:
			style.flags |= 0x200;
			style.fontSize = readNumber( buffer, offset, length );
			break;
		case 0x4c:
			style.flags |= 0x400;
			style.marginSize = readNumber( buffer, offset, length );
			break;
		case 0x4d:
		{
			// name of the style being defined
			try
			{
				text = new String( buffer, offset, length, "UTF-8" );
			} catch (Exception e)
			{
			}
		}
			break;
		case 0x4e:
			style.flags |= 0x4000;
			style.inset3 = readUnsigned( buffer, offset, length );
			break;
		case 0x4f:
			style.flags |= 0x4000;
			style.inset1 = readUnsigned( buffer, offset, length );
			break;
		case 0x50:
			style.flags |= 0x4000;
			style.inset2 = readUnsigned( buffer, offset, length );
			break;
		case 0x51:
			style.flags |= 0x4000;
			style.inset4 = readUnsigned( buffer, offset, length );
			break;
		case 0x52:
			style.flags |= 0x3040;
			// Example: a value of 0x03 leaves charFlags at 0x02 and sets bit 0 of attrFlags.
			style.charFlags = readUnsigned( buffer, offset, length );
			// bit 0 is kept in the attribute flags
			if ((style.charFlags & 1) != 0)
			{
				style.attrFlags |= 1;
				style.charFlags &= ~1;
			}
			break;
		case 0x53:
			style.flags |= 0x800;
			style.lineSpacing = readUnsigned( buffer, offset, length );
			break;
		case 0x54:
			style.flags |= 0x40;
			// Only the exact value 2 sets charFlags bit 0x2; any other value, 0 included, clears
			// it and leaves the other bits alone.
			if (readUnsigned( buffer, offset, length ) == 2)
				style.charFlags |= 2;
			else
				style.charFlags &= ~2;
			break;
		case 0x55:
			style.flags |= 0x1000;
			// Same rule as for 0x54, with 4 as the one value that sets bit 0x4.
			if (readUnsigned( buffer, offset, length ) == 4)
				style.charFlags |= 4;
			else
				style.charFlags &= ~4;
			break;
		case 0x56:
			style.flags |= 0x2000;
			// ORs into attrFlags, so repeated tags accumulate bits rather than replace them.
			style.attrFlags |= readUnsigned( buffer, offset, length );
			break;
		case 0x57:
			style.flags |= 0x2;
			style.spacing3 = readUnsigned( buffer, offset, length );
			break;
		case 0x58:
			style.flags |= 0x2;
			style.spacing1 = readUnsigned( buffer, offset, length );
			break;
		case 0x59:
			style.flags |= 0x2;
			style.spacing2 = readUnsigned( buffer, offset, length );
			break;
		case 0x5a:
			style.flags |= 0x2;
			style.spacing4 = readUnsigned( buffer, offset, length );
			break;
		case 0x5b:
			style.flags |= 0x8000;
			style.borderSize = readUnsigned( buffer, offset, length );
			break;
		case 0x5c:
			style.flags |= 0x80;
			style.highlightColor = readUnsigned( buffer, offset, length );
			break;
		case 0x5d:
			style.flags |= 0x10000;
			style.backgroundColor = readUnsigned( buffer, offset, length );
			break;
		case 0x5e:
			style.flags |= 0x40000;
			style.colSpan = readUnsigned( buffer, offset, length );
			break;
		case 0x5f:
			style.flags |= 0x80000;
			style.verticalAlign = readUnsigned( buffer, offset, length );
			break;
		default :
			DebugLog.check(false);
			break;
		}
	}

	@Override
	public void onStart(int token)
	{		
		// Only the two container codes are legal starts.
		switch (token)
		{
		case TOKEN_DEFSTYLE:
			// A definition starts from defaults with no flags set and no name.
			style.reset();
			text = null;
			break;
		case TOKEN_STYLESHEET:
			// A new stylesheet discards every style filed before it.
			styleMap.clear();
			break;
		default :
			DebugLog.check(false);
			throw new DecodeException(DecodeException.ERROR_UNKNOWN_COMMAND);
		}
	}
	
    // document structure
    static final int TOKEN_STYLESHEET           = 0x40;
    static final int TOKEN_DEFSTYLE             = 0x41;
}
