/*
 * Adapts a client Combiner to the ReducerWrapper interface for map-side combining. reduce() passes
 * each key and its values to the combiner and stores any non-null result in the accumulator, and
 * runReducer() does nothing.
 */
package com.gallenia.soss.simplemr.impl;

import com.gallenia.soss.hserver.MapOutputAccumulator;
import com.gallenia.soss.hserver.hadoop.ReducerWrapper;
import com.gallenia.soss.simplemr.Combiner;

import java.io.IOException;

public class CombinerWrapper  implements ReducerWrapper {


    private MapOutputAccumulator mapOutputAccumulator;
    private Combiner combiner;

    public CombinerWrapper(Combiner combiner, MapOutputAccumulator mapOutputAccumulator) {
        this.mapOutputAccumulator = mapOutputAccumulator;
        this.combiner = combiner;
    }


    public void runReducer() throws IOException, InterruptedException {
        //Nothing to run here, combining is done in reduce().
    }


    @Override
    public void reduce(Object key, Iterable values) throws IOException {
        Object o = combiner.combine(key,values);
        // A null result from combine() means nothing is saved for that key.
        if (o != null) {
            try {
                mapOutputAccumulator.saveCombineResult(key,o);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }
}
