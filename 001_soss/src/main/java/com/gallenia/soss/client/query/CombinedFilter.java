package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;
import com.gallenia.soss.client.NamedCacheIndexAttributeException;

/**
 * Base for a filter that combines other filters as operands. Its subclasses include
 * {@link AndFilter} and {@link ExpressionsEqualFilter}. These filters combine
 * {@link Filter} instances with operators such as <code>AND</code> and equality.
 *
 */
abstract class CombinedFilter extends Filter
{
    private final Filter _filter1;
    private final Filter _filter2;

    /**
     * Combined filters combine two corresponding derived filter objects. The example code snippet
     * below paraphrases the {@link AndFilter} operator used to combine
     * {@link GreaterThanValueFilter} and {@link EqualFilter} filters to search for orders where the value is
     * over 1000 and the order originated in country 5.
     * <div style="margin:0 0 0 1em">
     * <div style="border:1px solid black">
     * <code>
     *	    AndFilter query = new AndFilter(<br>
     *	    <div style="margin-left: 15px">
     *           new GreaterThanValueFilter("orderValue",1000),<br>
     *           new EqualFilter("getCountryId",5));<br><br>
     *       </div>
     *	SearchResult<ReportRecord> searchResult = map.executeQuery(query);<br><br>
     *
     *	 countQuery.addAverage(<i>average value</i>, "average value", "orderValue");<br>
     *	 countQuery.addMinimum(<i>minimum value</i>, "minimum value", "orderValue");<br>
     *	 countQuery.addMaximum(<i>maximum value</i>, "maximum value", "orderValue");<br>
     *	 countQuery.addCount(<i>total</i>, "total");
     * </code>
     * </div>
     * </div>
     *
     * @param filter1 The first filter
     * @param filter2 The second filter.
     */
    public CombinedFilter(Filter filter1, Filter filter2)
    {
        // The two-operand form requires both filters.
        if (filter1 == null || filter2 == null)
        {
            throw new IllegalArgumentException("Query value cannot be null");
        }
        _filter1 = filter1;
        _filter2 = filter2;
    }

    /**
     * Single-operand form: _filter2 stays null and the encoding carries only the opcode and
     * filter1.
     */
    public CombinedFilter(Filter filter1)
    {
        if (filter1 == null)
        {
            throw new IllegalArgumentException("Query value cannot be null");
        }
        _filter1 = filter1;
        _filter2 = null;
    }

    @Override
    public ByteQuery setupFilter(QueryContext qc) throws NamedCacheIndexAttributeException
    {
        // Filter1 is set up before filter2, so its slots are added to qc first.
        ByteQuery _filter1Query = _filter1.setupFilter(qc);
        ByteQuery _filter2Query = null;
        byte[] toReturn;

        if (_filter2 != null)
        {
            _filter2Query = _filter2.setupFilter(qc);
            // Layout is [opcode][filter1][filter2]; two 6-byte comparisons give 13 bytes.
            toReturn = new byte[_filter1Query.fullQuery.length + _filter2Query.fullQuery.length + 1];
            // Filter2 starts at offset len1 + 1, right after the opcode and filter1.
            System.arraycopy(_filter2Query.fullQuery, 0, toReturn, _filter1Query.fullQuery.length + 1, _filter2Query.fullQuery.length);
        }
        else
        {
            toReturn = new byte[_filter1Query.fullQuery.length + 1];
        }

        toReturn[0] = getOpCode().getValue();
        System.arraycopy(_filter1Query.fullQuery, 0, toReturn, 1, _filter1Query.fullQuery.length);

        return new ByteQuery(toReturn, getHashQueryExpression(_filter1Query, _filter2Query));
    }

    abstract QueryContext.OP_CODE getOpCode();

    /**
     * Default is no hash lookup; filter2Query is null for single-operand filters.
     */
    public HashQueryExpression getHashQueryExpression(ByteQuery filter1Query, ByteQuery filter2Query)
    {
        return new HashQueryExpression();
    }

}
