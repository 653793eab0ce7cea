/*
 * Holds a fixed-layout object key in a struct buffer: app_id, a 16-bit flags word and a reserved
 * word, then two 16-byte identifiers with ext_obj_id placed before obj_id, as verifyOffsets
 * checks. set builds this layout from a StateServerKey, putting the first 16 key bytes into obj_id
 * and the rest into ext_obj_id while deriving the flag bits; toStateServerKey converts back. The
 * flags drive equality, hashing, the key byte stream and getPartitionNumber. Externalizable reads
 * and writes the raw struct bytes, and the iterator decodes successive keys from a buffer into one
 * reused instance.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerKeyAdapter;
import com.gallenia.soss.client.messaging.ClientConfiguration;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.SossUnion;
import com.gallenia.soss.client.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;

import org.junit.Assert;

public final class SossObjKey extends SossStruct implements Serializable, Externalizable, StateServerKeyAdapter {

   /**
    * Bit values for the 16-bit flags field. value() narrows each one to a short so it can be OR-ed
    * into or masked against flags. set derives only USE_EXT_ID, HAS_EXTDATA, SELECT_PART and
    * IS_CHUNK.
    */
   enum FlagValues {
      SOSSKEY_FLAG_IS_SESSION   (0x0001),
      SOSSKEY_FLAG_USE_EXT_ID   (0x0002),
      SOSSKEY_FLAG_DEACT_DEP    (0x0004),
      SOSSKEY_FLAG_TYPEI_VALID  (0x0008),
      SOSSKEY_FLAG_HAS_EXTDATA  (0x0010),  /* ext_obj_id can hold extended app data instead of ext obj ID */
      SOSSKEY_FLAG_SELECT_PART  (0x0020),  /* special partitioning: object ID twiddling */
      SOSSKEY_FLAG_IS_CHUNK     (0x0040);  /* special object ID for chunked-clients */

      private int _value;

      FlagValues(int value) {
         _value = value;
      }

      public short value() {
         return (short)_value;
      }
   };
    
    /**
     * A 16-byte union: s32_comp and s8_comp are two overlapping views of the same bytes, both
     * starting at the union's position, so a write through one view changes the other.
     */
    static class ObjId extends SossUnion {
        private final Int32[] s32_comp = array(new Int32[4]);
        private final Int8[] s8_comp = array(new Int8[16]);

        /**
         * Reads the shared backing array directly from the union's position and checks all 16
         * bytes, rather than going through the field views.
         */
        boolean isZero() {
            byte[] thisBuf = array();
            int thisOffset = getByteBufferPosition();

            for (int i = thisOffset; i < thisOffset + 16; i++) {
                if (thisBuf[i] != 0)
                    return false;
            }

            return true;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ObjId))
                return false;

            ObjId otherObjId = (ObjId)other;

            byte[] thisBuf = array();
            int thisOffset = getByteBufferPosition();

            byte[] otherBuf = otherObjId.array();
            int otherOffset = otherObjId.getByteBufferPosition();

            for (int i = 0; i < 16; i++) {
                if (thisBuf[thisOffset + i] != otherBuf[otherOffset + i])
                    return false;
            }
            return true;
        }
        @Override
        public int hashCode() {
            final int PRIME = 31;
            int result = 1;
            result = PRIME * result + s32_comp[0].get();
            result = PRIME * result + s32_comp[1].get();
            result = PRIME * result + s32_comp[2].get();
            result = PRIME * result + s32_comp[3].get();
            return result;
        }
    };
    
    private final Int32 app_id = new Int32();  /* user specified part of object key */
    private final Int16 flags = new Int16();   /* bitmap of flags values */
    private final Int16 reserved = new Int16();
    private final ObjId ext_obj_id = inner(new ObjId());  /* appl specified extension */
    private final ObjId obj_id = inner(new ObjId());  /* library specified id */

    private static final long serialVersionUID = 1L;

    /**
     * Partition number of an all-zero key, filled in once at class load; getPartitionNumber
     * compares against it to map the null key to -1.
     */
    private static int nullObjIdPartitionNumber = -1;

    static { // calculate partition of null key
        // While this call runs the field still holds -1, but the hashing path yields only 0..1023,
        // so the null-key substitution cannot fire here. The stored value reflects the
        // ignore-app-id setting as read at class load.
        nullObjIdPartitionNumber = new SossObjKey().getPartitionNumber();
    }

    public SossObjKey() {
    }

    public SossObjKey(StateServerKey key) {
        set(key);
    }

    /**
     * Flags are rebuilt from scratch, so any bits already in the struct are replaced. Example: a
     * 20-byte key puts bytes 0..15 in obj_id, zeroes ext_obj_id, copies bytes 16..19 into its
     * first four bytes and sets USE_EXT_ID. An 8-byte key leaves obj_id holding 8 key bytes and 8
     * zeros, with ext_obj_id zeroed.
     */
    void set(StateServerKey key) {
        if (key == null)
            throw new NullPointerException("key must not be null.");

        /* copy caller's app ID */
        int appId = key.getAppId();

        short flagsValue = 0;
        if (!StateServerKey.isAppIdValid(appId))
            throw new IllegalArgumentException("appId must be non-negative and less than 268435455");

        /* get key size */
        int keySize = key.getKeySize();

        /* put data in struct buffer */
        byte[] structBuffer = array();
        int offset = obj_id.getByteBufferPosition();

        /* clear out the struct key */
        if (keySize < 16) {
            // Zeroing is needed only when the key will not overwrite all 16 bytes, so that bytes
            // from a previous key cannot remain.
            Arrays.fill(structBuffer, offset, offset + 16, (byte)0);
        }

        /* copy object key into struct */
        key.copyBytesTo(0, structBuffer, offset, Math.min(keySize, 16));

        offset = ext_obj_id.getByteBufferPosition();

        // Likewise, the extension area is cleared unless the key fills both 16-byte halves, that
        // is, 32 bytes.
        if (keySize < 32) {
            Arrays.fill(structBuffer, offset, offset + 16, (byte)0);
        }

        if (keySize > 16) {
            key.copyBytesTo(16, structBuffer, offset, keySize - 16);
            flagsValue |= FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value();
        }

        if (key.hasKeyString())
            flagsValue |= FlagValues.SOSSKEY_FLAG_HAS_EXTDATA.value();

        if (!key.useKeyHashing())
            flagsValue |= FlagValues.SOSSKEY_FLAG_SELECT_PART.value();

        if (key.isChunkObject())
            flagsValue |= FlagValues.SOSSKEY_FLAG_IS_CHUNK.value();

        flags.set(flagsValue);
        app_id.set(appId);
    }
    /**
     * Set object id to an object array
     * @param oa
     */
    public void set (ObjectArray oa) {
        if (oa.count > size())
            throw new IllegalArgumentException ("Array is to big to fit in the key");
        byte[] structBuffer = array();
        int offset = getByteBufferPosition();
        Arrays.fill(structBuffer, offset, offset + size(), (byte)0);
        System.arraycopy(oa.bytes, oa.offset, structBuffer, offset, oa.count);
    }
    /**
     * @return true if all object id values are zeros
     */
    public boolean isNullKey() {
        // The reserved word is not part of this test.
        return app_id.get() == 0 && obj_id.isZero() && ext_obj_id.isZero() && flags.get() == 0;
    }

    public boolean isExtendedKey() {
        return (flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) != 0;
    }

    @Override
    public boolean hasKeyString() {
        return (flags.get() & FlagValues.SOSSKEY_FLAG_HAS_EXTDATA.value()) != 0;
    }

    @Override
    public boolean useKeyHashing() {
        // The sense is inverted: hashing is used unless SELECT_PART is set.
        return (flags.get() & FlagValues.SOSSKEY_FLAG_SELECT_PART.value()) == 0;
    }

    @Override
    public boolean isChunkObject() {
        return (flags.get() & FlagValues.SOSSKEY_FLAG_IS_CHUNK.value()) != 0;
    }

    /**
     * Conversion from this key is treated as unable to fail, so a StateServerException is rethrown
     * as an AssertionError rather than declared.
     */
    public StateServerKey toStateServerKey() {
        try {
            return new StateServerKey(this);
        }
        catch (StateServerException exc) {
            throw new AssertionError(exc);
        }
    }

    /**
     * Only the USE_EXT_ID bit of the flags takes part. Other flag bits and the reserved word are
     * ignored, and ext_obj_id is compared only when both keys are extended. Example: two keys with
     * equal app_id and obj_id, one of them with HAS_EXTDATA set, compare equal.
     */
    public boolean equals(Object other) {
        if (!(other instanceof SossObjKey))
            return false;

        SossObjKey otherKey = (SossObjKey) other;

        if ((flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) != (otherKey.flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()))
            return false;

        return app_id.get() == otherKey.app_id.get() &&
               obj_id.equals(otherKey.obj_id) &&
               (
                  (flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) == 0 ||
                  ext_obj_id.equals(otherKey.ext_obj_id)
               );
    }

    /**
     * Uses the same parts as equals: app_id, the USE_EXT_ID bit, obj_id, and ext_obj_id only when
     * extended. Equal keys therefore hash alike.
     */
    public int hashCode() {
        return app_id.get() ^ (flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) ^ obj_id.hashCode() ^ ((flags.get() & FlagValues.SOSSKEY_FLAG_USE_EXT_ID.value()) != 0 ? ext_obj_id.hashCode() : 0);
    }

    /**
     * Renders the decimal app_id, then the obj_id bytes in hex inside brackets; for extended keys
     * a colon and the ext_obj_id hex are appended.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer (60);
        sb.append (app_id.get());
        sb.append ('[');
        sb.append (StringUtils.toHexString(array(), obj_id.getByteBufferPosition(), 16, true));

        if (isExtendedKey()) {
            sb.append (':');
            sb.append (StringUtils.toHexString(array(), ext_obj_id.getByteBufferPosition(), 16, true));
        }
        sb.append (']');
        return sb.toString();
    }

    /* (non-Javadoc)
    * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
    */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads exactly size() bytes straight into the struct's buffer, the same byte count
        // writeExternal emits; readFully fails with an EOFException if the stream ends early.
        int s = size();

        in.readFully(array(), getByteBufferPosition(), s);

    }

    /* (non-Javadoc)
* @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
*/
    public void writeExternal(ObjectOutput out) throws IOException {
        out.write(array(), getByteBufferPosition(), size());
    }

    public static Iterator<StateServerKey> getIterator(ByteBuffer buf) {
        return new SossObjKeyIterator(buf);
    }


    /**
     * hasNext only asks whether bytes remain, so the buffer must hold whole keys back to back.
     * next decodes each key into the single shared instance and converts it before returning.
     */
    private static class SossObjKeyIterator implements Iterator<StateServerKey>{

        SossObjKey key = new SossObjKey();
        ByteBuffer buf;

        SossObjKeyIterator(ByteBuffer buf){
            this.buf = buf;
        }

        public boolean hasNext() {
            return buf.hasRemaining();
        }

        public StateServerKey next() {

            key.deserialize(buf);
            return key.toStateServerKey();
        }

        public void remove() {
            throw new UnsupportedOperationException("remove not supported for SossObjKeyIterators");
        }
    }

    @Override
    public int getAppId() {
        return app_id.get();
    }

    /**
     * Returns the value it replaced. Unlike set, it does not pass the new value through
     * isAppIdValid, and it leaves the flags alone.
     */
    public int replaceAppId(int appId) {
        int oldValue = app_id.get();
        app_id.set(appId);
        return oldValue;
    }

    @Override
    public String getAppName() {
        return null;
    }

    @Override
    public String getDisplayString() {
        return null;
    }

    // streams the 16 bytes of obj_id followed by the 16 bytes of ext_obj_id
    private class ExtendedKeyStream extends InputStream {
        byte[] structArray = array();
        int offset = obj_id.getByteBufferPosition();
        int count = 0;
        @Override
        public int available() throws IOException{
            return 32 - count;
        }
        @Override
        public int read() throws IOException {
            if (count == 32)
                return -1;
            if (count == 16)
                offset = ext_obj_id.getByteBufferPosition() - 16;
            // Masked to 0..255 as InputStream.read requires, which leaves -1 free to signal end of
            // stream.
            return 0xff & (int)structArray[offset + count++];
        }
    }

    @Override
    public InputStream getKeyByteStream() {
        // Non-extended keys stream only the 16 obj_id bytes.
        if (isExtendedKey())
            return new ExtendedKeyStream();
        else
            return new ByteArrayInputStream(array(), obj_id.getByteBufferPosition(), 16);
    }

    /**
     * Reads obj_id bytes 0..7 as a little-endian long: the buffer is filled in order, rewound to
     * 0, then read with the byte order switched.
     */
    public long getSimulationNextTime() {

        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(Long.SIZE/8);

        for (int i = 0; i < buffer.capacity(); i++)
            buffer.put(obj_id.s8_comp[i].get());
        buffer.position(0);

        return buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Only obj_id bytes 8..11 are copied, into the first four slots of an eight-byte buffer whose
     * other slots stay zero, so the result is an unsigned 32-bit value. Example: bytes FF FF FF FF
     * give 4294967295, not -1.
     */
    public long getSimulationIterationSize() {

        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(Long.SIZE/8);

        for (int i = Long.SIZE/8; i < Long.SIZE/8 + Integer.SIZE/8; i++)
            buffer.put(obj_id.s8_comp[i].get());
        buffer.position(0);

        return buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    /**
     * Uses the same scheme for bytes 12..15. Example: bytes 01 00 00 00 give 1.
     */
    public long getSimulationFlags() {

        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(Long.SIZE/8);

        for (int i = 12; i < 16; i++)
            buffer.put(obj_id.s8_comp[i].get());
        buffer.position(0);

        return buffer.order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    @Override
    public int getRegisteredAccessorFactoryId() {
        return 0;
    }

    /**
     * With SELECT_PART set, the first 32-bit component of obj_id is returned exactly as stored,
     * with no reduction to a range. For app_id 1073741824, the second component of ext_obj_id is
     * used directly. Otherwise the halves of obj_id are folded by XOR and hashed, the extension's
     * hash is mixed in for extended keys, and the result is reduced modulo 1024.
     */
    public int getPartitionNumber() {
        int partno;

        if (!useKeyHashing()) {
            partno = obj_id.s32_comp[0].get();
        }
        else if (app_id.get() == 1073741824) {
            partno = ext_obj_id.s32_comp[1].get();
        }
        else {
            partno = BitConverter.Hash_hash(obj_id.s32_comp[0].get() ^ obj_id.s32_comp[1].get(), obj_id.s32_comp[2].get() ^ obj_id.s32_comp[3].get());

            if (isExtendedKey()) {
                int ext_hash = BitConverter.Hash_hash(ext_obj_id.s32_comp[0].get() ^ ext_obj_id.s32_comp[1].get(),
                        ext_obj_id.s32_comp[2].get() ^ ext_obj_id.s32_comp[3].get());

                partno = BitConverter.Hash_hash(partno, ext_hash);
            }

            if (ClientConfiguration.getIgnoreAppId() == 0) {
                // Masking with 0xffffffffL treats the hash as unsigned before the modulo, so the
                // result lies in 0..1023. Example: a hash of -5 becomes 4294967291, and 4294967291
                // % 1024 is 1019. Only the low 28 bits of app_id are mixed in.
                partno = (int)((BitConverter.Hash_hash(partno, app_id.get() & 0x0fffffff) & 0xffffffffL) % 1024L);
            }
            else {
                // When app IDs are ignored, the identifier hash alone picks the partition, reduced
                // the same way.
                partno = (int) ((partno & 0xffffffffL) % 1024);
            }

        }

        // The cheap comparison runs first, so isNullKey is evaluated only when the number matches;
        // an all-zero key then reports -1 instead of a real partition.
        if (partno == nullObjIdPartitionNumber && isNullKey()) {
            partno = -1;
        }

        return partno;
    }

    /**
     * Layout checks using JUnit assertions, for a struct at offset 0.
     */
    void verifyOffsets() {
        verifyOffsets(0);
    }

    /**
     * Asserts each field's position relative to offset. Both union views of each identifier must
     * start at the same place, which confirms they overlap; ext_obj_id occupies 8..23, ahead of
     * obj_id at 24..39.
     */
    void verifyOffsets(int offset) {

        Assert.assertEquals ("app_id"               , offset +  0, app_id              .position());
        Assert.assertEquals ("flags"                , offset +  4, flags               .position());
        Assert.assertEquals ("reserved"             , offset +  6, reserved            .position());
        Assert.assertEquals ("ext_obj_id.u32_comp[ 0]"    , offset +  8, ext_obj_id.s32_comp[ 0] .position());
        Assert.assertEquals ("ext_obj_id.s32_comp[ 1]"    , offset + 12, ext_obj_id.s32_comp[ 1] .position());
        Assert.assertEquals ("ext_obj_id.s32_comp[ 2]"    , offset + 16, ext_obj_id.s32_comp[ 2] .position());
        Assert.assertEquals ("ext_obj_id.s32_comp[ 3]"    , offset + 20, ext_obj_id.s32_comp[ 3] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 0]"     , offset +  8, ext_obj_id.s8_comp [ 0] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 1]"     , offset +  9, ext_obj_id.s8_comp [ 1] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 2]"     , offset + 10, ext_obj_id.s8_comp [ 2] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 3]"     , offset + 11, ext_obj_id.s8_comp [ 3] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 4]"     , offset + 12, ext_obj_id.s8_comp [ 4] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 5]"     , offset + 13, ext_obj_id.s8_comp [ 5] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 6]"     , offset + 14, ext_obj_id.s8_comp [ 6] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 7]"     , offset + 15, ext_obj_id.s8_comp [ 7] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 8]"     , offset + 16, ext_obj_id.s8_comp [ 8] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[ 9]"     , offset + 17, ext_obj_id.s8_comp [ 9] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[10]"     , offset + 18, ext_obj_id.s8_comp [10] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[11]"     , offset + 19, ext_obj_id.s8_comp [11] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[12]"     , offset + 20, ext_obj_id.s8_comp [12] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[13]"     , offset + 21, ext_obj_id.s8_comp [13] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[14]"     , offset + 22, ext_obj_id.s8_comp [14] .position());
        Assert.assertEquals ("ext_obj_id.s8_comp[15]"     , offset + 23, ext_obj_id.s8_comp [15] .position());
        Assert.assertEquals ("obj_id.s32_comp[ 0]"        , offset + 24, obj_id.s32_comp     [ 0] .position());
        Assert.assertEquals ("obj_id.s32_comp[ 1]"        , offset + 28, obj_id.s32_comp     [ 1] .position());
        Assert.assertEquals ("obj_id.s32_comp[ 2]"        , offset + 32, obj_id.s32_comp     [ 2] .position());
        Assert.assertEquals ("obj_id.s32_comp[ 3]"        , offset + 36, obj_id.s32_comp     [ 3] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 0]"         , offset + 24, obj_id.s8_comp      [ 0] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 1]"         , offset + 25, obj_id.s8_comp      [ 1] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 2]"         , offset + 26, obj_id.s8_comp      [ 2] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 3]"         , offset + 27, obj_id.s8_comp      [ 3] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 4]"         , offset + 28, obj_id.s8_comp      [ 4] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 5]"         , offset + 29, obj_id.s8_comp      [ 5] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 6]"         , offset + 30, obj_id.s8_comp      [ 6] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 7]"         , offset + 31, obj_id.s8_comp      [ 7] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 8]"         , offset + 32, obj_id.s8_comp      [ 8] .position());
        Assert.assertEquals ("obj_id.s8_comp[ 9]"         , offset + 33, obj_id.s8_comp      [ 9] .position());
        Assert.assertEquals ("obj_id.s8_comp[10]"         , offset + 34, obj_id.s8_comp      [10] .position());
        Assert.assertEquals ("obj_id.s8_comp[11]"         , offset + 35, obj_id.s8_comp      [11] .position());
        Assert.assertEquals ("obj_id.s8_comp[12]"         , offset + 36, obj_id.s8_comp      [12] .position());
        Assert.assertEquals ("obj_id.s8_comp[13]"         , offset + 37, obj_id.s8_comp      [13] .position());
        Assert.assertEquals ("obj_id.s8_comp[14]"         , offset + 38, obj_id.s8_comp      [14] .position());
        Assert.assertEquals ("obj_id.s8_comp[15]"         , offset + 39, obj_id.s8_comp      [15] .position());
    }
}
