/*
 * Parses one key-value chunk from the server. initialize reads the 16-byte chunk header, keeps the
 * cookie and key count, and limits the buffer to the declared length. Each readNextKeyValueHeader
 * call then reads one entry header, records the key length, value length and key id, and computes
 * where the next entry starts. Callers read key and value bytes through getStream, which consumes
 * directly from the same buffer, and can realign with skip, setNextKeyPosition or
 * setNextValPosition. Header objects are reused between entries, so one instance parses one chunk
 * at a time.
 */
package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.util.SerializationMode;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class that extracts the key/value header out of the buffer
 */
public class KeyValueChunkWithHeader {
    /**
     * Reads through the outer buffer field, so the stream follows whichever buffer the latest
     * initialize installed.
     */
    private class ByteBufferInputStream extends InputStream {
        @Override
        public int read() throws IOException {
            return buffer.position() < buffer.limit() ? (0xff & buffer.get()) : -1;
        }
    }

    private ByteBuffer buffer;
    private ChunkBuffer chunkBuffer;
    private DataInputStream stream;
    private Structures.HSV_BUF_HDR header;
    private Structures.HSV_KVAL_HDR kvHeader;
    private Structures.HSV_KVAL_FIXEDVAL_HDR kvHeaderFixed;
    private SerializationMode serializationMode;
    /**
     * When set, value lengths come from fixedValueLength and entries use the shorter fixed header.
     */
    private final boolean valueIsFixedLength;
    private final int fixedValueLength;
    private int keyLength;
    private int valueLength;
    /**
     * Taken from the chunk header's hash_id field; it is the value a follow-up request sends back.
     */
    private int cookie;
    private int keyId;
    private int keysLeft;
    /**
     * Absolute offset of the next entry header; 16 right after initialize, the size of the chunk
     * header.
     */
    private int nextEntryPosition;
    private static final Logger _logger = LogManager.getLogger(KeyValueChunkWithHeader.class);

    public KeyValueChunkWithHeader(boolean valueIsFixedLength, int fixedValueLength, SerializationMode sm) {
        this.fixedValueLength = fixedValueLength;
        this.valueIsFixedLength = valueIsFixedLength;
        stream = new DataInputStream(new ByteBufferInputStream());
        header = new Structures.HSV_BUF_HDR();
        // Only the header type that will be read is allocated; the other stays null, and toString
        // shows it as null.
        if (valueIsFixedLength) {
            kvHeaderFixed = new Structures.HSV_KVAL_FIXEDVAL_HDR();
        } else {
            kvHeader = new Structures.HSV_KVAL_HDR();
        }
        this.serializationMode = sm;
    }

    public void initialize(ChunkBuffer chunkBuffer) throws IOException {
        this.chunkBuffer = chunkBuffer;
        buffer = chunkBuffer.getBuffer();
        buffer.position(0);
        Structures.read_HSV_BUF_HDR(buffer, header);


        cookie = header.hash_id;
        keysLeft = header.nkeys;
        // Limiting to buflen makes isEndReached and the bounds checks use the end of the data
        // rather than the buffer capacity.
        buffer.limit(header.buflen);
        nextEntryPosition = 16;
    }

    public boolean readNextKeyValueHeader() throws IOException {
        // Jumps to the next entry whether or not the caller consumed all of the current key and
        // value.
        buffer.position(nextEntryPosition);
        if (keysLeft == 0) {
            // After the last entry the computed next position must fall exactly on the limit.
            if (buffer.position() != buffer.limit())
                throw new IOException("Corrupt key-value chunk. Nkeys = " + header.nkeys);
            return false;
        }

        if (valueIsFixedLength) {
            Structures.read_HSV_KVAL_FIXEDVAL_HDR(buffer, kvHeaderFixed);
            valueLength = fixedValueLength;
            keyLength = kvHeaderFixed.keylen;
            keyId = kvHeaderFixed.key_id;
        } else {
            Structures.read_HSV_KVAL_HDR(buffer, kvHeader);

            valueLength = kvHeader.vallen;

            keyLength = kvHeader.keylen;


            keyId = kvHeader.key_id;

        }



        // Defensive check
        nextEntryPosition = buffer.position() + keyLength + valueLength;
        if (nextEntryPosition > buffer.limit()) {
            throw new IOException("Invalid key-value chunk format: key-values size in the header is less then remaining buffer size. " + this);
        }
        // The count drops only after the entry's bounds are checked.
        keysLeft--;

        return true;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getValLength() {
        return valueLength;
    }

    public void skip(int length) {
        buffer.position(buffer.position() + length);
    }

    public int getCookie() {
        return cookie;
    }

    public int getKeyId() {
        return keyId;
    }

    public int getKeysLeft() {
        return keysLeft;
    }

    public DataInputStream getStream() {
        return stream;
    }

    public boolean isEndReached() {
        return buffer.remaining() == 0;
    }

    public boolean isNextKeyReached() {
        return buffer.position() == nextEntryPosition;
    }

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public ChunkBuffer getChunkBuffer() {
        return chunkBuffer;
    }

    //Calculates the remaining valueLength from the current position
    public int computeValueLength() {
        // Right after the key is read, the position sits at the value start, so this returns the
        // full valueLength.
        return nextEntryPosition - buffer.position();
    }

    public boolean setNextKeyPosition() {
        // nextEntryPosition - valueLength is the end of the key bytes. WRITE_DELIMITED jumps there
        // without a check; DEFAULT returns false if the key reader already passed that point; any
        // other mode returns false.
        if(serializationMode == SerializationMode.WRITE_DELIMITED) {
                this.buffer.position(this.nextEntryPosition - this.valueLength);
                return true;
        } else if(serializationMode == SerializationMode.DEFAULT) {
            if (this.buffer.position() > this.nextEntryPosition - this.valueLength) {
                return false;
            }
            this.buffer.position(this.nextEntryPosition-this.valueLength);
            return true;
        }
        return false;
    }

    public boolean setNextValPosition() {
        if(serializationMode == SerializationMode.WRITE_DELIMITED) {
            // WRITE_DELIMITED moves to the value start without a check. DEFAULT moves to the entry
            // end, or returns false if the position is already past it. Other modes return false.
            this.buffer.position(this.nextEntryPosition - this.valueLength);
            return true;
        } else if(serializationMode == SerializationMode.DEFAULT) {
            if (this.buffer.position() > this.nextEntryPosition) {
                return false;
            }
            this.buffer.position(this.nextEntryPosition);
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "KeyValueChunkWithHeader{" +
                "header=" + header +
                ", kvHeader=" + kvHeader +
                ", kvHeaderFixed=" + kvHeaderFixed +
                ", valueIsFixedLength=" + valueIsFixedLength +
                ", fixedValueLength=" + fixedValueLength +
                ", keyLength=" + keyLength +
                ", valueLength=" + valueLength +
                ", keysLeft=" + keysLeft +
                ", nextEntryPosition=" + nextEntryPosition +
                '}';
    }
}
