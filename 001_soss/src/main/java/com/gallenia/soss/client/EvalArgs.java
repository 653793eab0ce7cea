package com.gallenia.soss.client;

/**
 * This is a read-only collection of arguments that specify *how* a client-specified
 * invokable can be executed at a ScaleOut StateServer server. Upon completion,
 * invokables return (via {@link EvalArgs#setDisposition(EvalObjectDisposition)}
 * method) instructions for ScaleOut StateServer on how to manage the object(s)
 * in the cluster. 
 * <p>
 * The client calls invokables in the context of a cached object.
 * You cannot use invokables to provide method invocation in the context of a parameter passed to an invokable.
 * </p>  
 * <p>
 * ScaleOut StateServer implements the class that provides an implementation
 * for this interface and passes it as an argument to
 * {@link Invokable#eval(Object,Serializable,EvalArgs) eval()} and
 * {@link FunctionEntryProcessor#eval(FunctionEntry,EvalArgs)}.
 * Invokable developers have the responsibility to specify an object disposition (see
 * {@link EvalObjectDisposition} for details) at completion of the evaluation method
 * using the method {@link EvalArgs#setDisposition(EvalObjectDisposition)}.
 * </p>
 * @param <O> the type of the object instance that was passed as argument <code> instance </code>.
 */
public interface EvalArgs<O> {

    /**
     * Returns the {@link NamedCache} instance in which the Invocable is currently executing, using the current ScaleOut StateServer cluster membership.
     * This method returns the same instance as {@link CacheFactory#getCache(String)}.
     * @return the NamedCache instance
     */
     NamedCache getNamedCache();

    /**
     * Returns the cached object identifier, regardless of whether the object instance is stored at the ScaleOut StateServer as a serialized byte stream
     * or a referenced object.
     * @return the identifier of the cached object in the StateServer, regardless of whether the object instance is stored at the ScaleOut StateServer as a serialized byte stream
     * or a referenced object.
     */
     CachedObjectId<O> getId();

    /**
     * A client application, from the {@link Invokable#eval(Object,Serializable,EvalArgs)} and
     * {@link FunctionEntryProcessor#eval(FunctionEntry,EvalArgs)} methods, calls this method and
     * specifies whether the object was modified; specifically, if so, whether to update or delete the object's state.
     * The default is <code> NoAction </code>. 
     * @param objectDisposition the state of the cached object.
     */
     void setDisposition(EvalObjectDisposition objectDisposition);
}
