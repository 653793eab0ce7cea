package com.gallenia.soss.client.da;

/**
 * E ties the argument and the result to one type, so an implementer returns the same exception
 * family it receives.
 */
public interface ReWrappableException<E extends Exception> {
    //Constructs a new exception of the same type, where the original is the cause
    public E reWrap(E originalEx);
}
