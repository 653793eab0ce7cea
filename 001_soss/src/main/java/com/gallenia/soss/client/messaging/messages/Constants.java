/*
 * Holds the numeric values the client writes into and reads from protocol messages: header marker
 * codes, message type numbers, status codes, and bit flags that are ORed into request parameters.
 * Fields declared in an interface are implicitly public, static and final, so every value here is
 * a compile-time constant. The values are of two kinds: single-bit masks that can be combined in
 * one word, and enumerated codes that must be compared as whole values.
 */
package com.gallenia.soss.client.messaging.messages;

/**
 * Protocol constants shared with the server.
 */
public interface Constants {
    public static short MGTI_SVR_BUILD = 373;

    /*
    Request flags that tell the server whether the request comes from
    an hServer or Java client, and whether it comes from a local client.
    */
    public static int CLMSG_FLAG_IS_HSERVER_REQ = (1 << 0);
    /**
     * Together with the line above, bits 0 to 3 are independent, so several can be ORed together;
     * a Java request from a local client gives 2 | 4 = 6.
     */
    public static int CLMSG_FLAG_IS_JAVA_REQ = (1 << 1);
    public static int CLMSG_FLAG_IS_LCL_CLIENT = (1 << 2);
    public static int CLMSG_FLAG_IS_AUX_EH = (1 << 3);

    /**
     * Bit 16, so it does not overlap the request flags in bits 0 to 3.
     */
    public static int CLMSG_READ_DT_STATS = (1 << 16);

    public static int MGTI_QUERY_USE_QUERY_SPEC = (0x00000002);

    /*
     * Library request types
     */
    public static byte SOSSLIB_REQ_NONE = 0x00;
    /**
     * Library request kinds are byte-sized enumerated codes 0 to 3, compared as whole values
     * rather than tested as bits.
     */
    public static byte SOSSLIB_REQ_QUERY_FILTER = 0x01;
    public static byte SOSSLIB_REQ_SMI_EVENT = 0x02;
    public static byte SOSSLIB_REQ_SOSTS_INIT = 0x03;

    /**
     * Failure statuses are negative (this one and CLMSG_WRONG_CLIENT at -5), while the object and
     * success results further down are small positive numbers.
     */
    public static int CLMSG_OP_FAILED = -21;
    /**
     * (1 << 28) - 1 = 268435455, the largest value that fits in the low 28 bits; MGTI_MAX_APP_ID
     * has the same value.
     */
    public static int SOSSLIB_MAX_APP_ID = ((1 << 28) - 1);
    public static int SOSSLIB_INFINITE_TIMEOUT = 0x00000000;
    public static int SOSSLIB_NULL_LOCK_TKT = 0x00000000;
    /**
     * 1 << 30 = 1073741824, which is below Integer.MAX_VALUE, so any length up to it fits in an
     * int.
     */
    public static int SOSSLIB_MAX_OBJLEN = (1 << 30);
    public static int SOSSLIB_MAX_PARENTS = 2;

    /**
     * Expiration reasons are sequential codes, not bits: they run from 0 to 0xc, skip 0xd and 0xe,
     * then continue from 0xf to 0x13.
     */
    public static int STOR_EXP_NULL = 0x0000000;
    public static int STOR_EXP_TIMEOUT = 0x0000001;
    public static int STOR_EXP_LRUMEM = 0x0000002;
    public static int STOR_EXP_DEPEND = 0x0000003;
    public static int STOR_EXP_INVOKE = 0x0000004;
    public static int STOR_EXP_MERGE = 0x0000005;
    public static int STOR_EXP_INV_EVAL_ONE_KEY = 0x0000006;
    public static int STOR_EXP_REFRESHA = 0x0000007;
    public static int STOR_EXP_WRITEBEH = 0x0000008;
    public static int STOR_EXP_ERASEBEH = 0x0000009;
    public static int STOR_EXP_PROXY_TOUT = 0x000000a;
    public static int STOR_EXP_IG_STOP = 0x000000b;
    public static int STOR_EXP_IG_SIG = 0x000000c;
    public static int STOR_EXP_IG_SIG_META = 0x000000f;
    public static int STOR_EXP_IO_SIG_SIMRUN = 0x0000010;
    public static int STOR_EXP_IO_SIG_SIMREKEY = 0x0000011;
    public static int STOR_EXP_IG_SIG_STARTRECORD = 0x0000012;
    public static int STOR_EXP_IG_SIG_STOPRECORD = 0x0000013;

