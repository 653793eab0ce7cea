/*
 * Packs and parses four fixed-size headers in a ByteBuffer. Each header has a holder class, a read
 * method that fills a holder, and a write method that takes the field values. Fields are encoded
 * little-endian byte by byte through the private helpers, so the buffer's own byte order setting
 * is ignored. Every read and write advances the buffer position by the matching sizeof constant,
 * so the caller must place the position at the header start and leave that many bytes remaining.
 */
package com.gallenia.soss.client.map.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class defines the header structures that are read from and written to shared buffers.
 * Multi-byte fields are stored in little-endian byte order.
 */
public class Structures {
    /**
     * Written as the first byte of three of the headers and checked on read; the key-value list
     * header has a flags byte in its place instead.
     */
    static final byte HSV_MAGIC_BYTE = (byte) 0xA5;
    /**
     * Flags byte (1) plus the 24-bit reserved field (3) plus two 4-byte ints gives 12.
     */
    public static final int sizeof_HSV_KVLIST_HDR = 12;
    public static final int sizeof_HSV_KVAL_HDR = 12;
    /**
     * Magic byte plus 24-bit keylen is 4 bytes, and key_id adds 4.
     */
    public static final int sizeof_HSV_KVAL_FIXEDVAL_HDR = 8;
    public static final int sizeof_HSV_BUF_HDR = 16;

    public static class HSV_KVLIST_HDR {
        public int flags; /* 8 bits */
        public int reserved;
        public int nkeys;
        public int vallen;

        @Override
        public String toString() {
            return "HSV_KVLIST_HDR{" +
                    "flags=" + flags +
                    ", reserved=" + reserved +
                    ", nkeys=" + nkeys +
                    ", vallen=" + vallen +
                    '}';
        }
    }

    public static void read_HSV_KVLIST_HDR(ByteBuffer bbuf, HSV_KVLIST_HDR hdr) {
        // ByteBuffer.get returns a signed byte, so flag values of 0x80 and above arrive negative;
        // for example, 0x80 is read as -128.
        hdr.flags = bbuf.get();
        // Unsigned 24-bit read, so the result ranges from 0 to 16777215.
        hdr.reserved = getInt24Bit(bbuf);
        hdr.nkeys = getInt(bbuf);
        hdr.vallen = getInt(bbuf);
    }

    public static void write_HSV_KVLIST_HDR(ByteBuffer bbuf, byte flags, int reserved, int nkeys, int vallen) {
        bbuf.put(flags);
        putInt24Bit(bbuf, reserved);
        putInt(bbuf, nkeys);
        putInt(bbuf, vallen);
    }

    public static class HSV_KVAL_HDR {
        public int keylen;
        public int key_id;
        public int vallen;

        @Override
        public String toString() {
            return "HSV_KVAL_HDR{" +
                    "keylen=" + keylen +
                    ", key_id=" + key_id +
                    ", vallen=" + vallen +
                    '}';
        }
    }

    /**
     * On a magic mismatch the magic byte has already been consumed and hdr is left untouched.
     */
    public static void read_HSV_KVAL_HDR(ByteBuffer bbuf, HSV_KVAL_HDR hdr) throws IOException {
        byte magic = bbuf.get();
        if (magic != HSV_MAGIC_BYTE) {
            throw new IOException("Magic byte does not match.");
        }
        // keylen travels in 24 bits, so a key length above 16777215 cannot round-trip.
        hdr.keylen = getInt24Bit(bbuf);
        hdr.key_id = getInt(bbuf);
        hdr.vallen = getInt(bbuf);
    }

    public static void write_HSV_KVAL_HDR(ByteBuffer bbuf, int keylen, int key_id, int vallen) {
        bbuf.put(HSV_MAGIC_BYTE);
        putInt24Bit(bbuf, keylen);
        putInt(bbuf, key_id);
        putInt(bbuf, vallen);
    }

    public static class HSV_KVAL_FIXEDVAL_HDR {
        public int keylen;
        public int key_id;

        @Override
        public String toString() {
            return "HSV_KVAL_FIXEDVAL_HDR{" +
                    "keylen=" + keylen +
                    ", key_id=" + key_id +
                    '}';
        }
    }

    public static void read_HSV_KVAL_FIXEDVAL_HDR(ByteBuffer bbuf, HSV_KVAL_FIXEDVAL_HDR hdr) throws IOException {
        byte magic = bbuf.get();
        if (magic != HSV_MAGIC_BYTE) {
            throw new IOException("Magic byte does not match.");
        }
        hdr.keylen = getInt24Bit(bbuf);
        hdr.key_id = getInt(bbuf);
    }

    public static void write_HSV_KVAL_FIXEDVAL_HDR(ByteBuffer bbuf, int keylen, int key_id) {
        bbuf.put(HSV_MAGIC_BYTE);
        putInt24Bit(bbuf, keylen);
        putInt(bbuf, key_id);
    }

    public static class HSV_BUF_HDR {
        public int reserved;
        public int nkeys;
        public int buflen;
        public int hash_id;

        @Override
        public String toString() {
            return "HSV_BUF_HDR{" +
                    "reserved=" + reserved +
                    ", nkeys=" + nkeys +
                    ", buflen=" + buflen +
                    ", hash_id=" + hash_id +
                    '}';
        }
    }

    /**
     * Uses the same layout as the list header, but a checked magic byte takes the place of flags.
     */
    public static void read_HSV_BUF_HDR(ByteBuffer bbuf, HSV_BUF_HDR hdr) throws IOException {
        byte magic = bbuf.get();
        if (magic != HSV_MAGIC_BYTE) {
            throw new IOException("Magic byte does not match.");
        }
        hdr.reserved = getInt24Bit(bbuf);
        hdr.nkeys = getInt(bbuf);
        hdr.buflen = getInt(bbuf);
        hdr.hash_id = getInt(bbuf);
    }

    public static void write_HSV_BUF_HDR(ByteBuffer bbuf, int reserved, int nkeys, int buflen, int hash_id) {
        bbuf.put(HSV_MAGIC_BYTE);
        putInt24Bit(bbuf, reserved);
        putInt(bbuf, nkeys);
        putInt(bbuf, buflen);
        putInt(bbuf, hash_id);
    }

    private static void putInt(final ByteBuffer buffer, final int value) {
        buffer.put((byte) value);
        buffer.put((byte) (value >>> 8));
        buffer.put((byte) (value >>> 16));
        buffer.put((byte) (value >>> 24));
    }

    /**
     * Keeps only the low 24 bits; for example, 0x01000005 is written as 05 00 00 and reads back as
     * 5.
     */
    private static void putInt24Bit(final ByteBuffer buffer, final int value) {
        buffer.put((byte) value);
        buffer.put((byte) (value >>> 8));
        buffer.put((byte) (value >>> 16));
    }

    /**
     * Masking with 0xFF undoes the sign extension of each byte; otherwise byte 0xFF would add -1.
     * Bytes 78 56 34 12 give 0x12345678, and a top byte of 0x80 or more yields a negative int.
     */
    private static int getInt(final ByteBuffer buffer) {
        return (0xFF & buffer.get()) +
                ((0xFF & buffer.get()) << 8) +
                ((0xFF & buffer.get()) << 16) +
                ((0xFF & buffer.get()) << 24);
    }

    private static int getInt24Bit(final ByteBuffer buffer) {
        return (0xFF & buffer.get()) +
                ((0xFF & buffer.get()) << 8) +
                ((0xFF & buffer.get()) << 16);
    }

}
