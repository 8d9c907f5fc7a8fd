/*
 * Encodes bytes as lowercase hex, two characters per byte, high nibble first.
 */
package ixbeto;

public class HexEncoder
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] data)
    {
        StringBuilder r = new StringBuilder(data.length * 2);

        for (byte b : data)
        {
            // Masking removes sign extension: byte -1 shifts to a large int, and & 0xF yields 15,
            // giving "ff".
            r.append(HEX_DIGITS[(b >>> 4) & 0xF]);
            r.append(HEX_DIGITS[b & 0xF]);
        }
        return r.toString();
    }
}
