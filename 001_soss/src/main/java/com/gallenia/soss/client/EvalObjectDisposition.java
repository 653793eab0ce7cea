package com.gallenia.soss.client;

/**
 * Identifies the object disposition when an invokable completes in a ScaleOut StateServer server process 
 * started by the {@link CacheBase#invoke(CachedObjectId,Invokable, Serializable)},
 * {@link CacheBase#invoke(Collection, Invokable, Serializable)}, or {@link CacheBase#invokeProtected(CachedObjectId, Invokable, Serializable)} method.
 * <p>
 * The values in this enumeration specify whether the object instance was modified by the invocable, and if so,
 * whether ScaleOut StateServer should write the modified object to the store (the native cache).
 * </p>
 */
public enum EvalObjectDisposition {

    /**
     * The execution of an invokable has no effect on the object's state, regardless of whether
     * the object was modified by the invokable.
     */
    NoAction,
    /**
     * The execution of an invokable updates the object's state. The updated object instance
     * must be available for use by ScaleOut StateServer.
     */
    Update,
    /**
     * The execution of an invokable requests that ScaleOut StateServer delete an object instance.
     */
    Delete
}
