/*
 * Turns a byte-array buffer descriptor into a mapped ByteBuffer: getBuffer reads a name and a
 * length from fixed little-endian offsets, adds the platform prefix from Constants, and opens the
 * mapping through Windows_OpenFileMapping or Linux_OpenFileMapping. getFileHomeAddress reads an
 * IPv4 address from the same descriptor. Both methods need a descriptor of at least 40 bytes, or
 * an index exception is thrown.
 */
package com.gallenia.soss.client.memorymappedfiles;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryMappedFiles {

    protected static final Logger _logger = LogManager.getLogger(MemoryMappedFiles.class);
    private static final Object _lock = new Object();

    @SuppressWarnings("Duplicates")
    /**
     * Extract the file home address from the uniqueBufferDescriptor
     */
    public static InetAddress getFileHomeAddress(byte[] uniqueBufferDescriptor) throws UnknownHostException {
        // Bytes 8 to 11 are stored low byte first, so they are reversed into network order; bytes
        // 1, 0, 0, 127 at offsets 8 to 11 give 127.0.0.1.
        byte[] fileHomeAddrBytes = new byte[4];
        //convert as an IP address
        fileHomeAddrBytes[0] = uniqueBufferDescriptor[11];
        fileHomeAddrBytes[1] = uniqueBufferDescriptor[10];
        fileHomeAddrBytes[2] = uniqueBufferDescriptor[9];
        fileHomeAddrBytes[3] = uniqueBufferDescriptor[8];
        return InetAddress.getByAddress(fileHomeAddrBytes);
    }

    /**
     * @return extract necessary information from the unique buffer descriptor to construct and return memory buffer
     * for retrieving data.
     * @throws IOException
     */
    public synchronized static ByteBuffer getBuffer(byte[] uniqueBufferDescriptor) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(uniqueBufferDescriptor);
        // All reads below use absolute offsets, so the buffer's position is never moved and the
        // order must be set first.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        long g1 = bb.getLong(24);
        long g2 = bb.getLong(32);
        int length = bb.getInt(12);

        // Long.toHexString drops leading zeros, so g1 = 255 and g2 = 16 give "ff10", and on Linux
        // the file becomes /dev/shm/soss_ff10.
        StringBuilder mmfName = new StringBuilder(Long.toHexString(g1).toLowerCase() + Long.toHexString(g2).toLowerCase());
        // The OS check runs on every call; any name not starting with "Windows" takes the /dev/shm
        // path.
        if (System.getProperty("os.name").startsWith("Windows")) {
            //Open MMF for windows.
            ByteBuffer buf = null;
            try {
                mmfName.insert(0, Constants.WINDOWS_SYS_MMAP_PREFIX_STR);
                buf = Windows_OpenFileMapping.getMemoryMapFileBuffer(mmfName.toString(), length);
                return buf;
            } catch (Throwable e) {
                // Catching Throwable also wraps errors from loading the native library, which is
                // why the library path is added to the message.
                throw new IOException("Error occurred while opening MMF=" + mmfName.toString() + " length = " + length + " libpath = " + System.getProperty("java.library.path"), e);
            }
        } else {
            mmfName.insert(0, Constants.SOSS_UNIX_SYS_MMAP_PREFIX_STR);
            return Linux_OpenFileMapping.getMemoryMapFileBuffer(mmfName.toString(), length);
        }
    }
}
