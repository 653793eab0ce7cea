package com.gallenia.soss.client.util;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Lays out a C-style struct on a {@link ByteBuffer}. Members take their place in declaration order
 * as they are constructed, each aligned to its natural alignment; the members of a union all start
 * at offset 0. Nested structs ({@link #inner}) and arrays ({@link #array}) share the buffer of the
 * outermost struct, which is allocated on first use.
 */
public class Struct {

    /**
     * Creates the elements of a struct array.
     */
    public interface InstanceFactory<S> {
        S createInstance();
    }

    private ByteBuffer _byteBuffer = null;
    private Struct _outer = null;
    private int _outerOffset = 0;
    /**
     * Next free offset, the end of the laid out members and their largest alignment.
     */
    private int _cursor = 0;
    private int _end = 0;
    private int _alignment = 1;
    /**
     * Above 0 while an array is laid out: its elements follow each other even in a union.
     */
    private int _arrayDepth = 0;

    public Struct() {
    }

    /**
     * The struct's size in bytes, padded to its alignment as a C compiler does.
     */
    public final int size() {
        return align(_end, _alignment);
    }

    public ByteBuffer getByteBuffer() {
        if (_outer != null) {
            return _outer.getByteBuffer();
        }
        if (_byteBuffer == null) {
            _byteBuffer = newBuffer(size());
            _byteBuffer.order(byteOrder());
        }
        return _byteBuffer;
    }

    /**
     * Position of this struct within the buffer of the outermost struct.
     */
    public final int getByteBufferPosition() {
        return _outer == null ? 0 : _outer.getByteBufferPosition() + _outerOffset;
    }

    public boolean isUnion() {
        return false;
    }

    public ByteOrder byteOrder() {
        return ByteOrder.nativeOrder();
    }

    protected ByteBuffer newBuffer(int capacity) {
        return ByteBuffer.allocate(capacity);
    }

    public final Struct outerStruct() {
        return _outer;
    }

    protected <S extends Struct> S inner(S struct) {
        Struct s = struct;
        s._outer = this;
        s._outerOffset = place(s._alignment, s.size());
        return struct;
    }

    protected <S extends Struct> S[] array(S[] structs) {
        return array(structs, null);
    }

    protected <S extends Struct> S[] array(S[] structs, InstanceFactory<S> factory) {
        beginArray();
        for (int i = 0; i < structs.length; i++) {
            if (structs[i] == null) {
                structs[i] = factory.createInstance();
            }
            inner(structs[i]);
        }
        _arrayDepth--;
        return structs;
    }

    protected <M extends Member> M[] array(M[] members) {
        beginArray();
        fillArray(members);
        _arrayDepth--;
        return members;
    }

    /**
     * Creates the members of an array in its empty slots; each takes its place as it is created.
     */
    @SuppressWarnings("unchecked")
    protected <M extends Member> void fillArray(M[] members) {
        try {
            Constructor<?> c = members.getClass().getComponentType().getDeclaredConstructor(Struct.class);
            for (int i = 0; i < members.length; i++) {
                if (members[i] == null) {
                    members[i] = (M) c.newInstance(this);
                }
            }
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create array members of " + members.getClass(), e);
        }
    }

    private void beginArray() {
        if (isUnion() && _arrayDepth == 0) {
            _cursor = 0;
        }
        _arrayDepth++;
    }

    private int place(int alignment, int size) {
        int offset = (isUnion() && _arrayDepth == 0) ? 0 : align(_cursor, alignment);
        _cursor = offset + size;
        _end = Math.max(_end, _cursor);
        _alignment = Math.max(_alignment, alignment);
        return offset;
    }

    private static int align(int offset, int alignment) {
        return (offset + alignment - 1) / alignment * alignment;
    }

    /**
     * A field of the struct, placed when it is constructed.
     */
    public class Member {
        private final int _offset;

        /**
         * @param alignment the member's alignment in bytes
         * @param nbrOfBits the bits its value uses
         * @param capacity the bits it takes in the struct
         */
        protected Member(int alignment, int nbrOfBits, int capacity) {
            _offset = place(alignment, capacity / 8);
        }

        public final Struct struct() {
            return Struct.this;
        }

        /**
         * Offset of this member within its own struct.
         */
        public final int offset() {
            return _offset;
        }

        /**
         * Position of this member within the buffer of the outermost struct.
         */
        public final int position() {
            return getByteBufferPosition() + _offset;
        }
    }

    public class Bool extends Member {
        public Bool() { super(1, 8, 8); }
        public boolean get() { return getByteBuffer().get(position()) != 0; }
        public void set(boolean value) { getByteBuffer().put(position(), (byte) (value ? 1 : 0)); }
    }

    public class Signed8 extends Member {
        public Signed8() { super(1, 8, 8); }
        public byte get() { return getByteBuffer().get(position()); }
        public void set(byte value) { getByteBuffer().put(position(), value); }
    }

    public class Unsigned8 extends Member {
        public Unsigned8() { super(1, 8, 8); }
        public short get() { return (short) (getByteBuffer().get(position()) & 0xff); }
        public void set(short value) { getByteBuffer().put(position(), (byte) value); }
    }

    public class Signed16 extends Member {
        public Signed16() { super(2, 16, 16); }
        public short get() { return getByteBuffer().getShort(position()); }
        public void set(short value) { getByteBuffer().putShort(position(), value); }
    }

    public class Unsigned16 extends Member {
        public Unsigned16() { super(2, 16, 16); }
        public int get() { return getByteBuffer().getShort(position()) & 0xffff; }
        public void set(int value) { getByteBuffer().putShort(position(), (short) value); }
    }

    public class Signed32 extends Member {
        public Signed32() { super(4, 32, 32); }
        public int get() { return getByteBuffer().getInt(position()); }
        public void set(int value) { getByteBuffer().putInt(position(), value); }
    }

    public class Unsigned32 extends Member {
        public Unsigned32() { super(4, 32, 32); }
        public long get() { return getByteBuffer().getInt(position()) & 0xffffffffL; }
        public void set(long value) { getByteBuffer().putInt(position(), (int) value); }
    }

    public class Signed64 extends Member {
        public Signed64() { super(8, 64, 64); }
        public long get() { return getByteBuffer().getLong(position()); }
        public void set(long value) { getByteBuffer().putLong(position(), value); }
    }

    /**
     * A fixed-length, zero-terminated UTF-8 string.
     */
    public class UTF8String extends Member {
        private final int _length;

        public UTF8String(int length) {
            super(1, length * 8, length * 8);
            _length = length;
        }

        public String get() {
            ByteBuffer buf = getByteBuffer();
            int n = 0;
            while (n < _length && buf.get(position() + n) != 0) {
                n++;
            }
            byte[] bytes = new byte[n];
            for (int i = 0; i < n; i++) {
                bytes[i] = buf.get(position() + i);
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /**
         * Stores the string, cut to leave room for the terminating zero.
         */
        public void set(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            ByteBuffer buf = getByteBuffer();
            for (int i = 0; i < _length; i++) {
                buf.put(position() + i, i < Math.min(bytes.length, _length - 1) ? bytes[i] : 0);
            }
        }

        @Override
        public String toString() {
            return get();
        }
    }
}
