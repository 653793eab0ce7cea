/*
 * Opens a named shared-memory file under /dev/shm and maps it read-write into a ByteBuffer of the
 * requested size, for MemoryMappedFiles to use on non-Windows systems. A static counter records
 * how many mappings succeeded, and that number is reported in the IOException when a file cannot
 * be opened.
 */
package com.gallenia.soss.client.memorymappedfiles;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("ALL")
public class Linux_OpenFileMapping {

    private static final String SHM_DIRECTORY = "/dev/shm/";

    //Keeps track of how many mmfs have been opened, reported when opening fails.
    private static final AtomicInteger mmfInUse = new AtomicInteger(0);

    public static ByteBuffer getMemoryMapFileBuffer(String mmfName, int size) throws IOException{
        try {
            // Mode "rw" creates the file if it is absent; a missing directory or denied access
            // raises FileNotFoundException, which is caught below.
            RandomAccessFile file = new RandomAccessFile(SHM_DIRECTORY + mmfName, "rw");
            try {
                // Grows or truncates the file to exactly size bytes, so the mapping below never
                // reaches past the end of the file.
                file.setLength(size);

                FileChannel channel = file.getChannel();
                ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, size);

                // A mapping stays valid after its channel and file are closed, so both can be
                // released before the buffer is returned.
                channel.close();

                mmfInUse.incrementAndGet();

                return buffer;
            } finally {
                file.close();
            }
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException is wrapped with the count; other IOExceptions from
            // setLength or map pass through unchanged.
            throw new IOException(("Cannot open MMF. Number of MMF opened = "+ mmfInUse.get()), e);
        }
    }
}
