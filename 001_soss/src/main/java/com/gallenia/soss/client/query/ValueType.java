/*
 * Lists the value types that index properties and query values can carry, each with a short wire
 * code and a fixed byte size, where -1 means variable size. checkSize validates encoded lengths
 * against that size, and getValueType picks a type for a Java class.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.TagHolder;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

enum ValueType
{
    BOOLEAN         (3, 1),
    CHAR            (4, 2),
    BYTE            (6, 1),
    INT16           (7, 2),
    INT32           (9, 4),
    INT64           (11,8),
    DOUBLE          (14, 8),
    DATETIME        (16, 8),

    STRING          (18),

    GUID            (101, 16),

    BYTEARRAY       (102),
    SPARSEBITMAP    (152),
    TYPESIGNATURE   (153);

    private short _value;
    /**
     * Set only by the two-argument constructor, so the one-argument constants keep -1 and accept
     * any length.
     */
    private int _size=-1; // -1=variable size

    ValueType(int value)
    {
        _value=(short)value;
    }

    ValueType(int value, int size)
    {
        _value=(short)value;
        _size=size;
    }

    public  short getValue()
    {
        return _value;
    }

    /**
     * Any length passes for variable-size types, and length 0 passes for every type. For example,
     * GUID accepts 16 or 0 bytes, but rejects 15.
     */
    public boolean checkSize(int size)
    {
        if (_size<0 || size==0)
            return true;
        else
            return _size==size;
    }

    /**
     * Short maps to INT32 and Float maps to DOUBLE. The specific checks come before Serializable,
     * so String, Date, UUID and the boxed types are not treated as BYTEARRAY. Classes that match
     * nothing return null.
     */
    public static ValueType getValueType(Class c)
    {
        if (String.class.isAssignableFrom(c))
            return STRING;
        else if (Character.class.isAssignableFrom(c) || c==char.class)
            return CHAR;
        else if (Boolean.class.isAssignableFrom(c) || c==boolean.class)
            return BOOLEAN;
        else if (Byte.class.isAssignableFrom(c) || c==byte.class)
            return BYTE;
        else if (Short.class.isAssignableFrom(c) || c==short.class)
            return INT32;
        else if (Integer.class.isAssignableFrom(c) || c==int.class)
            return INT32;
        else if (Long.class.isAssignableFrom(c) || c==long.class)
            return INT64;
        else if (Float.class.isAssignableFrom(c) || c==float.class)
            return DOUBLE;
        else if (Double.class.isAssignableFrom(c) || c==double.class)
            return DOUBLE;
        else if (Date.class.isAssignableFrom(c))
            return DATETIME;
        else if (UUID.class.isAssignableFrom(c))
            return GUID;
        else if (TypeSignature.class.isAssignableFrom(c))
            return TYPESIGNATURE;
        else if (TagHolder.class.isAssignableFrom(c))
            return SPARSEBITMAP;
        else if (Serializable.class.isAssignableFrom(c))
            return BYTEARRAY;
        else
            return null;
    }
}
