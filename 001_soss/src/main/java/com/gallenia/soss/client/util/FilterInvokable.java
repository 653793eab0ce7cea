package com.gallenia.soss.client.util;

import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.EvalObjectDisposition;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.InvokeFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Invokable used to implement invoke filters. Since a single collection is always defined to contain objects
 * of a single class, we can save the object class and do the required casts.
 */
public class FilterInvokable implements Invokable<Object, InvokeFilterParams<?, ?>, Set<CachedObjectId>> {

    /**
     * Set from the first call's params and reused by every later call in the same class loader.
     */
    private static Class _objClass = null;
    private static Class _paramClass = null;
    private static Object _paramObj = null;
    private static InvokeFilter _invokeFilter = null;

    @Override
    public Set<CachedObjectId> eval(Object toEval, InvokeFilterParams<?, ?> params, EvalArgs<Object> args)
            throws InvokeException, InterruptedException {
        args.setDisposition(EvalObjectDisposition.NoAction);
        if(_objClass == null) {
            _objClass = params.getObjectClass();
        }
        if(_paramClass == null) {
            _paramClass = params.getParamClass();
            _paramObj = params.getParamInstance();
        }

        if(_invokeFilter == null) {
            try {
                // Needs an accessible no-argument constructor. Construction failures surface as
                // InvokeException.
                _invokeFilter = (InvokeFilter)params.getFilterClass().newInstance();
            } catch (InstantiationException ie) {
                throw new InvokeException(ie);
            } catch (IllegalAccessException iae) {
                throw new InvokeException(iae);
            }
        }

        // Holds this object's id only when the filter accepts it, and is empty otherwise.
        HashSet<CachedObjectId> set = new HashSet<CachedObjectId>(1);
        if(_invokeFilter.filter(_objClass.cast(toEval), _paramClass.cast(_paramObj))) {
            set.add(args.getId());
        }


        return set;
    }

    @Override
    public Set<CachedObjectId> merge(Set<CachedObjectId> first, Set<CachedObjectId> second)
            throws InvokeException, InterruptedException {
        // Either side may be null, and a null side contributes nothing.
        if(first == null && second == null) {
            return null;
        } else if (first == null) {
            return second;
        } else if (second == null) {
            return first;
        } else {
            //if both are non-null, add all the second to the first
            for(CachedObjectId id : second) {
                // The first set is modified and returned, not copied.
                first.add(id);
            }
            return first;
        }
    }
}
