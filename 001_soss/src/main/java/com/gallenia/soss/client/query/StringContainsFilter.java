package com.gallenia.soss.client.query;

import com.gallenia.soss.client.NamedCacheIndexAttributeException;

public class StringContainsFilter extends CompareFilter
{
    boolean caseSensitive;
    boolean propertyContainsQueryString;


    /**  Creates a string contains filter. String contains filter is a filter comparing two strings.
     * This filter checks if the property contains a second string or vice versa, if specified.
     *
      * @param propertyName First string to compare
     * @param secondPropertyDescriptor
     * @param caseSensitive if set the comparison will be case sensitive
    */
    public StringContainsFilter( String propertyName, PropertyDescriptor secondPropertyDescriptor, boolean caseSensitive )
    {
        // This constructor never sets propertyContainsQueryString, so it stays false and
        // isReverseComparison reports true for filters built this way.
        super(propertyName, secondPropertyDescriptor);
        this.caseSensitive = caseSensitive;
    }

    /*
     * Creates a string contains filter. String contains filter is a filter comparing two strings.
     * This filter checks if the property contains a second string or vice versa, if specified.
     *
     * @param propertyName First string to compare
     * @param queryString Second string to compare
     * @param propertyContainsQueryString if set filter will check if property string contains query string,
     * otherwise it will check if the query string contains the property string
     * @param caseSensitive if set the comparison will be case sensitive
     */
    public StringContainsFilter( String propertyName, String queryString, boolean propertyContainsQueryString, boolean caseSensitive )
    {
        super(propertyName, queryString);
        this.caseSensitive = caseSensitive;
        this.propertyContainsQueryString = propertyContainsQueryString;
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp()
    {
        // The comparison op carries only the case mode. The contains operation itself comes from
        // getOpCode.
        return caseSensitive ? QueryContext.COMPARISON_OP.CaseSensitive
                : QueryContext.COMPARISON_OP.CaseInsensitive;
    }

    @Override
    protected void checkType(ValueType type) throws NamedCacheIndexAttributeException
    {
        // Only string-valued properties can be matched. Any other indexed type is rejected before
        // a query is built.
        if (type != ValueType.STRING)
        {
            throw new NamedCacheIndexAttributeException("Contains operation is not supported for " + type);
        }
    }

    @Override
    QueryContext.OP_CODE getOpCode()
    {
        return QueryContext.OP_CODE.StringContains;
    }

    @Override
    boolean isReverseComparison()
    {
        // True means the query string is searched for the property value rather than the other way
        // round.
        return !propertyContainsQueryString;
    }
}
