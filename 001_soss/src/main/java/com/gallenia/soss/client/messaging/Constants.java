package com.gallenia.soss.client.messaging;

/** 
* Default values and limits used by the messaging classes.
 */ 

interface Constants {
    /**
     * 72 * 60 * 60 * 1000 = 259200000 ms, which still fits in an int.
     */
    int MAX_LOCAL_ABSENSE = 72 * 60 * 60 * 1000;  // maximum off local gateway in milliseconds, or 3 days

    int SOSSLIB_RETRY_WAIT = 500;         // wait between retries on local gateway
    int SOSSLIB_REM_RETRY_WAIT = 500;     // wait between retries on remote gateway
    int SOSSLIB_GWY_HDL_WAIT = 20000;               // wait for gateway handler
    int SOSSLIB_EV_REG_WAIT = 20000;                // wait for events registration

    String PARAMS_FILE_NAME = "soss_params.txt";        // only for server config.
    String PARAMS_CLI_FILE_NAME = "soss_client_params.txt";

    /**
     * Interface fields are implicitly public static final, and this interface is visible only
     * within the package.
     */
    int PART_DEF_MAXPART = 1024;    // limit the total # of dedicated partitions
    /**
     * 0x20 is 32.
     */
    int PART_DEF_CHUNKSZ = 0x20;    // sub-partition chunk recommended size
    int PART_DEF_MAPVECSZ = 0x20;   // sub-partition map-vector size for recommended chunk size
        
   // Management interface default values:
    
    int MGTI_DEF_SUBNET_MASK = -256;        // 255.255.255.0
    int MGTI_DEF_TRACK_HOST_ID = -1;        // track host ID
    int MGTI_DEF_HOST_ID = -256;            // 255.255.255.0
    int MGTI_DEF_DISC_ID = -536870895;      // 224.0.0.17
    int MGTI_DEF_DISC_PORT = 0x02CD;        // multicast discovery port
    int MGTI_DEF_SVR_PORT = 0x02CE;         // dedicated server port
    int MGTI_DEF_MAX_HOSTMEM = 100;         // usable RAM on host
    int MGTI_DEF_MAX_MEM = 0;               // usable RAM on server
    
    int MGTI_DEF_MAX_CACHE = 10000;         // max. size of client coherence cache
    int MGTI_MAX_NET_PERF_FACTOR = 100;
    int MGTI_DEF_NET_PERF_FACTOR = 100;
    int MGTI_MAX_MAX_EVENT_TRIES = 100;
    int MGTI_DEF_MAX_EVENT_TRIES = 0;
    /**
     * LRU threshold range is 10 to 100 percent, default 100.
     */
    int MGTI_MAX_LRU_THRESHOLD = 100;       // % of max. server memory when we start LRU
    int MGTI_MIN_LRU_THRESHOLD = 10;
    int MGTI_DEF_LRU_THRESHOLD = 100;
    /**
     * Replication threshold range is 10 to 100 percent, default 60.
     */
    int MGTI_MAX_REPL_THRESHOLD = 100;      // % of max. server memory when we start replication
    int MGTI_MIN_REPL_THRESHOLD = 10;
    int MGTI_DEF_REPL_THRESHOLD = 60;
    int MGTI_DEF_MAX_REM_NAMELEN = 79;
    int MGTI_DEF_MAX_CLIENT_CACHE = 100000; // max. size of remote client cache index
    String MGTI_DEF_REM_CLIENT_NAME = "__SOSS_remote_client_access";
    /**
     * Defaults are 30 local and 2 remote attempts, both capped by MGTI_MAX_MAX_RETRIES at 100.
     */
    int MGTI_DEF_MAX_LCL_RETRIES = 30;      // max. # attempts for local gateway
    int MGTI_DEF_MAX_REM_RETRIES = 2;       // max. # attempts for remote gateway
    int MGTI_MAX_MAX_RETRIES = 100;         // upper limit
    int MGTI_DEF_MAX_ACCESS_TIME = 0;       // max. time object access (infinite)
    int MGTI_MAX_MAX_ACCESS_TIME = 255;     // upper limit
    /**
     * Server connection range is 2 to 32, default 4.
     */
    int MGTI_MIN_MAX_SVR_CONN = 2;
    int MGTI_DEF_MAX_SVR_CONN = 4;
    int MGTI_MAX_MAX_SVR_CONN = 32;
    int MGTI_DEF_MAX_NOT_READY_TIME = 2;
    /**
     * Statistics interval range is 0 to 255, default 6.
     */
    int MGTI_MIN_STATS_IVAL = 0;
    int MGTI_DEF_STATS_IVAL = 6;
    int MGTI_MAX_STATS_IVAL = 255;
    int MGTI_MAX_ASYNC_HDLR = 4;
 
    /**
     * 0xFFFFFFFF is 4294967295, which exceeds int, so long is used.
     */
    long REPL_MAX_UPDATE_ID = 0x00000000FFFFFFFFL; // 32-bit
    /**
     * 0x7FFFFFFF equals Integer.MAX_VALUE.
     */
    long REPL_MAX_UPDATE_WIN = 0x000000007FFFFFFFL; // 31 bit
             
 }
