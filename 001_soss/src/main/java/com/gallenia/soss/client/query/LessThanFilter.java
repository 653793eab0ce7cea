/*
 * Filter comparing a named property with either a fixed value or a second property, reporting the
 * less-than operator to the CompareFilter base.
 */
package com.gallenia.soss.client.query;

public class LessThanFilter extends CompareFilter {
    public LessThanFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor) {
        super(propertyName, secondPropertyDescriptor);
    }

    public LessThanFilter(String propertyName, Object value) {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp() {
        return QueryContext.COMPARISON_OP.LessThan;
    }
}
