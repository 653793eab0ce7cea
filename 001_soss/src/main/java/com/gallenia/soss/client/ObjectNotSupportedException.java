package com.gallenia.soss.client;

/**
 * This simple exception should be thrown after sending an object
 * to the server that does not implement the proper interface.
 *
 */
public class ObjectNotSupportedException extends Exception {

    /**
     * Both constructors leave the cause unset.
     */
    public ObjectNotSupportedException (String errMsg) {
        super(errMsg);
    }

    public ObjectNotSupportedException() {
        super();
    }


}
