package ca.syberia.io;

/**
 *  Interface describing behaviour required of notification objects
 *  interested in read events
 */

public interface StreamInputListenerIF {
    /**
     *  The supplied bytes have been read
     *
     *  @param  b  The bytes just read
     */
    void bytesReadNotify(byte[] b);

}
