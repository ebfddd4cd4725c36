/*
 * Wraps a multipart entity's output so a ProgressListener hears the running byte count as the body
 * is written. writeTo hands the superclass a ProgressOutputStream around the target stream. Every
 * write through that stream adds to bytesWritten and reports the new total.
 */
package unnamed;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public final class ProgressMultipartEntity extends MultipartEntity {
   public final ProgressListener progressListener;

   public ProgressMultipartEntity(ProgressListener progressListener) {
      this.progressListener = progressListener;
   }

   @Override
   public void writeTo(OutputStream out) throws IOException {
      super.writeTo(new ProgressOutputStream(out, progressListener));
   }

   public static interface ProgressListener {
      public void onProgress(long bytesWritten);
   }

   // Reports the running total of bytes written after each write
   public static final class ProgressOutputStream extends FilterOutputStream {
      public final ProgressListener listener;
      /**
       * Starts from zero on each writeTo call, since each call makes a new stream.
       */
      public long bytesWritten;

      public ProgressOutputStream(OutputStream outStream, ProgressListener listener) {
         super(outStream);
         this.listener     = listener;
         this.bytesWritten = 0;
      }

      @Override
      public void write(byte[] buffer, int offset, int length) throws IOException {
         // The count grows only after the underlying write returns, so a failing write throws
         // before it is counted.
         out.write(buffer, offset, length);
         bytesWritten += length;
         if (listener != null) {
            listener.onProgress(bytesWritten);
         }
      }

      @Override
      public void write(int oneByte) throws IOException {
         out.write(oneByte);
         bytesWritten++;
         if (listener != null) {
            listener.onProgress(bytesWritten);
         }
      }
   }

}
