package com.gallenia.soss.client;

/**
 * Exceptions caused by inaccessible remote clients, such as network problems, generate asynchronous notifications.
 * When an exception occurs, ScaleOut StateServer pushes the exception to the registered subclass of
 * EventDeliveryExceptionHandler. The handler can then process the exception as needed.
 * To register the exception handler, see {@link CacheEvents#setExceptionHandler(EventDeliveryExceptionHandler)}.
 * You should prefer using asynchronous processing for possibly time-consuming operations.
 */
public abstract class EventDeliveryExceptionHandler {

    /**
     * Specifies the asynchronous behavior of the handler.
     * @param args the arguments for the handler.
     */
    public abstract void eventDeliveryException(EventDeliveryExceptionHandlerArgs args);
}