    public static int STOR_EXP_MAX = 0x000000e;

    public static int MGTI_DEF_HOST_ID = 0xffffff00;
    public static int MGTI_DEF_MAX_REM_GATEWAYS = 256;  /* default maximum number of remote gateways */
    public static int MGTI_MAX_APP_ID = ((1 << 28) - 1);
    public static int MGTI_NULL_AUTH_TKT = 0;
    /**
     * The top four bits, which is the complement of the 28-bit range of MGTI_MAX_APP_ID;
     * MGTI_APPID_INVOKE (0x40000000, bit 30) lies inside this mask, so it never overlaps an app
     * id.
     */
    public static int MGTI_APPID_SPACE_MASK = 0xf0000000;
    public static int MGTI_APPID_INVOKE = 0x40000000;


    /**
     * Success results for an access; CLMSG_SUCCESS_STALE (5) fills the gap between 3 and 6.
     */
    public static int CLMSG_OBJ_CREATED = 0x00000002;
    public static int CLMSG_OBJ_UPDATED = 0x00000003;
    public static int CLMSG_SUCCESS_LOCAL_ONLY = 0x00000006;
    public static int CLMSG_SUCCESS_CREATED_LOCAL = 0x00000007;
    public static int CLMSG_SUCCESS_UPDATED_LOCAL = 0x00000008;

    public static int CLMSG_SUCCESS_STALE = 0x00000005;

    public static int CLMSG_VER = 0x000000c8; /* version number for this implementation */

    /**
     * The three marker codes share their upper 24 bits and differ only in the low byte (01, 02,
     * 03); as Java ints they are negative because the top bit is set. ExtendedDataBlock writes
     * CLMSG_EXTHDR_CODE as its first field.
     */
    public static int CLMSG_HDR_CODE = 0xa5a50701;
    public static int CLMSG_GINFO_CODE = 0xa5a50702;
    public static int CLMSG_EXTHDR_CODE = 0xa5a50703;

    /**
     * Block type tags that ExtendedDataBlock writes into its block_type slots.
     */
    public static int CLMSG_EXTDATA_KEYSTRING = 1;
    public static int CLMSG_EXTDATA_PROPERTIES = 2;

    /**
     * Enumerated async action codes 0 to 3.
     */
    public static int CLMSG_ASYNC_NULL = 0;
    public static int CLMSG_ASYNC_SAVE = 1;
    public static int CLMSG_ASYNC_REMOVE = 2;
    public static int CLMSG_ASYNC_NOTHANDLED = 3;

    /**
     * Read flags use bits 0 to 10, then 12 and 14; CLMSG_READ_RES_MMFKEY below is also 1 << 0,
     * equal to CLMSG_READ_VER_VALID, so the two cannot be told apart within one word.
     */
    public static int CLMSG_READ_VER_VALID = (1 << 0);
    public static int CLMSG_READ_ENABLE_RT = (1 << 1);
    public static int CLMSG_CLI_BS_NOTPRESENT = (1 << 2);
    public static int CLMSG_READ_MGTREAD = (1 << 3);
    public static int CLMSG_LOCK_ON_READ = (1 << 4);
    public static int CLMSG_READ_IS_RT_POLL = (1 << 5);
    public static int CLMSG_READ_ENABLE_RSTORE_RT = (1 << 6);
    public static int CLMSG_REPL_READ_REQ_TO = (1 << 7);
    public static int CLMSG_REPL_READ_REQ_META = (1 << 8);
    public static int CLMSG_READ_SYNC_ONLY = (1 << 9);
    public static int CLMSG_READ_PART_KEYS = (1 << 10);

