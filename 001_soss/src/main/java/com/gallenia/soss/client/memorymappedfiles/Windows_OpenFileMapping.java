package com.gallenia.soss.client.memorymappedfiles;

import java.io.IOException;
import java.nio.ByteBuffer;

//System API implementation setup
//This class will load the native mmf dll. BE SURE that the system property SOSS_HOME is set,
//otherwise we don't know the path to the memfile.dll.
@SuppressWarnings("ALL")
public class Windows_OpenFileMapping {

    private static final String INSTALL_PATH_ENV_NAME = "SOSS_HOME";
    private static final Object _lock = new Object();
    private static Windows_OpenFileMapping instance = null;

    native ByteBuffer openMapping0(String mmfName, int length);

    public static ByteBuffer getMemoryMapFileBuffer(String mmfName, int length) throws IOException {
        // The native library is loaded once under the lock. Later calls find instance set and skip
        // the load.
        synchronized (_lock) {
            if (instance == null){
                // If the SOSS_HOME property is unset, the path starts with "null" and the load
                // throws.
                System.load(System.getProperty(INSTALL_PATH_ENV_NAME) + "\\memfile.dll");
                instance=new Windows_OpenFileMapping();
            }
        }
        ByteBuffer buf = instance.openMapping0(mmfName, length);
        // The native side reports failure by returning null, not by throwing.
        if (buf == null) {
            throw new IOException("Failed to open memory mapped file.");
        }
        return buf;
    }
}
