package com.gallenia.soss.client.util;

/**
 * The root class for all union types used by the client native library.  This class extends the
 * {@link SossStruct} type.
 */
public class SossUnion extends SossStruct {

    /**
     * Returns {@code true}.  This object represents a union type.
     */
    @Override
    public boolean isUnion() {
        // Reports this struct to the Struct base as a union.
        return true;
    }


}
