/*
 * Lays out an extended header of eight 32-bit fields, followed by up to two variable-length
 * blocks. One block is a key string encoded by BitConverter.getBytesUnicode, and the other is a
 * Blob built from a TypedIndexCollection. The constructor converts both inputs, then setup fills
 * in the marker code, the block count, and each slot's length and type. serializeBody writes only
 * the variable part, and getSize adds both block lengths to the fixed size.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.query.Blob;
import com.gallenia.soss.client.query.TypedIndexCollection;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.Struct;

import java.nio.ByteBuffer;

/**
 * An extended data block that is sent in the body of a request,
 * carrying a key string and/or a blob of index properties.
 */
public class ExtendedDataBlock extends SossStruct {
    Struct.Unsigned32 code = new Struct.Unsigned32();
    Struct.Unsigned32 reserved0 = new Struct.Unsigned32();
    Struct.Unsigned32 reserved1 = new Struct.Unsigned32();
    Struct.Unsigned32 num_blocks = new Struct.Unsigned32();
    Struct.Unsigned32 buflen0 = new Struct.Unsigned32();
    Struct.Unsigned32 block_type0 = new Struct.Unsigned32();
    Struct.Unsigned32 buflen1 = new Struct.Unsigned32();
    Struct.Unsigned32 block_type1 = new Struct.Unsigned32();
    byte[] _keyString;
    Blob _blob;

    public ExtendedDataBlock(String keyString, TypedIndexCollection tic) {
        if (keyString != null)
            _keyString = BitConverter.getBytesUnicode(keyString);
        if (tic != null)
            _blob = new Blob(tic);
        setup();
    }

    private void setup() {
        code.set(Constants.CLMSG_EXTHDR_CODE);

        // When both blocks are present, the properties blob takes slot 0 and the key string takes
        // slot 1, matching the order in serializeBody, which writes the blob first.
        if ((_keyString != null) && (_blob != null)) {
            num_blocks.set(2);
            buflen1.set(_keyString.length);
            block_type1.set(Constants.CLMSG_EXTDATA_KEYSTRING);
            buflen0.set(_blob.size());
            block_type0.set(Constants.CLMSG_EXTDATA_PROPERTIES);

            _blob.setup();
        } else if (_keyString != null) {
            num_blocks.set(1);
            buflen0.set(_keyString.length);
            block_type0.set(Constants.CLMSG_EXTDATA_KEYSTRING);
        } else if (_blob != null) {
            num_blocks.set(1);
            buflen0.set(_blob.size());
            block_type0.set(Constants.CLMSG_EXTDATA_PROPERTIES);
            _blob.setup();
        }
    }

    /**
     * Writes only the block bytes, blob first and then the key string; none of the fixed header
     * fields are written here.
     */
    public void serializeBody(ByteBuffer buf) {
        if (_blob != null) {
            _blob.serialize(buf);
        }
        if (_keyString != null) {
            buf.put(_keyString);
        }
    }

    /**
     * Example: a key string that encodes to 10 bytes with no blob gives size() + 10.
     */
    public int getSize() {
        return size() + (_keyString != null ? _keyString.length : 0) +
                        (_blob != null ? _blob.size() : 0);
    }
}
