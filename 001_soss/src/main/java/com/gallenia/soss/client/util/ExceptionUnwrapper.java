package com.gallenia.soss.client.util;

import com.gallenia.soss.client.da.ReWrappableException;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

/**
 * This is a helper class used internally for unwrapping "wrapped" exceptions.
 * For instance, invoking a method on an object that's stored in the data grid using a reflection-based invoke
 * may throw an InvocationTargetException, but the object that we actually care about is the cause of the InvocationTargetException.
 * This class contains the code used for that behavior
 */
public class ExceptionUnwrapper<E extends Exception> {
    /**
     * Instances bind the expected type and the wrapper, so callers pass only the exception.
     */
    Class<E> expectedExceptionType;
    ExceptionWrapper<E> exceptionWrapper;

    public ExceptionUnwrapper(Class<E> expectedExceptionType, ExceptionWrapper<E> exceptionWrapper) {
        this.expectedExceptionType = expectedExceptionType;
        this.exceptionWrapper = exceptionWrapper;
    }

    public E unwrapException(Exception e) {
        return unwrapException(e, expectedExceptionType, exceptionWrapper);
    }

    /**
     * Errors and unchecked exceptions are thrown. Any other cause is returned as E, either
     * directly or through the wrapper.
     */
    public static <E extends Exception> E unwrapException(Exception e,
                                                          Class<E> expectedExceptionType,
                                                          ExceptionWrapper<E> wrapper) {

        //Get the cause-- normally this is the "innermost" Throwable, except in rare cases where it's null
        Throwable cause = e.getCause();

        //Skip past ExecutionException (added by Future) and InvocationTargetException (added by reflection)
        while(cause != null && ((cause instanceof ExecutionException)
                || (cause instanceof InvocationTargetException))) {
            // Loops so that nested wrappers, such as an ExecutionException around an
            // InvocationTargetException, are all skipped.
            cause = cause.getCause();
        }

        //This should happen only if the exception has no cause that isn't one of the wrapper types above
        if(cause == null) {
            cause = e;
        }

        //If it's an error, just rethrow it
        if(cause instanceof Error) {
            throw ((Error)cause);
        }

        //Handle the case where our specialized framework exceptions are wrapped up in other exceptions
        if(cause instanceof ReWrappableException) {
            // reWrap may return a different exception, which is classified by the checks below.
            cause = ((ReWrappableException)cause).reWrap((Exception)cause);
        }

        //Now, we want to return or throw the proper exception in every case-- so let's check for RuntimeExceptions.
        //since they are unchecked, no method can return them-- they just have to be thrown
        if(cause instanceof RuntimeException) {
            // Checked first, so a RuntimeException is thrown even when it also matches the
            // expected type.
            throw (RuntimeException) cause;
        } else if(expectedExceptionType.isAssignableFrom(cause.getClass())) {
            //If it's the expected exception type (or a subclass of it), then just return it
            return (E) cause;
        } else {
            //Otherwise we wrap it using the supplied wrapper
            return wrapper.wrap((Exception)cause);
        }
    }

}
