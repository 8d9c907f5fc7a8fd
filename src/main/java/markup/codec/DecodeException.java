/*
 * Unchecked exception thrown when stream decoding or style-sheet building fails.
 */
package markup.codec;

public class DecodeException extends RuntimeException
{
	public static final int	ERROR_DUPLICATE_ID		= 1;
	public static final int	ERROR_UNKNOWN_COMMAND	= 2;

	public DecodeException(int errorCode)
	{
	}
}
