package app.records;

import app.uri.UriSyntaxException;

import java.io.IOException;

/**
 * Data split into indexed blocks, each read by block index and an offset inside it.
 */
public interface ByteSource {

   /**
    * Close source
    * @throws IOException
    */
   void close() throws IOException;

   /***
    * Get the end position of the data held for the block with index {@code blockIdx}
    * @param blockIdx The index of the block for which to return the position.
    * @return The end position of the data held for the block.
    */
   int getPosition(int blockIdx) throws UriSyntaxException, IOException;

   /**
    * Read from certain block to the output buffer.
    *
    * @param blockIdx The index of the source block where we need to read from.
    * @param readPos The offset in the block to read from.
    * @param output  The output buffer.
    * @return Bytes read or a negative value for error.
    * @throws IOException
    */
   int readRange(int blockIdx, int readPos, byte[] output) throws UriSyntaxException, IOException;
}
