package net.dalravik;

/**
 * Holds a start and an end offset within a file.
 */
public class ByteRange
{
    // file start and end
    long start, end;

    public ByteRange(long a, long b)
    {
        start = a;
        end = b;
    }
}
