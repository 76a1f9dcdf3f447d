package ca.syberia.io;

/**
 *  Interface describing behaviour required of notification objects
 *  subject to write events
 */

public interface StreamOutputNotifierIF {
    /**
     *  Adds a bytesWrittenListener to the subject
     *
     *  @param  listener  The listener to add
     */
    void addOutputListener(StreamOutputListenerIF listener);


    /**
     *  Removes a bytesWrittenListener from the subject
     *
     *  @param  listener  The listener to remove
     */
    void removeOutputListener(StreamOutputListenerIF listener);


}
