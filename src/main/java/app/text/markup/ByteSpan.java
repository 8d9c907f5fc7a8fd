/*
 * Mutable window over a byte array that a Decoder reads: offset and length bound the window, and
 * position marks how far decoding has read; setData resets position to offset.
 */
package app.text.markup;

public class ByteSpan
{
	int		offset	= 0;
	int		position	= 0;
	int		length		= 0;
	byte[]	data		= null;

	public byte[] getData()
	{
		return data;
	}

	public void setData( byte[] data, int offset, int length )
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.position = offset;
	}

	public int getLength()
	{
		return length;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition( int position )
	{
		this.position = position;
	}

	@Override
	public String toString()
	{
		return new String( data, offset, position );
	}
}
