/*
 * Writes one output stream as a run of volume segments. The constructor writes the first header,
 * and each write counts payload bytes. Once a segment reaches the volume size, the next write
 * first emits another header, then continues. Every header carries start offset 0, the last-file
 * flag set, and the same chain id.
 */
package ca.syberia.io;

import java.io.IOException;
import java.io.OutputStream;

public class VolumeFileOutputStream extends OutputStream {

    private final OutputStream m_out;
    /**
     * Creation time in milliseconds, shared by every header this stream writes.
     */
    private final long m_chainId;
    private final long m_volumeSize;
    /**
     * Payload bytes in the current segment, excluding its header.
     */
    private long m_count = 0;
    private int m_headerBytes = 0;
    private int m_numFiles = 0;
    
    public VolumeFileOutputStream(OutputStream out, long volumeSize) throws IOException {
        m_out = out;
        m_chainId = System.currentTimeMillis();
        m_volumeSize = volumeSize;
        
        startNextFile();
    }
    
    public void nextFile() throws IOException {
        
    }
    
    private void startNextFile() throws IOException {
        m_numFiles++;
        m_headerBytes += VolumeHeader.writeHeader(m_out, m_volumeSize, true, m_chainId);
        m_count = 0;
        nextFile();
    }

    public void write(int b) throws IOException {
        if (m_count == m_volumeSize) {
            startNextFile();
        }
        m_out.write(b);
        m_count++;
    }

    public void write(byte[] b, int off, int len) throws IOException {

        if (m_count == m_volumeSize) {
            startNextFile();
        }
        
        // Example: with volume size 100, count 90 and len 25, ten bytes finish this segment, then
        // the recursive call writes a header and the remaining 15.
        if (m_count + len < m_volumeSize) {
            m_out.write(b, off, len);
            m_count += len;
        }
        else { // split write across files
            // Fits in an int because it is at most len.
            int firstWrite = (int)(m_volumeSize - m_count);
            m_out.write(b, off, firstWrite);
            m_count += firstWrite;
            
            // The rest passes through this write again, so no file holds more than the volume size.
            write(b, off + firstWrite, len - firstWrite);
        }
    }

    public void close() throws IOException {    
        m_out.close();
    }

    public void flush() throws IOException {
        m_out.flush();
    }

    public int getNumFiles() {
        return m_numFiles;
    }
}
