package ca.syberia.io;

/**
 *  Interface describing behaviour required of notification objects
 *  interested in write events
 */

public interface StreamOutputListenerIF {
    /**
     *  The supplied bytes have been written
     *
     *  @param  b  The bytes just written
     */
    void bytesWrittenNotify(byte[] b);

}
