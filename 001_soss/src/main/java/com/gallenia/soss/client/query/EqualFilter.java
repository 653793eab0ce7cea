package com.gallenia.soss.client.query;

/**
 * Query filter that tests whether an indexed object attribute is equal to a value or to another
 * indexed attribute.
 *
 * <p>
 * Other comparison filters include:
 * <div>&#32;</div>
 * <div style="margin:0 0 0 1em">
 * <div style="border:1px solid black">
 * <code>
 * 		LessOrEqualFilter<br>
 * 		LessThanValueFilter<br>
 * 		GreaterThanValueFilter<br>
 * 		GreaterOrEqualFilter<br>
 * 		NotEqualFilter<br>
 * </code>
 * </div>
 * </div>
 *
 */
public class EqualFilter extends CompareFilter
{
    public EqualFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        super(propertyName, secondPropertyDescriptor);
    }

    public EqualFilter(String propertyName, Object value)
    {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        return QueryContext.COMPARISON_OP.Equal;
    }

    /**
     * Only equality against a value reaches this. It offers a hash lookup only when the property
     * slot has a hashtable (non-negative number).
     */
    @Override
    protected HashQueryExpression getHashQueryExpression(QueryContext qc, int slotNumber, int secondSlotNumber)
    {
        int hashtableNumber = qc.getHashSlot(slotNumber);

        HashQueryExpression hqo;

        if (hashtableNumber >= 0)
        {
            hqo = new HashQueryExpression(hashtableNumber, slotNumber, secondSlotNumber);
        }
        else
        {
            hqo = new HashQueryExpression();
        }

        return hqo;
    }

}
