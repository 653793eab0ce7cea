package com.gallenia.soss.simplemr;

/**
 * Defines a reducer.
 * <p>
 * This interface defines a job that takes an intermediate key and all values associated
 * with it, performs some operation, and writes the final result.
 * </p>
 */
public interface Reducer<MK, MV, OK, OV> {

    /**
     * Called before the Reducer's reduce() function is invoked.
     * @param context Context object.
     */
    void setup(Context<MK, MV> context);

    /**
     * The method will be called once per each key tuple.
     * @param mk Input tuple key.
     * @param mvs Input tuple values.
     * @param context Context object.
     */
    void reduce(MK mk, Iterable<MV> mvs, Context<OK, OV> context);

    /**
     * Called after the Reducer has finished reducing.
     * @param context Context object
     */
    void cleanup(Context<MK, MV> context);
}
