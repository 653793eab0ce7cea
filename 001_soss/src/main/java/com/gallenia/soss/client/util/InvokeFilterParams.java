/*
 * Bundles a target object class, a parameter class and value, and the InvokeFilter class to apply,
 * and exposes each through a getter; the type parameters bind the filter's type arguments to the
 * same object and parameter types, and the bundle is Serializable so it can be sent as one piece.
 */
package com.gallenia.soss.client.util;

import com.gallenia.soss.client.InvokeFilter;

import java.io.Serializable;

/**
 *  Type-safe container for passing object class and invoke parameter data to invoke handlers.
 *  
 */
public class InvokeFilterParams<T extends Serializable, P extends Serializable> implements Serializable{
    
    /**
     * Unlike the other fields this one is neither final nor private, so code in the same package
     * can reassign it after construction.
     */
    Class<? extends InvokeFilter<T, P>> _invokeFilterClass;
    private final Class<? extends T> _objectClass;
    private final Class<? extends P> _paramClass;
    private final P _paramInstance;    
    
    public InvokeFilterParams(Class<T> objectClass, Class<P> paramClass,
	    P paramInstance, Class<? extends InvokeFilter<T, P>> invokeFilterClass) {
	_objectClass = objectClass;
	_paramClass = paramClass;
	_paramInstance = paramInstance;
	_invokeFilterClass = invokeFilterClass;
    }

    public Class<? extends InvokeFilter<T, P>> getFilterClass() {
        return _invokeFilterClass;
    }
    
    public Class<? extends T> getObjectClass() {
        return _objectClass;
    }

    public Class<? extends P> getParamClass() {
        return _paramClass;
    }

    public P getParamInstance() {
        return _paramInstance;
    }
}
