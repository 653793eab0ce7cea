/*
 * Filter comparing a named property with either a fixed value or a second property, reporting the
 * less-or-equal operator to the CompareFilter base.
 */
package com.gallenia.soss.client.query;

public class LessOrEqualFilter extends CompareFilter {
    public LessOrEqualFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor) {
        super(propertyName, secondPropertyDescriptor);
    }

    public LessOrEqualFilter(String propertyName, Object value) {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp() {
        return QueryContext.COMPARISON_OP.LessOrEqual;
    }
}
