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

    @Override
    public Set<CachedObjectId> eval(Object toEval, InvokeFilterParams<?, ?> params, EvalArgs<Object> args)
            throws InvokeException, InterruptedException {
        args.setDisposition(EvalObjectDisposition.NoAction);
        Class objClass = params.getObjectClass();
        Class paramClass = params.getParamClass();
        Object paramObj = params.getParamInstance();

        InvokeFilter invokeFilter;
        try {
            // Needs an accessible no-argument constructor. Construction failures surface as
            // InvokeException.
            invokeFilter = (InvokeFilter)params.getFilterClass().newInstance();
        } catch (InstantiationException ie) {
            throw new InvokeException(ie);
        } catch (IllegalAccessException iae) {
            throw new InvokeException(iae);
        }

        // Holds this object's id only when the filter accepts it, and is empty otherwise.
        HashSet<CachedObjectId> set = new HashSet<CachedObjectId>(1);
        if(invokeFilter.filter(objClass.cast(toEval), paramClass.cast(paramObj))) {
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
