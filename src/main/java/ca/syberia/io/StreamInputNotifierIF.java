package ca.syberia.io;

/**
 *  Interface describing behaviour required of notification objects
 *  subject to read events
 */

public interface StreamInputNotifierIF {
    /**
     *  Adds a bytesReadListener to the subject
     *
     *  @param  listener  The listener to add
     */
    void addInputListener(StreamInputListenerIF listener);


    /**
     *  Removes a bytesReadListener from the subject
     *
     *  @param  listener  The listener to remove
     */
    void removeInputListener(StreamInputListenerIF listener);


}
