package ca.syberia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 *  Converts a RandomAccessIF into an InputStream. The marking is simply
 *  implemented by storing the file pointer.
 */


public class RandomAccess2InputStreamAdapter
         extends InputStream {

    private RandomAccessIF file;

    /**
     * -1 means no mark; reset() consumes the mark, so each reset needs a new mark() first.
     */
    private long markPosition = -1;

    public RandomAccess2InputStreamAdapter
            (RandomAccessIF f) {
        file = f;
    }


    public void close()
             throws IOException {
        file.close();
    }

    public synchronized void mark
            (int readlimit) {
        try {
            // readlimit is not used: the saved pointer can be restored however far reading went.
            // If getPointer fails, the earlier mark stays.
            markPosition = file.getPointer();
        } catch (IOException e) {
            // the earlier mark stays
        }
    }

    public boolean markSupported() {
        return true;
    }

    public int read()
             throws IOException {
        try {
            return file.readUnsignedByte();
        } catch (EOFException e) {
            return -1;
        }
    }

    /**
     *  Reads up to <code>len</code> bytes from the underlying file into
     *  <code>b</code> at <code>off</code>.
     *
     *@return                 the number of bytes read
     *@exception  IOException if the underlying read fails
     */
    public int read(byte b[], int off, int len)
             throws IOException {
        return file.read(b, off, len);
    }

    public synchronized void reset()
             throws IOException {
        if (markPosition < 0) {
            throw new IOException("Mark not called!");
        }
        file.seek(markPosition);
        markPosition = -1;
    }

    public long skip(long n)
             throws IOException {
        return file.skipBytes((int) n);
    }
}
