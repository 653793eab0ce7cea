package com.gallenia.soss.client.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.UUID;

/**
 * Conversions between primitives and bytes, always low byte first, whatever the platform byte
 * order.
 */
public class BitConverter {

    /**
     * This hashkey is used by Hash_hash for hashing strings.
     */
    private static final int[] HASH_HASHKEY = new int[]{ 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

    /**
     * Always true, so every branch below runs and every put and get method uses little-endian
     * order.
     */
    private static final boolean isLittleEndian = true;
    private static final String characterEncodingAscii = "ASCII";
    private static final String characterEncodingUnicode = "UTF-16LE";

    private BitConverter(){}

    /**
     * Characters outside ASCII are replaced by the encoder and are not kept.
     */
    public static byte[] getBytes(String s) {
        try {
            return s.getBytes(characterEncodingAscii);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes(); // just in case...
        }
    }

    /**
     * Two bytes per UTF-16 code unit, low byte first, with no byte-order mark.
     */
    public static byte[] getBytesUnicode(String s) {
        try {
            return s.getBytes(characterEncodingUnicode);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes(); // just in case...
        }
    }

    public static byte[] getBytes(boolean value) {
        return new byte[] { value ? (byte)1 : (byte)0 };
    }

    /** Converts the Date to a byte array.  Internally, this is done by converting value.getTime() to bytes
     * and storing the bytes in the byte array.
     */
    public static byte[] getBytes(Date value) {

        if (value == null) throw new NullPointerException("Date value must not be null.");
        return getBytes(value.getTime());
    }

    /**
     * For example, 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] getBytes(int value) {

        byte data[] = new byte[4];
        if (isLittleEndian) {
            // this is for IA64, MIPS, Intel, AMD, and any little-endian chip.

            data[0] = (byte)value;
            data[1] = (byte)(value >>> 8);
            data[2] = (byte)(value >>> 16);
            data[3] = (byte)(value >>> 24);
        }
        return data;
    }

    /**
     * Only the low 16 bits are written. Any higher bits of value are dropped.
     */
    public static byte[] getBytesChar(int value) {

        byte data[] = new byte[2];
        if (isLittleEndian) {
            // this is for IA64, MIPS, Intel, AMD, and any little-endian chip.

            data[0] = (byte)value;
            data[1] = (byte)(value >>> 8);
        }
        return data;
    }

    public static byte[] getBytes(long value) {

        byte data[] = new byte[8];
        if (isLittleEndian) {
            // this is for IA64, MIPS, Intel, AMD, and any little-endian chip.

            data[0] = (byte)value;
            data[1] = (byte)(value >>> 8);
            data[2] = (byte)(value >>> 16);
            data[3] = (byte)(value >>> 24);
            data[4] = (byte)(value >>> 32);
            data[5] = (byte)(value >>> 40);
            data[6] = (byte)(value >>> 48);
            data[7] = (byte)(value >>> 56);
        }
        return data;
    }

    /**
     * Uses the raw IEEE 754 bit pattern, so the layout is the same as getBytes(long).
     */
    public static byte[] getBytes(double value) {
        return getBytes(Double.doubleToLongBits(value));
    }

    /**
     * Bytes 0-7 hold the least significant half and bytes 8-15 the most significant half, each
     * little-endian.
     */
    public static byte[] getBytes(UUID value) {
        if (value == null) throw new NullPointerException("UUID value must not be null.");

        long msbs = value.getMostSignificantBits(); //integer upper word
        long lsbs = value.getLeastSignificantBits(); //integer lower word
        byte data[] = new byte[16];

        if (isLittleEndian) {
            // this is for IA64, MIPS, Intel, AMD, and any little-endian chip.

            //integer 2
            data[0] = (byte)lsbs;
            data[1] = (byte)(lsbs >>> 8);
            data[2] = (byte)(lsbs >>> 16);
            data[3] = (byte)(lsbs >>> 24);
            data[4] = (byte)(lsbs >>> 32);
            data[5] = (byte)(lsbs >>> 40);
            data[6] = (byte)(lsbs >>> 48);
            data[7] = (byte)(lsbs >>> 56);

            //integer 1
            data[8] = (byte)msbs;
            data[9] = (byte)(msbs >>> 8);
            data[10] = (byte)(msbs >>> 16);
            data[11] = (byte)(msbs >>> 24);
            data[12] = (byte)(msbs >>> 32);
            data[13] = (byte)(msbs >>> 40);
            data[14] = (byte)(msbs >>> 48);
            data[15] = (byte)(msbs >>> 56);
        }
        return data;
    }

    /**
     * Reads by absolute index, so the buffer's position and its byte order are both ignored.
     */
    public static int getInt(ByteBuffer buf, int offset) {
        return  ((0xFF & buf.get(offset + 3)) << 24) +
                ((0xFF & buf.get(offset + 2)) << 16) +
                ((0xFF & buf.get(offset + 1)) << 8) +
                (0xFF & buf.get(offset));
    }

    /**
     * Masking with 0xFF stops sign extension. Bytes {0x78, 0x56, 0x34, 0x12} give 0x12345678.
     */
    public static int getInt(byte[] array, int offset){
        return  ((0xFF & array[offset + 3]) << 24) +
                ((0xFF & array[offset + 2]) << 16) +
                ((0xFF & array[offset + 1]) << 8) +
                (0xFF & array[offset]);
    }

    /**
     * 0xFFL keeps each term in long arithmetic, so shifts of 32 and more are not reduced modulo
     * 32.
     */
    public static long getLong(byte[] array, int offset){
        return  ((0xFFL & array[offset + 7]) << 56) +
                ((0xFFL & array[offset + 6]) << 48) +
                ((0xFFL & array[offset + 5]) << 40) +
                ((0xFFL & array[offset + 4]) << 32) +
                ((0xFFL & array[offset + 3]) << 24) +
                ((0xFFL & array[offset + 2]) << 16) +
                ((0xFFL & array[offset + 1]) << 8)  +
                (0xFFL & array[offset]);
    }

    public static void putInt(byte [] array, int offset, int value){

        if(isLittleEndian){
            array[offset + 0] = (byte)(value);
            array[offset + 1] = (byte)(value >>> 8);
            array[offset + 2] = (byte)(value >>> 16);
            array[offset + 3] = (byte)(value >>> 24);
        }
    }

    /**
     * Writes at the buffer's position and advances it by 4, ignoring the buffer's byte order.
     */
    public static void putInt(ByteBuffer buffer, int value){

        if(isLittleEndian){
            buffer.put((byte)(value));
            buffer.put((byte)(value >>> 8));
            buffer.put((byte)(value >>> 16));
            buffer.put((byte)(value >>> 24));
        }
    }

    /**
     * The cast restores the sign, so bytes {0xFF, 0xFF} give -1.
     */
    public static short getShort(byte[] array, int offset){
        int ret = ((0xFF & array[offset + 1]) << 8) +
                (0xFF & array[offset]);
        return (short)ret;

    }

    public static void putShort(byte[] array, int offset, short value){
        if(isLittleEndian){
            array[offset + 0] = (byte)(value);
            array[offset + 1] = (byte)(value >>> 8);
        }
    }

    /** Hash two 32-bit unsigned integers into one.
     * This is used in various operations for generating hashes of data,
     * and is intended to be very consistently implemented across the cluster.
     *
     * Changing this function can result in data loss if runtime code uses the
     * new hashing function, but old files used the old hashing function.
     *
     * This implementation is based on the Tiny Encryption Algorithm (TEA).
     * In order to use this as a hashing function, we lose the reversibility.
     *
     * @param v1 The first integer to be hashed.
     * @param v2 The second integer to be hashed.
     * @return The hash value.
     */
    static public int Hash_hash(int v1, int v2)
    {
        // Eight rounds of the TEA mixing step. Int overflow in sum and in the additions wraps as
        // intended, and >>> keeps the right shifts unsigned.
        int y = v1;
        int z = v2;
        int a = HASH_HASHKEY[0];
        int b = HASH_HASHKEY[1];
        int c = HASH_HASHKEY[2];
        int d = HASH_HASHKEY[3];

        int n = 8;

        int sum = 0;
        int delta = 0x9e3779b9;
        while(n-- > 0) {
            sum += delta;

            y += ((z << 4) + a) ^ (z + sum) ^ ((z >>> 5) + b);
            z += ((y << 4) + c) ^ (y + sum) ^ ((y >>> 5) + d);
        }
        // XOR folds both halves into one int, which is why the result cannot be reversed.
        int ret = y ^ z;
        return ret;

    }

    /**
     * Returns the literal "ERROR" instead of throwing if the charset is unsupported.
     */
    static public String getStringFromUnicode(byte[] array){
        String ret = "ERROR";
        try {
            ret = new String(array, characterEncodingUnicode);
        } catch (UnsupportedEncodingException e) {
            // This means characterEncodingUnicode is invalid...
        }
        return ret;
    }

    static public String getStringFromAscii(byte[] array){
        String ret = "ERROR";
        try {
            ret = new String(array, characterEncodingAscii);
        } catch (UnsupportedEncodingException e) {
            // This means characterEncodingAscii is invalid...
        }
        return ret;
    }

    /** Hash a string and return the hash value as a byte[].
     * This is guaranteed to result in consistent hash values
     * across various cluster implementations.
     */
    static public byte[] hashString(String s) {

        try {
            // Hashes the UTF-16LE bytes, so the result differs from a hash of the ASCII form.
            // Returns null if SHA-256 is unavailable.
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(BitConverter.getBytesUnicode(s));
            byte[] result = sha.digest();
            return result;
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }
    }

    /** Hash a string and return the hash value as a int[4].
     * This is guaranteed to result in consistent hash values
     * across various cluster implementations.
     */
    static public int[] hashStringInt(String s) {

        byte[] hash = hashString(s);

        // A SHA-256 digest is 32 bytes. Only the first 16 are used below.
        if(hash.length != 32){
            throw new IllegalArgumentException("Hashing error. Length = " + hash.length);
        }
        int [] result = new int[4];

        // Each word is read little-endian from the next group of 4 bytes.
        result[0] = BitConverter.getInt(hash, 0);
        result[1] = BitConverter.getInt(hash, 4);
        result[2] = BitConverter.getInt(hash, 8);
        result[3] = BitConverter.getInt(hash, 12);

        return result;
    }

    /** Hash a string and return the hash value as a single int.
     * This is guaranteed to result in consistent hash values
     * across various cluster implementations.
     */
    static public int hashStringOneInt(String s) {

        // first expand to int array:
        int[] arr = hashStringInt(s);
        // hashStringInt always returns four entries. The words are then paired 0 with 3 and 2 with
        // 1, and that pairing fixes the hash.
        if (arr.length != 4) throw new IllegalArgumentException("Hashing error. Length = " + arr.length);

        // now we reduce this to a single int value:
        return BitConverter.Hash_hash(BitConverter.Hash_hash(arr[0], arr[3]), BitConverter.Hash_hash(arr[2], arr[1]));
    }

    /** Converts an application name to a hash value.
     * The hash routine here must be the same as the one in the controller code for each version of the software.
     *
     * @param appName The name of the application.
     * The low byte of each char is used; the first 4 chars are hashed, then the next 4 are folded in, and so on
     * using the Hash_hash algorithm.
     * @return The hash value.
     */
    static public int hashAppName(String appName)
    {
        // initialize the hash variables:
        int i = 0;
        // Packs up to four characters with the first in the highest byte, so "ab" gives
        // 0x00006162. Only the low byte of each character is kept.
        int value = 0;

        // Get the first 32-bit value:
        int j = 0;
        while (j < 4 && i < appName.length())
        {
            value = value << 8;
            value += 0xFF & (int)appName.charAt(i);
            i++;
            j++;
        }
        // The first word is hashed with itself. An empty name hashes 0 with 0.
        int last_hash = Hash_hash(value, value);

        // fold all remaining values into this hash.
        while (i < appName.length())
        {
            // A short final group is not padded, so "abcde" folds in 0x00000065 on its own.
            value = 0;
            
            j = 0;
            while (j < 4 && i < appName.length())
            {
                value = value << 8;
                value += 0xFF & (int)appName.charAt(i);
                i++;
                j++;
            }
            last_hash = Hash_hash(last_hash, value);
        }

        // we limit ourselves to a 28 bit value range, allowing the user to OR in the space to
        // get a hashed value which is in a unique range:
        int app_id = (int)(((long)last_hash & 0xFFFFFFFFL) % (long)Constants.SOSSLIB_MAX_APP_ID);
        // The hash is treated as unsigned before the modulo, so the id is always in 0 ..
        // SOSSLIB_MAX_APP_ID - 1.
        return app_id;
    }
}
