/*
 * Pairs a value with the ValueType it must be sent as and converts it eagerly into bytes. The
 * switch picks the encoding from the required type, not from the object's class. A type mismatch
 * surfaces as IllegalArgumentException, whether it comes from a failed cast or from a byte length
 * that ValueType.checkSize rejects. A null value becomes an empty byte array flagged by isNull.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.TagHolder;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.util.BitConverter;

import java.util.Date;
import java.util.UUID;

class TypedIndexValue
{
    ValueType _type;
    Object _value;
    byte[] _byteValue;
    boolean _isNull=false;


    public TypedIndexValue(ValueType requiredValueType, Object o)
    {
        _type=requiredValueType;
        _value=o;

        // special case for nulls
        if (o==null)
        {
            // An empty array with _isNull set also skips the size check, so null is accepted for
            // every type.
            _byteValue=new byte[0];
            _isNull=true;
        }
        else
        {
            try
            {
                switch (requiredValueType)
                {
                    case BOOLEAN:
                        _byteValue = BitConverter.getBytes(((Boolean) o).booleanValue());
                        break;
                    case STRING:
                        _byteValue = BitConverter.getBytes((String) o);
                        break;
                    case BYTE:
                        // The Number casts let any numeric wrapper fill these types. For example,
                        // a Short goes through intValue for INT32, and a Float goes through
                        // doubleValue for DOUBLE.
                        _byteValue = new byte[]{((Number) o).byteValue()};
                        break;
                    case INT32:
                        _byteValue = BitConverter.getBytes(((Number) o).intValue());
                        break;
                    case INT64:
                        _byteValue = BitConverter.getBytes(((Number) o).longValue());
                        break;
                    case DOUBLE:
                        _byteValue = BitConverter.getBytes(((Number) o).doubleValue());
                        break;
                    case CHAR:
                        // The value encoded is Character.getNumericValue, not the character code:
                        // '7' becomes 7, and a character without a numeric value becomes -1.
                        _byteValue = BitConverter.getBytesChar(Character.getNumericValue((Character) o));
                        break;
                    case TYPESIGNATURE:
                        _byteValue = ((TypeSignature) o).toByteArray();
                        break;
                    case BYTEARRAY:
                        // A byte[] is used as the bytes directly; any other object is serialized
                        // with ObjectArray.
                        if (o instanceof byte[])
                            _byteValue = (byte[]) o;
                        else
                            _byteValue = ObjectArray.serialize(o);
                        break;
                    case GUID:
                        _byteValue = BitConverter.getBytes((UUID) o);
                        break;
                    case DATETIME:
                        _byteValue = BitConverter.getBytes((Date) o);
                        break;
                    case SPARSEBITMAP:
                        // A TagHolder contributes the bitmap of its tags; a SparseBitmap
                        // contributes its own bytes.
                        if (o instanceof TagHolder)
                        {
                            _byteValue = ((TagHolder) o).getTags().getBytes();
                        }
                        else if (o instanceof SparseBitmap)
                        {
                            _byteValue = ((SparseBitmap) o).getBytes();
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (ClassCastException e)
            {
                throw new IllegalArgumentException("Cannot cast object", e);
            }

            // Fixed-size types must match exactly. For example, INT32 needs 4 bytes, so an INT32
            // value is accepted here only if its encoding has length 4.
            if (!_type.checkSize(_byteValue.length))
            {
                throw new IllegalArgumentException("Cannot cast object");
            }
        }
    }

    @Override
    public String toString()
    {
        return "ValueType="+_type+"; Value="+_value;
    }
    public byte[] getByteValue()
    {
        return _byteValue;
    }


    public ValueType getType()
    {
        return _type;
    }

    public boolean isNull()
    {
        return _isNull;
    }
}
