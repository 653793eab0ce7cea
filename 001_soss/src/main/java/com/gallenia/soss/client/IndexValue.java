package com.gallenia.soss.client;

import com.gallenia.soss.client.util.BitConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * An <b>IndexValue</b> represents an immutable value for a grid index.
 * <p>IndexValue objects are guaranteed to be correctly serializable.</p>
 *
 *
 */
public final class IndexValue implements Externalizable {
    private static final long serialVersionUID = 1L;

    /**
     * An IndexValue cannot be larger than 32 bytes (256 bits).
     */
    public static final int MaxValueByteLength = 32;

    private byte[] _value;

    private static MessageDigest _messageDigest = null;

    /**
     * Public because object stream deserialization of an Externalizable class needs it;
     * readExternal then fills the value.
     */
    public IndexValue() {
        _value = null;
    }

    /**
     * Creates an IndexValue wrapping a Boolean.
     * @param value The Boolean value to be used as an index
     */
    public IndexValue(boolean value) {
        _value = BitConverter.getBytes(value);
    }

    /**
     * Creates an IndexValue wrapping a Date.
     * @param value The Date object to be used as an index
     */
    public IndexValue(Date value) {
        _value = BitConverter.getBytes(value);
    }

    /**
     * Creates an IndexValue wrapping a UUID.
     * @param value The UUID object to be used as an index
     */
    public IndexValue(UUID value) {
        _value = BitConverter.getBytes(value);
    }

    /**
     * Creates an IndexValue wrapping a signed integral of 32 bits.
     * @param value The number to be used as an index
     */
    public IndexValue(int value) {
        _value = BitConverter.getBytes(value);
    }

    /**
     * Creates an IndexValue wrapping a signed integral of 64 bits.
     * @param value The number to be used as an index
     */
    public IndexValue(long value) {
        _value = BitConverter.getBytes(value);
    }

    /**
     * Creates an IndexValue wrapping a String.
     * <p>The SHA-256 hash of the String's UTF-16LE bytes is stored in the IndexValue.</p>
     *
     * @param value The String object to be used as an index
     */
    public IndexValue(String value) {
        // hash the string's characters, each written low byte first.

        try {

            MessageDigest md = getMessageDigest();
            synchronized (md) {

                ByteArrayOutputStream sink = new ByteArrayOutputStream(MaxValueByteLength);

                DataOutputStream out = new DataOutputStream(new DigestOutputStream(sink, md));


                // Each char goes in low byte first, so 'A' (0x0041) adds 0x41 then 0x00. Characters
                // are hashed as UTF-16 code units, with no length prefix.
                for (int i = 0; i < value.length(); i++) {
                    int ch = value.charAt(i);
                    out.writeByte(ch & 0xFF);
                    out.writeByte((ch >>> 8) & 0xFF);
                }

                // Every written byte must have passed through the DigestOutputStream before digest()
                // is taken. The sink only receives a copy of the bytes and is never read.
                out.flush();

                // SHA-256 yields 32 bytes, exactly MaxValueByteLength, so a string index always fills
                // the whole value. digest() also resets the shared digest for the next use.
                _value = md.digest();
            }
        } catch (IOException e) {
            // this should not be possible
            throw new AssertionError(e);
        }
    }

    /**
     * Creates an IndexValue wrapping a byte array. The array must have length less than or equal to MaxValueByteLength.
     * @param value The array to be used as an index
     */
    public IndexValue(byte[] value) {
        if (value == null)
            throw new NullPointerException("value must not be null.");
        if (value.length > MaxValueByteLength)
            throw new IllegalArgumentException("byte array must have length less than or equal to " + MaxValueByteLength);

        _value = new byte[value.length];
        System.arraycopy(value, 0, _value, 0, value.length);
    }

    /**
     * Creates an IndexValue wrapping part of a byte array. The count must be less than or equal to MaxValueByteLength
     * and the array must hold at least position + count bytes.
     * @param value The array to be used as an index
     * @param position The offset at which the copying starts
     * @param count The number of bytes to copy
     */
    public IndexValue(byte[] value, int position, int count) {
        if (value == null)
            throw new NullPointerException("value must not be null.");
        if (position < 0)
            throw new IllegalArgumentException("position cannot be negative");
        if (count > MaxValueByteLength)
            throw new IllegalArgumentException("count must be less than or equal to " + MaxValueByteLength);
        if (position + count > value.length)
            throw new IllegalArgumentException("byte array length less than position + count");

        _value = new byte[count];
        System.arraycopy(value, position, _value, 0, count);
    }

    /**
     * Copies the value of this IndexValue into the specified array. The array must have room for this value's bytes from the specified index.
     * @param target The array into which to place this IndexValue
     * @param index The index at which to place the IndexValue
     */
    public void CopyTo(byte[] target, int index) {
        // Only the stored bytes are copied, not the zero padding. A target without room from index
        // throws IndexOutOfBoundsException.
        System.arraycopy(_value, 0, target, index, _value.length);
    }

    /**
     * Gets a copy of this IndexValue's data, zero-padded to MaxValueByteLength bytes.
     * @return this IndexValue's data as a byte array
     */
    public byte[] getBytes() {
        // The result is always 32 bytes and is a fresh array, so callers cannot change this value.
        byte[] ret = new byte[MaxValueByteLength];
        System.arraycopy(_value, 0, ret, 0, _value.length);
        return ret;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        if (_value == null)
            return 0;

        int result = 1;
        // Hashing runs over all MaxValueByteLength positions, with missing bytes taken as zero.
        // This keeps hashCode consistent with equals, which treats {1} and {1, 0} as equal.
        for (int i = 0; i < MaxValueByteLength; i++) {
            byte element = i < _value.length ? _value[i] : 0;

            result = prime * result + element;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IndexValue other = (IndexValue) obj;


        // Trailing zero bytes count as padding: shorter values compare as if zero-filled to 32
        // bytes, matching getBytes().
        for (int i = 0; i < MaxValueByteLength; i++) {
            byte thisElem = i < _value.length ? _value[i] : 0;
            byte otherElem = i < other._value.length ? other._value[i] : 0;

            if (thisElem != otherElem)
                return false;
        }
        return true;
    }

    private static MessageDigest getMessageDigest() {
        if (_messageDigest == null) {
            MessageDigest md;
            try {
                // Every Java platform must provide SHA-256, so its absence is treated as
                // impossible. The instance is created once and shared by all IndexValues.
                md = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                throw new AssertionError(e);
            }
            _messageDigest = md;
        }

        return _messageDigest;
    }

    public static IndexValue deserialize(ObjectInput stream) throws IOException {
        IndexValue iv = new IndexValue();
        iv.readExternal(stream);
        return iv;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException {
        // Only an instance made by the no-argument constructor, with _value still null, may be
        // filled. This is why deserialize starts from that constructor.
        if (_value != null)
            throw new IllegalStateException("IndexValues are immutable");
        // The wire format is a 2-byte length followed by the raw bytes, as written by
        // writeExternal, with no padding.
        _value = new byte[in.readShort()];
        in.readFully(_value);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
       out.writeShort(_value.length);
       out.write(_value);
    }
}
