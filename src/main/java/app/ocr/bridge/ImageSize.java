/*
 * Immutable width and height pair with value semantics: equals compares both dimensions, hashCode
 * mixes them, and toString renders them as width, "x", height.
 */
package app.ocr.bridge;

/**
 * It holds the image size.
 */
public final class ImageSize
{
	private final int	width;
	private final int	height;

	public ImageSize( final int width, final int height )
	{
		super();
		this.width = width;
		this.height = height;
	}

	public final int getHeight()
	{
		return height;
	}

	public final int getWidth()
	{
		return width;
	}

	@Override
	public final boolean equals( final Object obj )
	{
		if ( obj == null )
		{
			return false;
		}
		if ( this == obj )
		{
			return true;
		}
		if ( obj instanceof ImageSize )
		{
			final ImageSize rhs = (ImageSize)obj;
			return width == rhs.width && height == rhs.height;
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// Width is rotated by 16 bits before the XOR, so swapped sizes hash apart: 3x5 gives
		// 196608 ^ 5 = 196613, while 5x3 gives 327680 ^ 3 = 327683.
		return ( width << ( 4 * 4 ) | width >>> ( 4 * 4 ) ) ^ height;
	}

	@Override
	public final String toString()
	{
		final StringBuilder builder = new StringBuilder( 11 + 1 + 11 );
		builder.append( width ).append( "x" ).append( height );
		return builder.toString();
	}
}
