package app.records;

import app.uri.UriSyntaxException;

import java.io.IOException;

/**
 * A ByteSource whose blocks can be filled lazily, so readers ask whether a block exists before
 * reading it.
 */
public interface SeekableSource extends ByteSource {

   /**
    * Check if the source is filled.
    * @return True if filled false otherwise.
    */
   boolean isFilled();

   /**
    * Loads blocks starting at the given block index; afterwards the wanted block may still be
    * absent.
    */
   void fill(int startPos) throws UriSyntaxException, StreamException, IOException;

   /**
    * Check if we have specific block.
    * @param blockIdx The index of the block.
    * @return True if we have the block false otherwise.
    */
   boolean hasBlock(int blockIdx);

   /**
    * Check if the source is closed.
    * @return True if it's closed otherwise false.
    */
   boolean isClosed();

}
