/*
 * Turns a block-addressed SeekableSource into a stream of decoded bytes. read takes raw bytes from
 * the current block and offset, asks the source to fill itself when a block is missing, and feeds
 * the bytes to a StreamDecoder. The decoder calls onData back to copy decoded bytes into the
 * caller's buffer. The decoder also reports a tag number through getTag, which available learns by
 * reading ahead one byte and seeking back. Only data and tag callbacks are expected; start, end
 * and value events trip debug assertions.
 */
package app.records;

import app.uri.UriSyntaxException;
import markup.codec.StreamDecoder;
import markup.codec.TokenSink;
import util.debug.DebugLog;

import java.io.IOException;

public class SourceReader implements DictListener.EngineStream, TokenSink {

   private StreamDecoder decoder = new StreamDecoder();

   // Tag number reported by the decoder, -1 until known.
   int result = -1;

   private boolean finished;
   /**
    * The caller's buffer, its usable length and how far onData has filled it during the current
    * read call.
    */
   private byte[] outBuffer;
   private int outLength;
   private int outPos;
   /**
    * Read position in the source: the block index and the offset within that block, advanced as
    * raw bytes go to the decoder.
    */
   private int blockIndex;
   private int blockOffset;

   private SeekableSource source;

   public SourceReader(SeekableSource record, int initialBlockIndex, int initialBlockOffset) {
      source = record;
      decoder.setHandler(this);
      seek(initialBlockIndex, initialBlockOffset);
   }

   @Override
   public void onData(byte[] bytes, int offset, int count) {
      DebugLog.assertTrue(outBuffer != null);
      DebugLog.assertTrue(outPos + count <= outLength);

      // Data arriving before any tag was reported sets result to 0.
      if (result < 0)
         result = 0;

      System.arraycopy(bytes, offset, outBuffer, outPos, count);
      outPos += count;
   }

   @Override
   public void onEnd(int i) {
      // Unexpected in this case.
      DebugLog.assertTrue(false);
   }

   @Override
   public StreamDecoder.TagDef getTag(int number) {
      DebugLog.assertTrue(result < 0 || number == result);
      result = number;
      return null;
   }

   @Override
   public void close() throws IOException {
      source = null;
      decoder.setHandler(null);
      decoder = null;
   }

   /**
    * Loops until the output is full, the decoder refuses input, or a block is still missing after
    * filling. Reaching a block's end moves to the next block. When a missing block interrupts a
    * read that has already produced bytes, those bytes are returned after the fill. Once finished,
    * read returns 0 until seek clears the flag.
    */
   @Override
   public int read(byte[] outBuffer, int length) throws IOException, ParseAbort, StreamException, UriSyntaxException {
      if (finished)
         return 0;

      this.outBuffer = outBuffer;
      outLength = length;
      outPos = 0;

      final byte[] kBuffer = new byte[1024];

      while (true) {
         if (!source.hasBlock(blockIndex)) {
            if (!source.isFilled()) {
               source.fill(blockIndex);
            }
            // The block is still missing after filling.
            if (!source.hasBlock(blockIndex))
               throw new ParseAbort();

            if (outPos > 0)
               return outPos;
         }

         DebugLog.assertTrue(source.getPosition(blockIndex) >= blockOffset);
         if (source.getPosition(blockIndex) == blockOffset) {
            ++blockIndex;
            blockOffset = 0;
         } else {
            int n = source.readRange(blockIndex, blockOffset, kBuffer); // read some bytes
            if (n < 0)
               throw new UriSyntaxException();
            // Read no more than the space left in the output buffer.
            if (outLength - outPos < n)
               n = outLength - outPos;

            // The cap above limits raw input, so onData's space assertion holds only while decoded
            // bytes are no longer than the input. A false result from write ends the stream after
            // the loop.
            if (!decoder.write(kBuffer, n))
               break;

            blockOffset += n;
            if (outPos == outLength)
               return outPos;
         }
      }

      finished = true;
      return outPos;
   }

   @Override
   public void onStart(int i) {
      // Unexpected in this case.
      DebugLog.assertTrue(false);
   }

   // Read ahead once to learn the tag number, then restore the position.
   @Override
   public int available() throws IOException, StreamException, ParseAbort, UriSyntaxException {
      if (result < 0) {
         int oldBlockIndex = blockIndex;
         int oldBlockOffset = blockOffset;
         // A one-byte read is enough for the decoder to call getTag, which sets result.
         read(new byte[4], 1);
         seek(oldBlockIndex, oldBlockOffset);
      }
      return result;
   }

   @Override
   public void onValue(int id, byte[] data, int offset, int length) {
      DebugLog.assertTrue(false);
   }

   void seek(int blockIdx, int blockOff) {
      blockIndex = blockIdx;
      blockOffset = blockOff;
      finished = false;
      // The decoder restarts at the new position, and clearing finished lets read work again.
      decoder.reset();
   }

}