    public static int CLMSG_RETURN_MMFILE = (1 << 12);
    public static int CLMSG_USE_SUPPLIED_MMFILE = (1 << 14);
    public static int CLMSG_READ_RES_MMFKEY = (1 << 0);


    public static int SOSSLIB_DEF_U64KEYLEN = 2;
    public static int SOSSLIB_DEF_U32KEYLEN = 4;
    public static int SOSSLIB_DEF_U8KEYLEN = 16;
    public static int SOSSLIB_DEF_VALUELEN = 32;
    public static int SOSSLIB_DEF_U64VALUELEN = 4;
    public static int SOSSLIB_DEF_MAX_INDEX = 8;

    /**
     * Key flags occupy bits 0 to 2.
     */
    public static int SOSSKEY_FLAG_IS_SESSION = (1 << 0);
    public static int SOSSKEY_FLAG_USE_EXT_ID = (1 << 1);
    public static int SOSSKEY_FLAG_DEACT_DEP = (1 << 2);


    public static int SOSSINDEX_IS_VALID = (1 << 0);

    /**
     * Index operation codes are enumerated: INVOKE_ONE_KEY is 3, which equals QUERY | INVOKE, so
     * these values must be compared whole rather than tested as bits.
     */
    public static int SOSSLIB_INDEX_OP_QUERY = 1;
    public static int SOSSLIB_INDEX_OP_INVOKE = 2;
    public static int SOSSLIB_INDEX_OP_COUNT = 4;
    public static int SOSSLIB_INDEX_OP_INVOKE_ONE_KEY = 3;

    /**
     * Byte codes 0 to 2 that say how a parameter key is passed.
     */
    public static byte SOSSLIB_PARAMS_KEY_IS_KEY = 0;
    public static byte SOSSLIB_PARAMS_KEY_IS_IMMEDIATE = 1;
    public static byte SOSSLIB_PARAMS_KEY_IS_POINTER = 2;

    /**
     * Timeout kinds, enumerated 0 to 2.
     */
    public static int STOR_TIMEOUT_SLIDING = 0;
    public static int STOR_TIMEOUT_ABSOLUTE = 1;
    public static int STOR_TIMEOUT_ABS_ON_READ = 2;

    public static int PART_DEF_MAXPART = (1024);
    public static int PART_DEF_CHUNKSZ = (32);
    public static int PART_DEF_MAPVECSZ = (32);


    public static int MAX_NUM_INVOKES_RUNNING = (10);

    /**
     * A single bit, 1 << 28.
     */
    public static int MGTI_TIMEOUT_SECONDS = 0x10000000;

    /**
     * Write flags for request param1: the first two are the values 1 and 2, and the rest are
     * single bits from 2 to 21. DeleteObjectRequest sets CLMSG_WRITE_ENABLE_WT (1 << 5 = 32).
     */
    public static int CLMSG_OBJ_BS_REFRESHA = 1;
    public static int CLMSG_OBJ_BS_WRITEBEH = 2;
    public static int CLMSG_OBJ_IMMUTABLE = (1<<2);
    public static int CLMSG_UPDATE_IF_EXISTS = (1<<3);
    public static int CLMSG_METADATA_INCLUDED = (1<<4);
    public static int CLMSG_WRITE_ENABLE_WT = (1<<5);
    public static int CLMSG_OBJ_ABS_TIMEOUT = (1<<6);
    public static int CLMSG_OBJ_ALLOW_LRU = (1<<7);
    public static int CLMSG_OBJ_ALLOW_REPL = (1<<8);

    public static int CLMSG_UPDATE_ONLY = (1<<9);
    public static int CLMSG_LOCK_ON_CREATE = (1<<10);
    public static int CLMSG_UPDATE_LOCKED_OBJ = (1<<11);
    public static int CLMSG_UNLOCK_ON_UPDATE = (1<<12);
    public static int CLMSG_UPDATE_IF_SAME_VER = (1<<13);
    public static int CLMSG_USE_EXT_DATA = (1<<14);
    public static int CLMSG_USE_OBJ_PARAMS = (1<<15);
    public static int CLMSG_COH_POLL = (1<<16);
    public static int CLMSG_COH_NOTIFY = (1<<17);
    public static int CLMSG_COH_IS_PROXY_UPDATE = (1<<18);
    public static int CLMSG_OBJ_ALLOW_REMOTE = (1<<19);
    public static int CLMSG_OBJ_ABS_ON_READ = (1<<20);
    public static int CLMSG_OBJ_USE_NO_REPLICAS = (1<<21);


