package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;

/**
 * A binary filter that represents the boolean <code>AND</code> operator. 
 *
 * <p>For example, consider the following code snippet, where querying for both <i>orderValue</i> and 
 * <i>getCountryId()</i> indexed methods:
 *
 * <div>&#32;</div>
 * <div style="border:1px solid black"> 
 * <code>
 *    AndFilter query = new AndFilter(<br>
 *    <div style="margin-left: 15px">
 *        new GreaterThanValueFilter("orderValue",1000),<br>
 *        new EqualFilter("getCountryId",4));<br><br>
 *    </div>
 * 	  SearchResult<ReportRecord> searchResult = map.executeQuery(query);<br><br>
 *    Map<CachedObjectId,ReportRecord> map = searchResult.getBatch();<br>
 *    countQuery.addAverage(<i>maximum order</i>, "maximum order", "orderValue");<br>
 *    countQuery.addCount(<i>total</i>, "total");
 * </code>
 * </div>
 * 
 */public class AndFilter extends CombinedFilter
{
    /**
     * Both operands are required; CombinedFilter rejects null.
     */
    public AndFilter(Filter filter1, Filter filter2)
    {
        super(filter1, filter2);
    }
    @Override
    QueryContext.OP_CODE getOpCode()
    {
        return QueryContext.OP_CODE.And;
    }

    /**
     * Unlike the base class, which returns an empty hash expression, AND merges both operands'
     * hash expressions with combineForAnd.
     */
    @Override
    public HashQueryExpression getHashQueryExpression(ByteQuery _filter1, ByteQuery _filter2)
    {
        return _filter1.hashExpression.combineForAnd(_filter2.hashExpression);
    }
}
