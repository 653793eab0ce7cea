package com.gallenia.soss.client.util;

public interface Constants {
    int MGTI_ALL_APP_IDS=-1;
    int SOSSLIB_ALL_APP_IDS=-1;
    int SOSSLIB_NULL_LOCK_TKT=0;

    // The maximum object len allowed in our cache:
    int SOSSLIB_MAX_OBJLEN=(1 << 30);

    int SOSSLIB_DEF_MAX_CCACHE_SZ =100000; // how big to make the object cache by default.

    int SOSSLIB_DEF_APP_ID =0;
    int SOSSLIB_DEF_MAX_APPNM_LEN =280; // default max size for app names
    /**
     * Lies above every id hashAppName can return, which are all below 0x0FFFFFFF.
     */
    int SOSSLIB_SYSTEM_APP_ID =0x30000000; // all apps ids >= this number are treated as system apps by mgt interfaces
    int SOSSLIB_INVOKE_APP_ID =0x40000000; // all invoke interfaces use apps ids < this number
    /**
     * Evaluates to 0x30000004. The small offsets keep each system table on a distinct id.
     */
    int MGTI_APPID_SYSTEM_APPINFO =SOSSLIB_SYSTEM_APP_ID+4; // system apps table in cache stored using this app id
    int MGTI_APPID_SYSTEM_APPNAME =SOSSLIB_SYSTEM_APP_ID+1; // app names in cache stored using this app id
    int MGTI_APPID_SYSTEM_INVGRID=SOSSLIB_SYSTEM_APP_ID+5; // grid definitions go with this app id
    int MGTI_APPID_SYSTEM_MMFILE=SOSSLIB_SYSTEM_APP_ID+6; // persistance files go with this app id
    /**
     * Evaluates to 0x40000001, just above the invoke boundary.
     */
    int MGTI_APPID_INVOKE_ONCE =SOSSLIB_INVOKE_APP_ID+1; // invoke once objects go with this app id
    int SOSSLIB_OBJID_PARAMS=0xBDBD2121; // where to put user params in the cache under the current MGTI_APPID_INVOKE_ONCE
    int SOSSLIB_OBJID_INVOKE_DELEGATES = 0xBDBD1919;
    int SOSSLIB_OBJID_JAVA_DELEGATES = 2;
    int MGTI_OBJID_IGOBJ =0xBDBD3535; // where to put the "Initialization" in the cache under the current MGTI_APPID_SYSTEM_APPNAME. This is also used as the lock id.
    int MGTI_LOADLOCK_IGOBJ =0xBDBD0000; // where to put  the "Load" lock in the cache under the current MGTI_APPID_SYSTEM_APPNAME.

    // These are the "space id" values defined for our space facility.

    // The mask catches the 4 highest bits, which indicate the type of space.
    // Inside each space, the remaining 28 bits indicate the space element id.
    int SOSSLIB_APPID_SPACE_MASK =0xF0000000;

    /**
     * Space ids differ only in the top 4 bits, so ANDing an id with SOSSLIB_APPID_SPACE_MASK gives
     * its space.
     */
    int MGTI_APPSP_QUERY_LOCAL=0xB0000000; // for objects which should stay on node where the query is sent from.
    /**
     * Top nibble 5 gives this id a space of its own under the mask.
     */
    int SOSSLIB_METADATA_APP_ID =0x50000000; // for metadata events for objects stored in any appspace
    int MGTI_APPSP_DEPEND=0x20000000; // for objects marked as "dependent"

    //! the maximum id we can use for application specific entities, like cache entries, queries, and so on.
    int SOSSLIB_MAX_APP_ID=0x0FFFFFFF;

    // RDMACache defaults
    int SOSSLIB_DEF_U64KEYLEN = 2; // The default number of 64 bit values to use for the fixed-size part of the key in RDMACache
    int SOSSLIB_DEF_U8KEYLEN = 16;   // The default number of bytes to use for the variable-sized part of the key in RDMACache
    int SOSSLIB_DEF_VALUELEN = 32;                       // The default number of bytes to use for the value in RDMACache
    int SOSSLIB_DEF_MAX_INDEX =8; // The default maximum index in RDMACache

    // Used for the creation of a parent collection for a child collection.
    int SOSSLIB_MAX_PARENTS =2;

    // Hashed properties defines for indexing
    int NUM_HASHED_PROPERTIES = 8;

    // Values for the CacheObject evictionTimeoutInSecs:
    // infinite timeout is defined as zero
    int SOSSLIB_INFINITE_TIMEOUT = 0;

    /**
     * The largest 16-bit value, 65535.
     */
    int SOSSLIB_MAX_TIMEOUT = 0xFFFF;

    /**
     * The largest 22-bit value, 4194303.
     */
    int SOSSLIB_MAX_TIMEOUT_SECONDS = 0x003FFFFF;

    int SOSSLIB_EVTRET_SAVE = 1;
    int SOSSLIB_EVTRET_REMOVE = 2;
    int SOSSLIB_EVTRET_NOT_HANDLED =-1;

    // No flags set:
    int MGTI_IGFLAGS_NONE = 0x00000000;
    // If set, this indicates multiple copies of the object can be on different nodes at the same time.
    int MGTI_IGFLAGS_MULT = 0x00000001;
    // If set, this indicates the object is an "external library", and should be treated specially.
    int MGTI_IGFLAGS_EXTLIB = 0x00000002;
    // If set, this indicates that the object is a simulated initgrid
    int MGTI_IGFLAGS_SIM = 0x00000004;
}
