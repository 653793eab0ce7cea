/*
 * Runs the GridAction given as the parameter for each evaluated object, ignoring the object
 * itself, and sums the integer results pairwise through merge.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.pmi.GridAction;

public class IgDaemonInvokable implements Invokable<Object, GridAction, Integer> {

    @Override
    public Integer eval(Object toEval, GridAction param, EvalArgs<Object> args) throws InvokeException, InterruptedException {
        if (param == null)
            throw new InvokeException("IgDaemonParams was null.");
        return param.execute();
    }

    @Override
    public Integer merge(Integer first, Integer second) throws InvokeException, InterruptedException {
        // Both values are unboxed for the sum, so a null result throws NullPointerException.
        return first+second;
    }
}
