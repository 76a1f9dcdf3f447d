package ca.syberia.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Every call is synchronized on this stream, so only one write at a time is handed to the writer
 * thread.
 */
public class ThreadedOutputStream extends OutputStream {
    private final ThreadedOutputStreamImpl m_impl;


    public ThreadedOutputStream(OutputStream out) {
        m_impl = new ThreadedOutputStreamImpl(out);
    }

    /**
     * A negative timeout is ignored and the timeout stays 0, which means a write waits without
     * limit.
     */
    public ThreadedOutputStream(OutputStream out, int timeout) {
        m_impl = new ThreadedOutputStreamImpl(out);
        m_impl.setTimeout(timeout);
    }

    /**
     * Set the timeout value for write operations. If the write operations
     * takes longer than this the write will be interrupted and an InterruptedIOException
     * will be thrown. The stream will be closed by the interrupted operation.
     * @param millis number of milliseconds the write opertion will block
     */
    public synchronized void setTimeout(int millis) {
        m_impl.setTimeout(millis);
    }

    @Override
    public synchronized void write(int oneByte) throws IOException {
        // The impl only takes array ranges, so the single byte is wrapped in a new one-byte array.
        final byte[] b = new byte[1];
        b[0] = (byte) oneByte;
        m_impl.write(b, 0, 1);
    }

    @Override
    public synchronized void write(byte[] b) throws IOException {
        m_impl.write(b, 0, b.length);
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        m_impl.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        // flush runs on the caller's thread straight on the wrapped stream, so no timeout applies
        // to it.
        m_impl.flush();
    }

    @Override
    public synchronized void close() throws IOException {
        m_impl.close();
    }
}
