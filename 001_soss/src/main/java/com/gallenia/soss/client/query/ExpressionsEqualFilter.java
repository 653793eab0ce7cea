package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;

/**
 * Represents the equality operator as applied to two instances of {@link Filter}.
 * 
 * @see Filter
 * 
 */
public class ExpressionsEqualFilter extends CombinedFilter
{
    /**
     * Encoded as the Equals opcode followed by both operands; it carries no hash expression.
     */
    public ExpressionsEqualFilter(Filter f1, Filter f2)
    {
        super(f1, f2);
    }
    @Override
    QueryContext.OP_CODE getOpCode()
    {
        return QueryContext.OP_CODE.Equals;
    }
}
