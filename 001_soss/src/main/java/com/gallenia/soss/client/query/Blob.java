/*
 * Builds the block of typed index values sent to the state server as a struct: block size, value
 * count, a reserved field, eight 16-bit property parameters, one offset per value, then the
 * values. The constructor creates these members from a TypedIndexCollection, and setup() must then
 * run to fill them, since offsets and block size are only set there. A query blob stores its query
 * and hash-query slots in the parameters, while a property blob stores its hash indexes.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.util.ArrayUtil;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.Struct;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Represents a block sent to the state server
 * 
 */
public class Blob extends SossStruct
{

    /**
     * One value entry: length, flags, type code, a reserved byte, then one Unsigned8 per value
     * byte. Flag bit 1 marks a null value and bit 2 a hashed one, so a null hashed value gets
     * flags 3.
     */
    class BlobValue extends SossStruct
    {

        static final int BLOB_VALUE_IS_NULL = 1;
        static final int BLOB_VALUE_IS_HASHED = 2;
        boolean _isHashed;
        boolean _isNull;
        ValueType _type;
        byte[] _byteValue;
        Struct.Unsigned32 _length;
        Struct.Unsigned16 _flags;
        Struct.Unsigned8 _type_code;
        Struct.Unsigned8 _reserved;
        Struct.Unsigned8[] _value;

        BlobValue(boolean isHashed, boolean isNull, ValueType type, byte[] byteValue)
        {

            _length = new Struct.Unsigned32();
            _flags = new Struct.Unsigned16();
            _type_code = new Struct.Unsigned8();
            _reserved = new Struct.Unsigned8();

            // The byte array is required even for null values, because its length sizes the _value
            // members.
            if (byteValue == null)
            {
                throw new IllegalArgumentException("value cannot be null");
            }

            _isHashed = isHashed;
            _isNull = isNull;
            _type = type;
            _byteValue = byteValue;
            _value = array(new Struct.Unsigned8[byteValue.length]);
        }

        public void setup()
        {
            int flags = 0;
            for (int i = 0; i < _value.length; i++)
            {
                _value[i].set((short) _byteValue[i]);
            }
            _length.set(_value.length);
            _type_code.set(_type.getValue());
            if (_isHashed)
            {
                flags |= BLOB_VALUE_IS_HASHED;
            }
            if (_isNull)
            {
                flags |= BLOB_VALUE_IS_NULL;
            }
            _flags.set(flags);
            _reserved.set((short) 0);
        }

    }

    // fields
    Struct.Unsigned32 _block_size;
    Struct.Unsigned16 _value_count;
    Struct.Unsigned16 _reserved;
    Struct.Unsigned16[] _propertyParams;
    Struct.Unsigned32[] _offsets;
    BlobValue[] _values;
    int[] _hashIndexes;
    int _querySlot;
    int _hashQuerySlot;
    boolean hasHashQuery = false;

    boolean isQueryBlob;

    public Blob(TypedIndexCollection tic)
    {
        _block_size = new Struct.Unsigned32();
        _value_count = new Struct.Unsigned16();
        _reserved = new Struct.Unsigned16();
        _propertyParams = array(new Struct.Unsigned16[8]);

        // A query blob keeps the query and hash-query slots; any other blob is a property blob and
        // must supply hash indexes.
        if (tic.containsQuery())
        {
            isQueryBlob = true;
            _querySlot = tic.getQuerySlot();
            _hashQuerySlot = tic.getHashQuerySlot();
            hasHashQuery = tic.containsHashQuery();

        }
        else
        {
            isQueryBlob = false;
            _hashIndexes = tic.getHashIndexes();
            if (_hashIndexes == null)
            {
                throw new IllegalArgumentException("Property blob should contain hash indexes");
            }
        }

        List<TypedIndexValue> values = tic.getList();
        _offsets = array(new Struct.Unsigned32[values.size()]);
        BlobValue[] blobValues = new BlobValue[values.size()];
        for (int i = 0; i < values.size(); i++)
        {
            TypedIndexValue tiv = values.get(i);
            // Only property-blob values can be hashed, and only those whose position is listed in
            // _hashIndexes; with hash indexes {0, 2}, values 0 and 2 are flagged as hashed.
            boolean hashed = !isQueryBlob && ArrayUtil.contains(_hashIndexes, i);
            blobValues[i] = new BlobValue(hashed, tiv.isNull(), tiv.getType(), tiv.getByteValue());
        }
        _values = array(blobValues);
    }

    public void setup()
    {
        for (int i = 0; i < _values.length; i++)
        {
            // Each value is set up before its position is read, and that position is stored as the
            // value's offset.
            _values[i].setup();
            _offsets[i].set(_values[i].getByteBufferPosition());
        }
        // size() covers the whole struct, values included.
        _block_size.set(size());
        _value_count.set(_values.length);
        _reserved.set(0);

        if (isQueryBlob)
        {
            // 65535, the largest Unsigned16, fills entries that carry no slot; entry 0 holds the
            // hash-query slot when there is one, entry 1 the query slot.
            if (hasHashQuery)
            {
                _propertyParams[0].set(_hashQuerySlot);
            }
            else
            {
                _propertyParams[0].set(65535);
            }
            _propertyParams[1].set(_querySlot);
            _propertyParams[2].set(65535);
        }
        else
        {
            // Entry i holds hash index i when that index exists and is non-negative, else 65535;
            // hash indexes {3, -1} give 3, then 65535 for the other seven entries.
            for (int i = 0; i < 8; i++)
            {
                if (i < _hashIndexes.length && _hashIndexes[i] >= 0)
                {
                    _propertyParams[i].set(_hashIndexes[i]);
                }
                else
                {
                    _propertyParams[i].set(65535);
                }
            }
        }
    }

    @Override
    public void serialize(ByteBuffer buf)
    {
        super.serialize(buf);
    }

    /**
     * Prints the serialized bytes as unsigned numbers, eight per row; a 16-byte blob gives rows 0
     * to 2, the last printing only its label.
     */
    void debugPrintout()
    {
        ByteBuffer buf1 = ByteBuffer.allocate(size());
        super.serialize(buf1);
        byte[] arr = buf1.array();
        System.out.println("Blob Length:" + arr.length + "\n_________________________");
        for (int j = 0; j < arr.length / 8 + 1; j++)
        {
            System.out.print("[" + j + "]:");
            for (int i = 0; i < 8; i++)
            {
                if (i + j * 8 < arr.length)
                {
                    System.out.print(" " + (arr[i + j * 8] & 0xFF));
                }
            }
            System.out.print("\n");
        }
        System.out.println("_________________________");
    }
}
