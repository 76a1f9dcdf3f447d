package ca.syberia.io;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

/**
 * NmxDataInputIF adds a few methods to DataInput.
 */

public interface NmxDataInputIF
         extends DataInput, StreamInputNotifierIF {
    /**
     *  Reads a {@link URL} from this data input stream.
     *
     *@return                  the <code>URL</code>.
     *@exception  IOException  if an I/O error occurs.
     */
    public URL readURL() throws IOException;

    /**
     *  Reads a {@link URI} from this data input stream.
     *
     *@return                  the <code>URI</code>.
     *@exception  IOException  if an I/O error occurs.
     */
    public URI readURI() throws IOException;

    /**
     *  Creates a DataInput connected to the given input stream.
     *
     *@param  in  the input stream to read from.
     *@return      returns a new DataInput connected to the provided stream.
     */
    public NmxDataInputIF cloneStream(InputStream in);

    /**
     *  Allows the Reading stream to be marked for reseting.
     *  The marked stream is good for readLimit bytes.
     *
     *@param  readLimit  the number of bytes the mark stays valid for
     */
    public void mark(int readLimit);

    /**
     *  Resets the stream after <code>mark</code> has been called.
     *
     *@exception  IOException  if <code>mark</code> has not been called.
     */
    public void reset() throws IOException;

    /**
     *  Retuns true is mark is supported by this stream.
     *
     *@return    true if mark is supported by this stream.
     */
    public boolean markSupported();

    /**
     *  Reads up to <code>len</code> bytes from this data input stream into
     *  <code>b</code> at <code>off</code>.
     *
     *@return                 the number of bytes read
     *@exception  IOException if an I/O error occurs.
     */
    public int read(byte b[], int off, int len) throws IOException;
}
