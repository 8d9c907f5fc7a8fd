package app.codec2;

import java.io.IOException;
import app.errors.ParseException2;

// Reading from a "byte crate" needs the visual block to be addressed
public interface ByteSource        
{
    int getBlockSize(int visualBlockNumber)
        throws ParseException2, IOException;
    
    /**
     * Copies bytes of the block from offsetInBlock into out. Returns the number copied; a negative
     * result means failure.
     */
    int readBlock(int visualBlockNumber, int offsetInBlock, byte []out)
        throws ParseException2, IOException;
    
    void close() throws IOException;
}
