package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;
import com.gallenia.soss.client.NamedCacheIndexAttributeException;

/**
 * Base for query filters that compare indexed names and values.
 *
 * <p>Query filters that iterate over indexed methods defined in a data entity include the following:
 * <ul>
 * <li>{@link EqualFilter}</li>
 * <li>{@link NotEqualFilter}</li>
 * <li>{@link LessOrEqualFilter}</li>
 * <li>{@link GreaterOrEqualFilter}</li>
 * <li>{@link LessThanValueFilter}</li>
 * <li>{@link GreaterThanValueFilter}</li>
 * </ul>
 * The following snippet illustrates the {@link EqualFilter} which
 * compares an indexed attribute defined by <code>getEmailHash()</code> to a user input <code>emailHash</code>.
 * The indexed name and attribute values do not have to have the same name but must have the same type.
 * An example follows that uses the returned query object.
 *
 * <div style="margin:0 0 0 1em">
 * <div style="border:1px solid black">
 * <code>
 * import com.gallenia.soss.client.query.*;<br>
 * <br>
 * public static SearchResult runMultiCacheQuery(ICache cache, final String emailHash) throws NamedCacheException, StateServerException {<br>
 *     <div style="margin-left: 15px">
 *         EqualFilter query = new EqualFilter("getEmailHash", emailHash);<br>
 *         return cache.executeQuery(query, CountQuery.getCountQuery());<br>
 *     </div>
 * }<br>
 * <br>
 * public class Person implements Serializable{<br>
 *     <div style="margin-left: 15px">
 *         private String emailAddress;<br>
 *         private String emailHash;<br>
 *         private String first;<br>
 *         private String last;<br>
 *         private double balance;<br>
 * <br>
 * 		   &#64;Indexed<br>
 *         public String getEmailHash() { return this.emailHash; }<br>
 * 		   ......
 *     </div>
 * }
 * </code>
 * </div>
 * </div>
 *
 * @see PropertyDescriptor
 *
 */abstract class CompareFilter extends Filter
{
    /**
     * Either a value or a second property is compared; a null _secondPropertyName selects
     * comparison with _value.
     */
    private final String _propertyName;
    private final Object _value;
    private final String _secondPropertyName;

    /**
     * value may be null; its type is checked only in setupFilter, against the property's type.
     */
    CompareFilter(String propertyName, Object value)
    {
        if (propertyName == null)
        {
            throw new IllegalArgumentException("Property Name cannot be null.");
        }

        _propertyName = propertyName;
        _value = value;
        _secondPropertyName = null;
    }

    CompareFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor)
    {
        if (propertyName == null)
        {
            throw new IllegalArgumentException("Property Name cannot be null.");
        }

        if (secondPropertyDescriptor == null)
        {
            throw new IllegalArgumentException("Second property Name cannot be null.");
        }

        _propertyName = propertyName;
        _value = null;
        _secondPropertyName = secondPropertyDescriptor.getPropertyName();
    }

    @Override
    public ByteQuery setupFilter(QueryContext qc) throws NamedCacheIndexAttributeException
    {
        int slotNumber = qc.getSlotNumber(_propertyName);
        ValueType type = qc.getValueType(_propertyName);

        // An unknown property name or one without a type is rejected before any slot is added.
        if ((slotNumber < 0) || (type == null))
        {
            throw new NamedCacheIndexAttributeException("Illegal index value name in filter: " + _propertyName);
        }

        // Ordering operators are checked before the value is added to the context.
        checkType(type);

        if (_secondPropertyName == null)
        {
            int secondSlotNumber;
            HashQueryExpression hqo;
            try
            {
                // The value becomes a query slot of the property's type; an
                // IllegalArgumentException here or in the hash expression is rethrown as a
                // wrong-type error.
                secondSlotNumber = qc.addTypeValue(new TypedIndexValue(type, _value));
                hqo = getHashQueryExpression(qc, slotNumber, secondSlotNumber);
            }
            catch(IllegalArgumentException e)
            {
                throw new NamedCacheIndexAttributeException("Index value in filter is of wrong type", e);
            }

            byte[] byteQuery;
            // A reverse comparison swaps both the comparands code and the slot order, putting the
            // query value first.
            if (!isReverseComparison())
            {
                byteQuery = ByteQuery.getBytecode(getOpCode(), getComparisonOp(),
                        QueryContext.COMPARANDS.PropertySpecWithQuerySpec, slotNumber, secondSlotNumber);
            }
            else
            {
                byteQuery = ByteQuery.getBytecode(getOpCode(), getComparisonOp(),
                        QueryContext.COMPARANDS.QuerySpecWithPropertySpec, secondSlotNumber, slotNumber);
            }

            return new ByteQuery(byteQuery, hqo);
        }
        else
        {
            // Property-to-property comparison needs exactly matching types and never gets a hash
            // expression.
            int secondSlotNumber = qc.getSlotNumber(_secondPropertyName);
            ValueType secondType = qc.getValueType(_secondPropertyName);

            if ((secondSlotNumber < 0) || (secondType == null))
            {
                throw new NamedCacheIndexAttributeException("Illegal index value name in filter: " + _secondPropertyName);
            }

            if (!secondType.equals(type))
            {
                throw new NamedCacheIndexAttributeException("Return types of indexed methods do not match");
            }

            return new ByteQuery(ByteQuery.getBytecode(getOpCode(), getComparisonOp(),
                    QueryContext.COMPARANDS.PropertySpecWithPropertySpec, slotNumber, secondSlotNumber));
        }
    }

    /**
     * Default is no hash lookup; EqualFilter overrides this.
     */
    protected HashQueryExpression getHashQueryExpression(QueryContext qc, int slotNumber, int secondSlotNumber)
    {
        return new HashQueryExpression();
    }

    /**
     * Ordering operators reject BOOLEAN, BYTEARRAY and GUID properties; equality operators accept
     * any type.
     */
    protected void checkType(ValueType type) throws NamedCacheIndexAttributeException
    {
        switch(getComparisonOp())
        {
            case LessThan :
            case LessOrEqual :
            case GreaterOrEqual :
            case GreaterThan :
                switch(type)
                {
                    case BOOLEAN :
                    case BYTEARRAY :
                    case GUID :
                        throw new NamedCacheIndexAttributeException("Can't compare properties of " + type + " type");
                }
        }
    }

    abstract QueryContext.COMPARISON_OP getComparisonOp();

    QueryContext.OP_CODE getOpCode()
    {
        return QueryContext.OP_CODE.Compare;
    }

    /**
     * Subclasses return true to encode the query value as the first operand.
     */
    boolean isReverseComparison()
    {
        return false;
    }

}
