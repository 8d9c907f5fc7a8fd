/*
 * Mutable window over a char array that a Decoder fills: position starts at offset and advances as
 * chars are written, and allocate gives a fresh array at offset 0.
 */
package app.text.markup;

public class CharSpan
{
	int		offset	= 0;
	int		position	= 0;
	int		length		= 0;
	char[]	chars		= null;

	static CharSpan allocate( int length )
	{
		CharSpan charSpan = new CharSpan();
		charSpan.setChars( new char[length], 0, length );
		return charSpan;
	}

	public char[] getChars()
	{
		return chars;
	}

	public void setChars( char[] chars, int offset, int length )
	{
		this.chars = chars;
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
		// With offset 0, as allocate sets it, position equals the count of chars written, so this
		// returns just the decoded text.
		return new String( chars, offset, position );
	}
}
