package com.gallenia.soss.client.map;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.map.impl.DefaultSerializer;

import java.io.Serializable;

/**
 * Extend this class to implement the transforms and mergers used when invoking an
 * operation on data in NamedMap. The transform (eval()) is performed
 * on grid servers, then results are merged into an accumulating result.
 *
 */
public abstract class NamedMapInvokable<KEY, VALUE, PARAMETER, RESULT> implements Serializable {
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 2605458379986270745L;

    /**
     * Evaluates this operation for the key/value pair specified.
     *
     * @param key       A unique key associated with an object stored in ScaleOut StateServer.
     * @param value     The value associated with the key.
     * @param parameter A parameter object provided to the parallel invocation API by the caller.
     * @return A serializable result that will eventually be passed to Merge.
     * @throws com.gallenia.soss.client.InvokeException
     */
    public RESULT eval(KEY key, VALUE value, PARAMETER parameter) throws InvokeException {
        // The default returns null, which evalPartialKeySet skips, so a subclass that does not
        // override eval contributes no results.
        return null;
    }

    /**
     * Evaluates this operation for the key set specified.
     * <p/>
     * The default implementation will execute #eval on each key individually and merge the non-null results.
     *
     * @param aKeySet     A `NamedMapInvokableContext` that is used to iterate through a set of keys.
     * @param aParameters A parameter object provided to the parallel invocation API by the caller.
     * @return The result of the invoke operation for all keys in the set.
     * @throws com.gallenia.soss.client.InvokeException
     */
    public RESULT evalPartialKeySet(NamedMapInvokableContext<KEY, VALUE> aKeySet, PARAMETER aParameters) throws InvokeException {
        RESULT lResult = null;

        // An empty key set, or one where every eval returns null, yields null.
        while (aKeySet.next()) {
            RESULT lOpResult = eval(aKeySet.getKey(), aKeySet.getValue(), aParameters);

            if (lOpResult != null) {
                // The first non-null result is kept as is. merge is called only with two non-null
                // results, so a single result never reaches merge.
                lResult = ((lResult == null) ? lOpResult : merge(lResult, lOpResult, aParameters));
            }
        }

        return lResult;
    }

    /**
     * Merges two results into one.
     *
     * @param aResult  Result of the operation, as computed so far.
     * @param aResult2 Next operation result.
     * @param aArg     A parameter object provided to the parallel invocation API by the caller.
     * @return Object representing the accumulated result.
     * @throws com.gallenia.soss.client.InvokeException
     */
    public abstract RESULT merge(RESULT aResult, RESULT aResult2, PARAMETER aArg) throws InvokeException;

    /**
     * Options for customized serialization of result objects.
     *
     * @return An object that can (de)serialize result instances of this invokable.
     */
    public CustomSerializer<RESULT> getResultCustomSerializer() {
        return new DefaultSerializer();
    }

    /**
     * Options for customized serialization of parameter objects.
     *
     * @return An object that can (de)serialize parameter instances of this invokable.
     */
    public CustomSerializer<PARAMETER> getParameterCustomSerializer() {
        return new DefaultSerializer();
    }
}
