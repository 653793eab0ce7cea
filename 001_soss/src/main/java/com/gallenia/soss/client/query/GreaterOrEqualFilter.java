/*
 * Supplies the greater-or-equal operator to CompareFilter, which compares an indexed property with
 * a value or with a second indexed property of the same type.
 */
package com.gallenia.soss.client.query;

/**
 * An inequality filter object that represents the greater-or-equal operator.
 *
 */public class GreaterOrEqualFilter extends CompareFilter
{
    public GreaterOrEqualFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        super(propertyName, secondPropertyDescriptor);
    }

    public GreaterOrEqualFilter(String propertyName, Object value)
    {
        super(propertyName, value);
    }

    /**
     * CompareFilter.checkType rejects BOOLEAN, BYTEARRAY and GUID properties for this operator.
     */
    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        return QueryContext.COMPARISON_OP.GreaterOrEqual;
    }
}
