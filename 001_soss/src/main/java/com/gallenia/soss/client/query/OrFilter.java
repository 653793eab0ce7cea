package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;

/**
 * An <code>Or</code> filter lets you query for items matching either one of two expressions.  The expressions can be
 * <code>Filter</code> instances which may be combinations of other filters.
 * <pre>
 * BooleanOperatorFilter myFilter = new OrFilter(new AndFilter(new LessThanFilter("age", 20), new HasNoTagsFilter("tag1","tag2")), new GreaterThanFilter("age", 50));
 * </pre>
 *
 */
public class OrFilter extends CombinedFilter {
    /**
     * Or filter evaluates as true if either expression evaluates as true.
     * @param filter1 operand (may be any filter), either or both may evaluate as true
     * @param filter2 operand (may be any filter), either or both may evaluate as true
     */
    public OrFilter(Filter filter1, Filter filter2) {
        super(filter1,filter2);
    }

    @Override
    QueryContext.OP_CODE getOpCode() {
        return QueryContext.OP_CODE.Or;
    }

    /**
     * Builds the Or's hash expression from both operands' ByteQuery results with combineForOr. The
     * full query is combined separately through the Or op code.
     */
    @Override public HashQueryExpression getHashQueryExpression(ByteQuery first, ByteQuery second) {
        return first.hashExpression.combineForOr(second.hashExpression);
    }
}
