package com.gallenia.soss.client.util;

/**
 * Deterministic hash of key bytes, the same in every process (64-bit FNV-1a).
 */
public class Hashing {
    /**
     * Returns a non-negative hash, so that callers can take it modulo a partition count.
     */
    public static long getHash(byte[] bytes) {
        long hash = 0xcbf29ce484222325L;
        for (byte b : bytes) {
            hash ^= (b & 0xff);
            hash *= 0x100000001b3L;
        }
        return hash & Long.MAX_VALUE;
    }
}
