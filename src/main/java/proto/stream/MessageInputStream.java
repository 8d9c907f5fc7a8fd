/*
 * Presents a protobuf message as an InputStream that serializes lazily. drainTo, or a read whose
 * window is large enough, writes the message straight to its destination; a smaller read or a
 * single-byte read first copies it into a byte array that later reads consume. The parser it
 * carries lets the marshaller in ProtoStreams recognise its own streams and take the message back
 * without parsing it.
 */
package proto.stream;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import io.grpc.Drainable;
import io.grpc.KnownLength;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class MessageInputStream extends InputStream implements Drainable, KnownLength {
   /**
    * Held until the first drain or read; after that, whatever remains is in bytes, or nothing is
    * left.
    */
   private MessageLite message;
   private final Parser<?> parser;
   private ByteArrayInputStream bytes;

   MessageInputStream(MessageLite message, Parser<?> parser) {
      this.message = message;
      this.parser = parser;
   }

   Parser<?> getParser() {
      return this.parser;
   }

   MessageLite getMessage() {
      if (this.message != null) {
         return this.message;
      } else {
         throw new IllegalStateException("message not available");
      }
   }

   @Override
   public int drainTo(OutputStream target) throws IOException {
      int written;
      // Writes everything still left, either the whole message or the rest of the buffered bytes,
      // and returns that count; a second call returns 0.
      if (this.message != null) {
         written = this.message.getSerializedSize();
         this.message.writeTo(target);
         this.message = null;
      } else if (this.bytes != null) {
         written = (int) ProtoStreams.copyStream(this.bytes, target);
         this.bytes = null;
      } else {
         written = 0;
      }

      return written;
   }

   @Override
   public int available() {
      // Before reading starts, this is the full serialized size, which ProtoStreams treats as the
      // exact number of bytes to read.
      if (this.message != null) {
         return this.message.getSerializedSize();
      } else {
         return this.bytes != null ? this.bytes.available() : 0;
      }
   }

   @Override
   public int read(byte[] buffer, int offset, int length) throws IOException {
      if (this.message != null) {
         int ret = this.message.getSerializedSize();
         if (ret == 0) {
            this.message = null;
            this.bytes = null;
            return -1;
         }

         // Encodes directly into the caller's buffer when it fits: a 40-byte message with length
         // 100 returns 40. checkNoSpaceLeft confirms that exactly ret bytes were written.
         if (length >= ret) {
            CodedOutputStream stream = CodedOutputStream.newInstance(buffer, offset, ret);
            this.message.writeTo(stream);
            stream.flush();
            stream.checkNoSpaceLeft();
            this.message = null;
            this.bytes = null;
            return ret;
         }

         // A window that is too small switches to a byte-array copy, which this and later reads
         // then return piecewise.
         this.bytes = new ByteArrayInputStream(this.message.toByteArray());
         this.message = null;
      }

      return this.bytes != null ? this.bytes.read(buffer, offset, length) : -1;
   }

   @Override
   public int read() {
      if (this.message != null) {
         this.bytes = new ByteArrayInputStream(this.message.toByteArray());
         this.message = null;
      }

      return this.bytes != null ? this.bytes.read() : -1;
   }
}
