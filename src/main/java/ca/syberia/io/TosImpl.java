package ca.syberia.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * A class used to write a <code>byte</code> array to a specified
 * <code>OutputStream</code>.  It insures that the write operation completes
 * and does not block forever by throwing an <code>InterruptedIOException</code>
 * exception.
 */
class TosImpl implements Runnable {
      private OutputStream out;
      /**
       * A timeout of 0 makes wait(0) block until notified, so by default a write never times out.
       */
      private int timeout = 0;
      private volatile byte[] buffer = null;
      private volatile int offset = 0;
      private volatile int length = 0;
      private volatile IOException ioexception = null;
      private volatile boolean threadWaiting = false;
      private volatile Thread thread = null;

      TosImpl(OutputStream outputStream) {
         out = outputStream;
		 createOutputThread();
      }

      /**
       * A negative value is ignored and the previous timeout is kept.
       */
      void setTimeout(int millis) { if(millis >= 0) timeout = millis; }

      void flush() throws IOException { out.flush(); }

      synchronized void close() throws IOException { 
         stop(); 
         out.close(); 
      }

      /**
       * The constructor blocks until the worker has reached its wait, so the first write has a
       * waiting thread to hand its buffer to.
       */
      protected synchronized void createOutputThread() { 
           thread = new Thread(this);
           thread.setDaemon(true);
           thread.start();
           while(!threadWaiting) try { wait(); } catch(InterruptedException ie) {}
      }

      /**
       * Clearing the thread ends the worker loop after its next wake-up. Clearing the buffer makes
       * that wake-up write nothing.
       */
      protected synchronized void stop() {
           if(thread != null) {
               buffer = null;
               thread = null;
               notifyAll();
           }
      }

      synchronized void write(byte target[], int off, int len) throws IOException {
             if (thread == null) throw new IOException("stream is not open");

             // Wait for the thread to prepare for the next write block operation, and for the
             // write handed to it before to be cleared by its writer.
             while(!threadWaiting || buffer != null) try { wait(); } catch(InterruptedException ie) {}

             // Set the data for the write block operation and wait for complete.
             buffer    = target;
             offset    = off;
             length    = len;
             ioexception = null;
             notifyAll();
             // The worker sets threadWaiting back to true only after out.write returns. If it is
             // still false when this wait ends, the write did not finish within the timeout.
             try { wait(timeout); } catch(InterruptedException ie) {}
             buffer = null;
             notifyAll();

             // If thread isn't waiting for the next I/O then it timed out so stop
             // and throw an InterruptedIOException.
             if (!threadWaiting) {
                     // After this, the thread field is null, so every later write fails with
                     // "stream is not open".
                     close();
                     throw new InterruptedIOException("operation timed out");
             }
             if (ioexception != null) throw ioexception;
      }

      public void run()
      {
             while(thread != null) {
                    // Have thread wait for next I/O operation.
                    synchronized(this) {
                        threadWaiting = true;
                        notifyAll();
                        try {wait();} catch(InterruptedException ie) {}
                        threadWaiting = false;
                        ioexception = null;
                    }

                    // Perform the I/O operation if not stopped or restarted. The buffer is read once,
                    // since a timed-out writer may clear it at any time.
                   final byte[] target = buffer;
                   if (target != null) {
                      try { out.write(target, offset, length); }
                      catch (IOException ioe) { ioexception = ioe; }
                   }
           }

      }
}
