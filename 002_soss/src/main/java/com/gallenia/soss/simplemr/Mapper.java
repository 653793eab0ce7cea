package com.gallenia.soss.simplemr;

/**
 * Defines a mapper.
 * <p>
 * Mappers are used to filter/convert/pivot input tuples <IK,IV> to intermediate map output <MK,MV>.
 * The set of <MK,MV> tuples is re-grouped so each intermediate key MK is associated with a list of values MV.
 * </p>
 */
public interface Mapper<IK, IV, MK, MV> {

    /**
     * Return the class of the emitted key or null if it is not overwritten.
     * The returned class should equal in this map. Otherwise, proper libjars should be set in IGrid.
     * @return Class of the emitted key.
     */
    Class<MK> getEmittedKeyClass();

    /**
     * Return the class of the emitted value or null if it is not overwritten.
     * The returned class should equal in this map. Otherwise, proper libjars should be set in IGrid.
     * @return Class of the emitted value.
     */
    Class<MV> getEmittedValueClass();

    /**
     * The method will be called once per input map tuple.
     * @param ik Input tuple key.
     * @param iv Input tuple value.
     * @param context Context object.
     */
    void map(IK ik, IV iv, Context<MK, MV> context);

    /**
     * Called before the Mapper's map() function is invoked.
     * @param context Context object.
     */
    void setup(Context<MK, MV> context);

    /**
     * Called after the Mapper has finished mapping.
     * @param context Context object.
     */
    void cleanup(Context<MK, MV> context);
}
