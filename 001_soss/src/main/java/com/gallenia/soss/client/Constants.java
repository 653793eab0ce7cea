/*
 * Holds numeric limits, reserved ids and event codes shared by the client classes; AppNameManager,
 * for instance, caps name length and reduces name hashes with them.
 */
package com.gallenia.soss.client;

class Constants {
    static final int MGTI_ALL_APP_IDS = -1;
    static final int SOSSLIB_ALL_APP_IDS = -1;
    static final int SOSSLIB_NULL_LOCK_TKT = 0;
    static final int SOSSLIB_MAX_OBJLEN = 1073741824;
    static final int SOSSLIB_INFINITE_TIMEOUT = 0;
    /**
     * 65535 and 4194303 (2^22 - 1) are the same upper bounds CreateInfo applies to timeouts in
     * minutes and in seconds.
     */
    static final int SOSSLIB_MAX_TIMEOUT = 65535;
    static final int SOSSLIB_MAX_TIMEOUT_SECONDS = 4194303;
    /**
     * Times 1024 this is 102400000, the limit ClientCache falls back to when the server cannot be
     * asked.
     */
    static final int SOSSLIB_DEF_MAX_CCACHE_SZ = 100000;
    static final int SOSSLIB_DEF_APP_ID = 0;
    static final int SOSSLIB_DEF_MAX_APPNM_LEN = 280;
    /**
     * The reserved system, invoke and metadata ids lie above SOSSLIB_MAX_APP_ID, so ids produced
     * by hashing names, which stay below it, cannot equal them.
     */
    static final int SOSSLIB_SYSTEM_APP_ID = 0x30000000;//805306368
    static final int SOSSLIB_INVOKE_APP_ID = 0x40000000;//1073741824
    static final int SOSSLIB_OBJID_PARAMS = -1111678687;
    static final int SOSSLIB_OBJID_INVOKE_DELEGATES = -1111680743;
    static final int SOSSLIB_OBJID_JAVA_DELEGATES = 0x00000002;
    /**
     * Equals 0xF0000000, the bits not covered by SOSSLIB_MAX_APP_ID, so ANDing a hashed name id
     * with it gives zero.
     */
    static final int SOSSLIB_APPID_SPACE_MASK = -268435456;
    static final int SOSSLIB_METADATA_APP_ID = 1342177280;
    static final int SOSSLIB_BASE_ERRNO = -100;
    static final int SOSSLIB_MAX_APP_ID = 0x0FFFFFFF;//268435455
    static final int SOSSLIB_DEF_U64KEYLEN = 2;
    static final int SOSSLIB_DEF_U32KEYLEN = 4;
    static final int SOSSLIB_DEF_U8KEYLEN = 16;
    static final int SOSSLIB_DEF_VALUELEN = 32;
    static final int SOSSLIB_DEF_MAX_INDEX = 8;
    static final int SOSSLIB_MAX_PARENTS = 2;
    /**
     * Event codes run from 1 to 8; the SOSSLIB_EVTRET values that follow form a separate
     * numbering.
     */
    static final int SOSSLIB_EVT_TIMEOUT = 1;
    static final int SOSSLIB_EVT_LOW_MEM = 2;
    static final int SOSSLIB_EVT_DEPEND = 3;
    static final int SOSSLIB_EVT_INVOKE = 4;
    static final int SOSSLIB_EVT_MERGE = 5;
    static final int SOSSLIB_EVT_REFRESHA = 6;
    static final int SOSSLIB_EVT_WRITEBEH = 7;
    static final int SOSSLIB_EVT_ERASEBEH = 8;
    static final int SOSSLIB_EVTRET_SAVE = 1;
    static final int SOSSLIB_EVTRET_REMOVE = 2;
    static final int SOSSLIB_EVTRET_NOT_HANDLED = -1;
    static final int MGTI_LCL_HOST_ID = 0x7f000001;
    static final int MGTI_DEF_MAX_LICHOSTS = 4;
    static final int MGTI_DEF_LIC_MAJOR_VER = 1;
    static final int MGTI_DEF_LIC_MINOR_VER = 0;
    static final int MGTI_DEF_LIC_GEOSERVER = 0;
    static final int MGTI_DEF_LIC_MONTHS = 1;
    static final int MGTI_DEF_GRACE_MONTHS = 1;
    static final int MGTI_HOST_NULLDATE = 273;
    static final int MGTI_HOST_BADDATE = 0;
    static final int MGTI_HOST_LOWESTDATE = 18945;
    static final int MGTI_INSTALL_PATH_MAXLEN = 80;
    static final int MGTI_BASE_YEAR = 2000;
    static final int MGTI_DEF_LIMIT_MONTHS = 6;
    static final int MGTI_LIMIT_CUSTID = 999;
    static final int MGTI_DEF_MAX_REM_STORES = 8;
    static final int MGTI_DEF_MAX_REM_GATEWAYS = 64;
    static final int MGTI_DEF_MAX_REM_NAMELEN = 79;
    static final int MGTI_MAX_APP_ID = 0x0FFFFFFF;
}
