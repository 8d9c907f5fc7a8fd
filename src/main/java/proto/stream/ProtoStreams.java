/*
 * Builds gRPC marshallers for protobuf lite messages. Outgoing messages become
 * MessageInputStreams. An incoming stream is taken back unparsed when it is such a stream from the
 * same parser; otherwise it is read whole into a per-thread buffer when its length is known and
 * small, or else parsed straight from the stream, always with the shared extension registry.
 */
package proto.stream;

import com.google.common.base.Preconditions;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import io.grpc.KnownLength;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class ProtoStreams {
   /**
    * Shared by every marshaller; it is volatile, so a registry assigned on another thread is seen
    * by the next parse.
    */
   static volatile ExtensionRegistryLite extensionRegistry = ExtensionRegistryLite.getEmptyRegistry();

   /**
    * Copies in 8 KiB chunks until read returns -1 and returns the total byte count; neither stream
    * is closed.
    */
   static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
      Preconditions.checkNotNull(inputStream, "inputStream cannot be null!");
      Preconditions.checkNotNull(outputStream, "outputStream cannot be null!");
      byte[] buffer = new byte[8192];
      long total = 0L;

      while (true) {
         int n = inputStream.read(buffer);
         if (n == -1) {
            return total;
         }

         outputStream.write(buffer, 0, n);
         total += n;
      }
   }

   public static <T extends MessageLite> MethodDescriptor.Marshaller<T> parserFor(T defaultInstance) {
      return new ProtoStreams.LiteMessageMarshaller(defaultInstance);
   }

   private static final class LiteMessageMarshaller<T extends MessageLite> implements MethodDescriptor.Marshaller {
      // Per-thread reusable read buffer, weakly held so it can be reclaimed
      private static final ThreadLocal<Reference<byte[]>> BYTE_CACHE = new ThreadLocal();
      private final T defaultInstance;
      private final Parser<T> parser;

      LiteMessageMarshaller(T defaultInstance) {
         this.defaultInstance = defaultInstance;
         this.parser = (Parser<T>) defaultInstance.getParserForType();
      }

      @Override
      public InputStream stream(Object value) {
         return this.newInputStream((T) value);
      }

      @Override
      public T parse(InputStream stream) {
         // A stream from this same parser that still holds its message skips serialization. If the
         // message was already consumed, getMessage throws and parsing falls through to the bytes.
         if (stream instanceof MessageInputStream && ((MessageInputStream) stream).getParser() == this.parser) {
            try {
               return (T) ((MessageInputStream) stream).getMessage();
            } catch (IllegalStateException ignored) {
            }
         }

         CodedInputStream cis = null;

         try {
            if (stream instanceof KnownLength) {
               int size = stream.available();
               // Only sizes from 1 byte to 4 MiB (4194304) use the buffer; larger sizes fall
               // through to the streaming path below.
               if (size > 0 && size <= 4194304) {
                  Reference<byte[]> ref = BYTE_CACHE.get();
                  byte[] buf;
                  // Reuses the cached buffer when it is still alive and large enough. After a
                  // 1000-byte message, a 600-byte one reuses it, and only its first 600 bytes are
                  // decoded.
                  if (ref == null || (buf = ref.get()) == null || buf.length < size) {
                     buf = new byte[size];
                     BYTE_CACHE.set(new WeakReference(buf));
                  }

                  int remaining;
                  int accum;
                  for(accum = remaining = size; accum > 0; remaining = accum) {
                     int offset = size - remaining;
                     int read = stream.read(buf, offset, accum);
                     if (read == -1) {
                        break;
                     }

                     accum -= read;
                  }

                  // A stream that ends before its advertised size is an error, not a truncated
                  // parse.
                  if (remaining != 0) {
                     String msg = "size inaccurate: " + size + " != " + (size - remaining);
                     throw new RuntimeException(msg);
                  }

                  cis = CodedInputStream.newInstance(buf, 0, size);
               } else if (size == 0) {
                  return this.defaultInstance;
               }
            }
         } catch (IOException e) {
            throw new RuntimeException(e);
         }

         if (cis == null) {
            cis = CodedInputStream.newInstance(stream);
         }

         // Sets the total-size limit to the largest int, so message size alone does not stop
         // parsing.
         cis.setSizeLimit(Integer.MAX_VALUE);

         try {
            return this.parseFrom(cis);
         } catch (InvalidProtocolBufferException e) {
            throw Status.INTERNAL.withDescription("Invalid protobuf byte sequence").withCause(e).asRuntimeException();
         }
      }

      private T parseFrom(CodedInputStream stream) throws InvalidProtocolBufferException {
         MessageLite message = this.parser.parseFrom(stream, ProtoStreams.extensionRegistry);

         try {
            // Parsing must have stopped at the end of input. A nonzero last tag means an end-group
            // tag ended it early, and the partial message is attached to the exception.
            stream.checkLastTagWas(0);
            return (T) message;
         } catch (InvalidProtocolBufferException e) {
            e.setUnfinishedMessage(message);
            throw e;
         }
      }

      public InputStream newInputStream(T message) {
         return new MessageInputStream(message, this.parser);
      }
   }
}
