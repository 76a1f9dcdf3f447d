package ca.syberia.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * RandomAccessIF is an interface for a random access file.
 */

public interface RandomAccessIF
         extends DataInput, DataOutput {

    void close()
             throws IOException;

    /**
     * SimpleRandomAccess makes flush and sync no-ops.
     */
    void flush()
             throws IOException;

    void sync()
             throws IOException;

    /**
     * Segment returns its pointer and size relative to its own start, not the whole file.
     */
    long getPointer()
             throws IOException;


    long getSize()
             throws IOException;

    void seek(long position)
             throws IOException;

    void setLength(long newLength)
             throws IOException;

    /**
     *  Reads up to <code>len</code> bytes into <code>b</code> at
     *  <code>off</code> and returns the number of bytes read.
     */
    int read(byte b[], int off, int len)
             throws IOException;
}
