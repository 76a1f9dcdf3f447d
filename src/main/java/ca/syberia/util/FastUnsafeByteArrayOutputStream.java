package ca.syberia.util;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growing byte-array OutputStream without synchronization, for use by one thread at a time.
 */
public class FastUnsafeByteArrayOutputStream extends OutputStream {

    private byte[] m_buffer;
    private int m_count = 0;

    public FastUnsafeByteArrayOutputStream(int initialSize) {
        m_buffer = new byte[initialSize];
    }

    public void write(int b) {
        ensureCapacity(m_count + 1);
        m_buffer[m_count++] = (byte) b;
    }

    public void write(byte[] b, int off, int len) {
        // Growth happens before the copy, so the array always has room for len more bytes.
        ensureCapacity(m_count + len);
        System.arraycopy(b, off, m_buffer, m_count, len);
        m_count += len;
    }

    /**
     * @return a copy of the bytes written
     */
    public byte[] toByteArray() {
        // Trimmed to the count; bytes past m_count are unused capacity.
        return Arrays.copyOf(m_buffer, m_count);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > m_buffer.length) {
            // Grows to at least double, so many small writes copy rarely. The max keeps an initial
            // size of 0 growing, since 0 doubled is 0.
            m_buffer = Arrays.copyOf(m_buffer, Math.max(capacity, m_buffer.length * 2));
        }
    }
}
