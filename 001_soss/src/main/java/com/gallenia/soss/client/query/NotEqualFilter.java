/*
 * Filter comparing a named property with either a fixed value or a second property, reporting the
 * not-equal operator to the CompareFilter base.
 */
package com.gallenia.soss.client.query;

public class NotEqualFilter extends CompareFilter {

    public NotEqualFilter(String propertyName, PropertyDescriptor secondPropertyDescriptor) {
        super(propertyName, secondPropertyDescriptor);
    }

    public NotEqualFilter(String propertyName, Object value) {
        super(propertyName, value);
    }

    @Override
    QueryContext.COMPARISON_OP getComparisonOp() {
        return QueryContext.COMPARISON_OP.NotEqual;
    }
}
