/*
 * Numeric and string constants shared by the named map client package: operation codes, list
 * flags, version numbers, limits and sizes.
 */
package com.gallenia.soss.client.map.impl;

/**
 * Constants required by the NamedMap
 */
public class NamedMapConstants {


    static final int HASHTABLE_SIZE = 65536;
    /**
     * readKeys requests the key lists of partitions 0 to 1023.
     */
    static final int PART_DEF_MAXPART = 1024;
    static final byte HSV_CM_PUTKVPS_OP = (byte) 0xAA;
    static final byte HSV_CM_RDKVP_OP = (byte) 0xAB;
    public static final byte HSV_CM_RDKYS_OP = (byte) 0xAC;
    static final byte HSV_CM_RDKVPS_OP = (byte) 0xAD;
    /**
     * 0x20 is the same value as the literal 32 that readKeylist writes when omitKeys is set.
     */
    static final byte KVL_FLAG_OMIT_KEYS = (byte) 0x20;
    /**
     * As an int, 0xffffffff is -1, the value createRequest writes into the header's cookie field.
     */
    static final int HSV_NULL_HASH_ID = 0xffffffff;
    static final int HSV_NULL_VERNO = 0;
    static final int HSV_NEW_VERNO = 1;
    static final int HSV_ANY_VERNO = 2;
    static final int HSV_BAD_VERNO = 0x00ffffff;
    static final int HSV_RETRY_VERNO = 0x00fffffe;
    static final int HSV_MAX_RETRIES = 100;
    static final int HSV_LOW_VERNO = 6;
    /**
     * Evaluates to 0x00fffffd, one below HSV_RETRY_VERNO.
     */
    static final int HSV_HIGH_VERNO = HSV_RETRY_VERNO - 1;
    static final byte KVL_FLAG_FIXED_VALLEN = (byte) 0x01;
    static final byte KVL_FLAG_FIXED_KEYLEN = (byte) 0x02;
    static final byte KVL_FLAG_ONE_VALUE_PER_KEY = (byte) 0x04;
    static final byte KVL_FLAG_MANGE_CHUNK = (byte) 0x08;
    static final byte KVL_FLAG_REMOVE_KVPS = (byte) 0x10;
    static final int HSV_DEF_BLOCK_SZ = 128;
    static final int HSV_BLOCK_HDR_SZ = 4;
    /**
     * 4 + 4 = 8 bytes.
     */
    static final int HSV_BLOCK_DESCR_SZ = (HSV_BLOCK_HDR_SZ + 4);
    static final int MAX_PENDING_CHUNKS_PER_PARTITION = 3;
    static final int CHUNK_SIZE_KB = 128;
    static final int MIN_BLOCKS_PER_CHUNK = 950;
    /**
     * 128 × 1024 = 131072 bytes.
     */
    static final int MAP_REQUEST_RESPONSE_BUFFER_SIZE = 128 * 1024;
    static final int INVOKE_READER_CHUNK_SIZE_KB = 1 * 1024;
    static final int INVOKE_NUM_PREREAD_CHUNKS = 10;
    public static final String appNamePrefix = "__SOSS_NAMEDMAP_";
}
