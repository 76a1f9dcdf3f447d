package ca.syberia.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

/**
 * NmxDataOutputIF adds a few methods to DataOutput.
 */

public interface NmxDataOutputIF
         extends DataOutput, StreamOutputNotifierIF {


    /**
     *  Writes out a <code>URI</code>.
     *
     *@param  uri             The URI.
     *@exception  IOException  if an I/O error occurs.
     */
    void writeURI(URI uri) throws IOException;


    /**
     *  Writes out a <code>URL</code>.
     *
     *@param  url             The <code>URL</code> to be written.
     *@exception  IOException  if an I/O error occurs.
     */
    void writeURL(URL url) throws IOException;


    /**
     *  Creates a DataOutput connected to the given output stream.
     *
     *@param  out  the output stream to write to.
     *@return      returns a new DataOutput connected to the provided stream.
     */
    NmxDataOutputIF cloneStream(OutputStream out);

    /**
     * Same contract as DataOutput: writes len bytes of b starting at off.
     */
    void write(byte[] b, int off, int len) throws IOException;
    
    /**
     * DataOutput declares no flush; this lets holders of the interface push out buffered bytes.
     */
    void flush() throws IOException;

}
