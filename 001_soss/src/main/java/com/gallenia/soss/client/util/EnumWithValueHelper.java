package com.gallenia.soss.client.util;

import java.util.HashMap;

/**
 * Utility class to assist in conversion of HasValue objects to their enums
 */
public class EnumWithValueHelper<V, E extends Enum<E> & HasValue<V>> {
    private E[] universe;
    private HashMap<V, E> valueToEnumMap;
    private static HashMap<Class<?>, EnumWithValueHelper<?,?>> cachedInstances = null;

    /**
     * If two constants share a value, the later one in declaration order wins the lookup.
     */
    private EnumWithValueHelper(Class<E> elementType) {
        universe = elementType.getEnumConstants();
        valueToEnumMap = new HashMap<V, E>(universe.length);
        for(E e : universe) {
            valueToEnumMap.put(e.value(), e);
        }
    }

    /**
     * Returns null for a value that no constant has.
     */
    public E valueToEnum(V value) {
         return valueToEnumMap.get(value);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an ordinal outside the declared constants.
     */
    public E ordinalToEnum(int ordinal) {
        return universe[ordinal];
    }

    /**
     * Retrieves or constructs an EnumWithValueHelper for the given enum class type
     * @param elementType the class of the enum with which this helper will be used
     * @param <V> the value datatype of the HasValue
     * @param <E> the enum class type
     * @return an EnumWithValueHelper for the given enum class type
     */
    public static synchronized <V, E extends Enum<E> & HasValue<V>> EnumWithValueHelper<V,E> getHelper(Class<E> elementType) {
        // Synchronized because cachedInstances is a plain HashMap, created on the first call.
        if (cachedInstances == null) {
            cachedInstances = new HashMap<Class<?>, EnumWithValueHelper<?,?>>(5);
        }
        EnumWithValueHelper<?,?> helper = cachedInstances.get(elementType);
        if (helper == null) {
            helper = new EnumWithValueHelper<V, E>(elementType);
            cachedInstances.put(elementType, helper);
        }
        // The unchecked cast holds because each entry is stored under its own enum class.
        return (EnumWithValueHelper<V, E>)helper;
    }

}