    /**
     * Message type numbers run from 0 to 44, with 13 unused; each paired reply directly follows
     * its request except ASYNC, whose reply is 14.
     */
    public static int _CLMSG_NULL_MSG = 0;
    public static int _CLMSG_STORE_REQ_MSG = 1;
    public static int _CLMSG_UPDATE_REQ_MSG = 2;
    public static int _CLMSG_READ_REQ_MSG = 3;
    public static int _CLMSG_REMOVE_REQ_MSG = 4;
    public static int _CLMSG_ACCESS_RPY_MSG = 5;
    public static int _CLMSG_LK_READ_REQ_MSG = 6;
    public static int _CLMSG_UPDATE_LKD_REQ_MSG = 7;
    public static int _CLMSG_UNLK_REMOVE_REQ_MSG = 8;
    public static int _CLMSG_LOCK_REQ_MSG = 9;
    public static int _CLMSG_UNLOCK_REQ_MSG = 10;
    public static int _CLMSG_LK_STORE_REQ_MSG = 11;
    public static int _CLMSG_ASYNC_REQ_MSG = 12;
    public static int _CLMSG_ASYNC_RPY_MSG = 14;
    public static int _CLMSG_REGEV_REQ_MSG = 15;
    public static int _CLMSG_REGEV_RPY_MSG = 16;
    public static int _CLMSG_STARTEV_REQ_MSG = 17;
    public static int _CLMSG_STARTEV_RPY_MSG = 18;
    public static int _CLMSG_STOPEV_REQ_MSG = 19;
    public static int _CLMSG_STOPEV_RPY_MSG = 20;
    public static int _CLMSG_REPL_DATA_REQ_MSG = 21;
    public static int _CLMSG_REPL_GWY_REQ_MSG = 22;
    public static int _CLMSG_REPL_GWY_RPY_MSG = 23;
    public static int _CLMSG_CLEAR_REQ_MSG = 24;
    public static int _CLMSG_CLEAR_RPY_MSG = 25;
    public static int _CLMSG_CCACHE_SZ_REQ_MSG = 26;
    public static int _CLMSG_CCACHE_SZ_RPY_MSG = 27;
    public static int _CLMSG_REPL_REMOVE_REQ_MSG = 28;
    public static int _CLMSG_INVOKE_REQ_MSG = 29;
    public static int _CLMSG_INVOKE_RPY_MSG = 30;
    public static int _CLMSG_READMETA_REQ_MSG = 31;
    public static int _CLMSG_UPDATEMETA_REQ_MSG = 32;
    public static int _CLMSG_INVDONE_REQ_MSG = 33;
    public static int _CLMSG_INVDONE_RPY_MSG = 34;
    public static int _CLMSG_LOGIN_REQ_MSG = 35;
    public static int _CLMSG_LOGIN_RPY_MSG = 36;
    public static int _CLMSG_PUT_REQ_MSG = 37;
    public static int _CLMSG_LOGOUT_REQ_MSG = 38;
    public static int _CLMSG_LOGOUT_RPY_MSG = 39;
    public static int _CLMSG_SMIDONE_REQ_MSG = 40;
    public static int _CLMSG_SMIDONE_RPY_MSG = 41;
    public static int _CLMSG_REPL_READ_REQ_MSG = 42;
    public static int _CLMSG_HOST_IP_REQ_MSG = 43;
    public static int _CLMSG_HOST_IP_RPY_MSG = 44;

    public static int CLMSG_WRONG_CLIENT = (-5);
    /**
     * Bit 11 (0x800 = 2048).
     */
    public static int CLMSG_IS_NEW_LOCK_TKT = (0x00000800);

}
