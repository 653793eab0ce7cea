/*
 * Protocol codes, flags and limits shared by the HServer interop classes; all are package-private
 * except the two job and task limits.
 */
package com.gallenia.soss.hserver.interop;

public class HServerConstants {
    // This class stores all constants for HServer

    static final byte KVL_FLAG_FIXED_VALLEN = 0x01;

    /**
     * Object type used in the state server key for key-value chunk writes.
     */
    static final int HSV_IS_KVPS = 0x00a7;
    static final int HSV_RDKVP_OP = 0x00a9;
    static final byte HSV_RDKYS_OP = (byte) 0xa8;
    static final int PART_DEF_MAXPART = 1024;
    static final int MGTI_APPID_HADOOP_CACHE = 0x0dd15ab5;
    static final int MGTI_APPSP_DEPEND = 0x20000000;
    static final int HCM_GDS_OP = 0x00a1;
    static final int HCM_BMO_OP = 0x00a2;
    static final int HCM_KVP_OP = 0x00a3;
    /**
     * Equals -1 as an int.
     */
    static final int HSV_NULL_HASH_ID = 0xffffffff;
    static final int HCM_CLM_OP = 0x00a5;
    static final int HCM_GBID_OP = 0x00a6;
    public static final int MAX_SIMULTANEOUS_JOBS = 10;
    public static final int MAX_MAP_REDUCE_TASKS = 1024;

}
