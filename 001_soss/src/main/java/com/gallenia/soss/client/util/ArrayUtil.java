package com.gallenia.soss.client.util;

/**
 * Linear searches of unsorted int arrays.
 */
public class ArrayUtil {
    /**
     * Returns the index of the first element equal to value, or -1 if there is none.
     */
    public static int search(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(int[] array, int value) {
        return search(array, value) >= 0;
    }
}
