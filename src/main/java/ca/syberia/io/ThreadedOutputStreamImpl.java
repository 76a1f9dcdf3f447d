/*
 * Runs writes to the wrapped stream on one daemon thread so that a caller can give up after a
 * timeout. The caller and the thread hand off through this object's monitor: write publishes
 * buffer, offset and length, wakes the thread and waits. The thread writes outside the lock, then
 * sets m_threadWaiting and wakes the caller. If the caller wakes while m_threadWaiting is still
 * false, the write counts as timed out and the stream is closed. stop clears m_thread, which ends
 * the thread's loop.
 */
package ca.syberia.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class ThreadedOutputStreamImpl implements Runnable {
    private final OutputStream m_out;
    /**
     * Zero makes wait(m_timeout) wait without limit, so by default writes never time out;
     * setTimeout ignores negative values.
     */
    private int m_timeout = 0;
    private volatile byte[] m_buffer = null;
    private volatile int m_offset = 0;
    private volatile int m_length = 0;
    private volatile IOException m_ioexception = null;
    private volatile boolean m_threadWaiting = false;
    private volatile Thread m_thread = null;


    ThreadedOutputStreamImpl(OutputStream out) {
        m_out = out;
        // The constructor blocks until the thread first reaches its wait, so the first write finds
        // it ready.
        createOutputThread();
    }


    void setTimeout(int millis) {
        if (millis >= 0) {
            m_timeout = millis;
        }
    }

    void flush() throws IOException {
        m_out.flush();
    }

    synchronized void close() throws IOException {
        stop();
        m_out.close();
    }

    protected synchronized void createOutputThread() {
        m_thread = new Thread(this);
        m_thread.setDaemon(true);
        m_thread.start();
        waitForThread();
    }

    private void waitForThread() {
        while (!m_threadWaiting) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
    }

    protected synchronized void stop() {
        if (m_thread != null) {
            m_buffer = null;
            m_thread = null;
            notifyAll();
        }
    }

    synchronized void write(byte[] b, int off, int len)
            throws IOException {
        if (m_thread == null) {
            throw new IOException("stream is not open");
        }
        waitForThread();

        m_buffer = b;
        m_offset = off;
        m_length = len;
        m_ioexception = null;

        notifyAll();

        try {
            // wait releases the monitor, which lets the thread take it and see the new buffer.
            wait(m_timeout);
        } catch (InterruptedException ie) {
        }

        // clear the buffer (in case we timed out and the thread finishes later)
        m_buffer = null;

        if (m_threadWaiting == false) {
            // we timed out
            close();
            throw new InterruptedIOException("operation timed out");
        }

        if (m_ioexception != null) {
            throw m_ioexception;
        }
    }

    public void run() {
        while (m_thread != null) {
            synchronized (this) {
                m_threadWaiting = true;
                notifyAll();

                try {
                    wait();
                } catch (InterruptedException ie) {
                }

                m_threadWaiting = false;
                m_ioexception = null;
            }

            // The buffer is read once, since a timed-out caller or close may clear it at any time.
            final byte[] buffer = m_buffer;
            // A null buffer means a stop or timeout wake-up, so nothing is written and the loop
            // re-checks m_thread.
            if (buffer != null) {
                try {
                    m_out.write(buffer, m_offset, m_length);
                } catch (IOException ioe) {
                    m_ioexception = ioe;
                }
            }
        }
    }
}
