package app.codec2;

import java.io.IOException;
import app.errors.ParseException2;

// A "seekable source" can be positioned on a visual block
public interface SeekableSource extends ByteSource
{
    /**
     * Whether the source currently has data loaded, so that seek is not needed.
     */
    boolean isOpen();
    void seek(int visualBlockNumber) throws ParseException2,
        ResourceException, IOException;
    boolean hasBlock(int visualBlockNumber);
    boolean isEnd();
    
    /**
     * Starts reading the given visual block and calls back once it is done.
     */
    void readAsync(int visualBlockNumber, Runnable callback)
        throws ParseException2, ResourceException, IOException;
}
