/*
 * Reads one object from the StateServer into a buffer that is kept across calls, growing it only
 * when an object does not fit; callers take the data from getBuffer() and getLength() after each
 * read.
 */
package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.ReadObjectReply;

import java.io.IOException;

class ObjectReaderImpl extends ObjectReader {

    ObjectReaderImpl(int initialSize){
        reusableBuffer = new byte[initialSize];
    }

    @Override
    public void read(StateServerKey key) throws StateServerException {
        DataAccessor da = new DataAccessor(key);
        da.setLockedWhenReading(false);
        ReadObjectReply reply = da.readIntoBuffer(reusableBuffer,true,true);
        this.length = reply.getDataLength();
        // A negative data length from the reply is treated as a failed read.
        if (length < 0) {
            throw new StateServerException(StatusCodes.OP_FAILED, "Error while reading object form StateServer");
        }
        // Only an object longer than the current buffer replaces it, so the buffer never shrinks.
        if (this.length > reusableBuffer.length)
            this.reusableBuffer = reply.getBytes(); //reallocate the buffer
    }

    @Override
    public void close() throws IOException {
        this.reusableBuffer = null;
    }
}
