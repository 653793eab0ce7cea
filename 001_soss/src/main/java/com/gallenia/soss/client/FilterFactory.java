package com.gallenia.soss.client;

import com.gallenia.soss.client.query.AndFilter;
import com.gallenia.soss.client.query.EqualFilter;
import com.gallenia.soss.client.query.ExpressionsEqualFilter;
import com.gallenia.soss.client.query.GreaterOrEqualFilter;
import com.gallenia.soss.client.query.GreaterThanFilter;
import com.gallenia.soss.client.query.HasAllTagsFilter;
import com.gallenia.soss.client.query.HasAnyTagsFilter;
import com.gallenia.soss.client.query.LessOrEqualFilter;
import com.gallenia.soss.client.query.LessThanFilter;
import com.gallenia.soss.client.query.NotEqualFilter;
import com.gallenia.soss.client.query.NotFilter;
import com.gallenia.soss.client.query.OrFilter;
import com.gallenia.soss.client.query.PropertyDescriptor;
import com.gallenia.soss.client.query.StringContainsFilter;

/**
 * Instantiated by static methods to create the different types of filters.
 */
public final class FilterFactory {

    /**
     * Constructs a filter that evaluates to <code>true</code> or <code>false</code> based on two filters.
     * The resulting filter is <code> true </code> only if both filters are <code>true</code>.
     * @param firstFilter the first filter to consider.
     * @param secondFilter the second filter to consider.
     * @return the filter.
     */
    public static Filter and(Filter firstFilter, Filter secondFilter) {
        // Operands are stored as given, with no null check. Combine this with or and not to build
        // nested expressions, e.g. and(a, or(b, c)).
        return new AndFilter(firstFilter, secondFilter);
    }

    /**
     * Constructs a filter that evaluates to <code>true</code> or <code>false</code> based on two filters.
     * The filter is <code> true </code> if either filter is <code>true</code>.
     * @param firstFilter the first filter to consider.
     * @param secondFilter the second filter to consider.
     * @return the filter
     */
    public static Filter or(Filter firstFilter, Filter secondFilter) {
        // As with and, both operands pass through unchanged. Nothing is evaluated here; the query
        // is built only when setupFilter is called with a QueryContext.
        return new OrFilter(firstFilter, secondFilter);
    }

    /**
     * Constructs a filter that evaluates to <code>true</code> or <code>false</code> based on another filter.
     * @param filter the filter to reverse.
     * @return The boolean not of the specified filter.
     */
    public static Filter not(Filter filter) {
        // Wraps a single filter, so not(not(f)) builds two nested NotFilters rather than returning
        // f.
        return new NotFilter(filter);
    }

    /**
     * Constructs a filter that compares a cached object's numeric value to a primitive type or a string constant.
     * ScaleOut StateServer does not cast values.
     * This method is not intended for property-to-property comparisons.
     * @param propertyName the property of the cached object.
     * @param value the constant to which to compare the value.
     * @return <code>true</code> if the value of property specified by the parameter <code>propertyName</code> is equal to parameter <code>value</code>,
     * <code>false</code> otherwise.
     */
    public static Filter equal(String propertyName, Object value) {
        // value is taken as a constant, so a String here is compared as text, not looked up as a
        // property name. Use propertiesEqual to compare two properties.
        return new EqualFilter(propertyName, value);
    }

    /**
     * Evaluates to<code>true</code> if the property represented by the parameter <code>propertyName</code> value
     * is not equal to the value represented by the parameter <code>value</code>.
     * ScaleOut StateServer does not cast values.
     * This method is not intended for property-to-property comparisons.
     * @param propertyName the name of the property against which to evaluate the cache.
     * @param value the constant against which to compare the property.
     * @return
     * <code>true</code> if the property specified by the parameter <code>propertyName</code> is not equal to the parameter <code>value</code>.
     */
    public static Filter notEqual(String propertyName, Object value) {
        // Same argument handling as equal: value is always a constant, never a property name.
        return new NotEqualFilter(propertyName, value);
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>propertyName</code> value
     * is greater than or equal to the value represented by the parameter <code>value</code>.
     * ScaleOut StateServer does not cast values.
     * This method is not intended for property-to-property comparisons.
     * @param propertyName the name of the property against which to evaluate the cache.
     * @param value the constant against which to compare the property.
     * @return the filter.
     */
    public static Filter greaterOrEqual(String propertyName, Object value) {
        // Inclusive bound: a property equal to value matches, unlike greaterThan. No casting is
        // done, so value should have the indexed property's type.
        return new GreaterOrEqualFilter(propertyName, value);
    }

    /**
     * Evaluates to<code>true</code> if the property represented by the parameter <code>propertyName</code> value
     * is greater than the value represented by the parameter <code>value</code>.
     * ScaleOut StateServer does not cast values.
     * This method is not intended for property-to-property comparisons.
     * @param propertyName the name of the property against which to evaluate the cache.
     * @param value the constant against which to compare the property.
     * @return the filter. 
     */
    public static Filter greaterThan(String propertyName, Object value) {
        // Strict bound: a property equal to value does not match. greaterOrEqual includes it.
        return new GreaterThanFilter(propertyName, value);
    }

    /**
     * Evaluates to<code>true</code> if the property represented by the parameter <code>propertyName</code> value
     * is less than or equal to the value represented by the parameter <code>value</code>.
     * Null values evaluate to <code>false</code>.
     * ScaleOut StateServer does not cast values.
     * This method is not intended for property-to-property comparisons.
     * @param propertyName the name of the property against which to evaluate the cache.
     * @param value the constant against which to compare the property.
     * @return the filter.
     */
    public static Filter lessOrEqual(String propertyName, Object value) {
        // Inclusive counterpart of lessThan. value is a constant of the property's own type, since
        // no casting is done.
        return new LessOrEqualFilter(propertyName, value);
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>propertyName</code> value
     * is less than the value represented by the parameter <code>value</code>.
     * Null values evaluate to <code>false</code>.
     * ScaleOut StateServer does not cast values.
     * This method is not intended for property-to-property comparisons.
     * @param propertyName the name of the property against which to evaluate the cache.
     * @param value the constant against which to compare the property.
     * @return the filter.
     */
    public static Filter lessThan(String propertyName, Object value) {
        // Strict bound: a property equal to value does not match. lessOrEqual includes it.
        return new LessThanFilter(propertyName, value);
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>propertyName</code> value
     * contains the value represented by the parameter <code> str </code>.
     * Null values are evaluated to <code>false</code>.
     * @param propertyName the name of the property against which to evaluate the cache.
     * @param str the string that the property specified by the parameter <code>propertyName</code> must contain.
     * @return the filter.
     */
    public static Filter contains(String propertyName, String str) {
        // The third argument, true, selects the direction in which the property must contain str.
        // isContained passes false for the reverse.
        return new StringContainsFilter(propertyName, str, true, true);
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>propertyName</code> value
     * is contained within the value represented by the parameter <code> str </code>.
     * Null values are evaluated to <code>false</code>.
     * @param propertyName the name of the property against which to evaluate the cache.
     * @param str the string that contains the property specified by the parameter <code>propertyName</code>.
     * @return the filter.
     */
    public static Filter isContained(String propertyName, String str) {
        // Differs from contains only in the third argument. It is false here, so str must contain
        // the property value.
        return new StringContainsFilter(propertyName, str, false, true);
    }

    /**
     * Constructs a filter that compares the values of two indexed properties of a cached object.
     * ScaleOut StateServer does not cast values.
     * This method is intended for property-to-property comparisons.
     * @param firstPropertyName The name of the first index property against which to evaluate the cache.
     * @param secondPropertyName the name of the second index property against which to evaluate the cache.
     * @return <code>true</code> if the property specified by the parameter <code>firstPropertyName</code> is equal to the property specified by the parameter <code>secondPropertyName</code>,
     * <code>false</code> otherwise.
     */
    public static Filter propertiesEqual(String firstPropertyName, String secondPropertyName) {
        // The second name is wrapped in PropertyDescriptor so it is read as a property. equal("a",
        // "b") would instead compare property a with the literal text b.
        return new EqualFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>firstPropertyName</code> value
     * is not equal to the value represented by the parameter <code>secondPropertyName</code>.
     * ScaleOut StateServer does not cast values.
     * @param firstPropertyName	The name of the first index property against which to evaluate the cache.
     * @param secondPropertyName the name of the second index property against which to evaluate the cache.
     * @return
     * <code>true</code> if the property specified by the parameter <code>firstPropertyName</code> is not equal to the property specified by the parameter <code>secondPropertyName</code>.
     */
    public static Filter propertiesNotEqual(String firstPropertyName, String secondPropertyName) {
        // Same PropertyDescriptor wrapping as propertiesEqual, here with NotEqualFilter.
        return new NotEqualFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>firstPropertyName</code> value is greater than or equal to the value represented by the value represented by the parameter <code>secondPropertyName</code>.
     * ScaleOut StateServer does not cast values.
     * @param firstPropertyName	The name of the first index property against which to evaluate the cache.
     * @param secondPropertyName the name of the second index property against which to evaluate the cache.
     * @return the filter.
     */
    public static Filter propertiesGreaterOrEqual(String firstPropertyName, String secondPropertyName) {
        // PropertyDescriptor marks the second name as a property. The bound is inclusive, so equal
        // values match.
        return new GreaterOrEqualFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Evaluates to<code>true</code> if the property represented by the parameter <code>firstPropertyName</code> value
     * is greater than than the value represented by the value represented by the parameter <code>secondPropertyName</code>.
     * ScaleOut StateServer does not cast values.
     * @param firstPropertyName	The name of the first index property against which to evaluate the cache.
     * @param secondPropertyName the name of the second index property against which to evaluate the cache.
     * @return <code>true</code> if the property specified by the parameter <code>firstPropertyName</code> is greater than the property specified by the parameter <code>secondPropertyName</code>,
     * <code>false</code> otherwise.
     */
    public static Filter propertiesGreaterThan(String firstPropertyName, String secondPropertyName) {
        // PropertyDescriptor marks the second name as a property. The bound is strict, so equal
        // values do not match.
        return new GreaterThanFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>firstPropertyName</code> value
     * is less than or equal to the value represented by the parameter <code>secondPropertyName</code>.
     * Null values evaluate to <code>false</code>.
     * ScaleOut StateServer does not cast values.
     * @param firstPropertyName	The name of the first index property against which to evaluate the cache.
     * @param secondPropertyName the name of the second index property against which to evaluate the cache.
     * @return the filter. 
     */
    public static Filter propertiesLessOrEqual(String firstPropertyName, String secondPropertyName) {
        // Inclusive property-to-property form of lessOrEqual, using the same PropertyDescriptor
        // wrapping.
        return new LessOrEqualFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>firstPropertyName</code> value
     * is less than the value represented by the parameter <code>secondPropertyName</code>.
     * Null values evaluate to <code>false</code>.
     * ScaleOut StateServer does not cast values.
     * @param firstPropertyName	The name of the first index property against which to evaluate the cache.
     * @param secondPropertyName the name of the second index property against which to evaluate the cache.
     * @return the filter.
     */
    public static Filter propertiesLessThan(String firstPropertyName, String secondPropertyName) {
        // Strict property-to-property form of lessThan, using the same PropertyDescriptor
        // wrapping.
        return new LessThanFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName));
    }

    /**
     * Evaluates to <code>true</code> if the property represented by the parameter <code>firstPropertyName</code> value
     * contains the value represented by the parameter <code>secondPropertyName</code>.
     * Null values are evaluated to <code>false</code>.
     * @param firstPropertyName The name of the first index property against which to evaluate the cache.
     * @param secondPropertyName the name of the second index property against which to evaluate the cache.
     * @return the filter.
     */
    public static Filter propertiesContains(String firstPropertyName, String secondPropertyName) {
        // Uses the three-argument StringContainsFilter constructor with true, matching the
        // direction of contains. There is no property form of isContained here.
        return new StringContainsFilter(firstPropertyName, new PropertyDescriptor(secondPropertyName), true);
    }

    /**
     * @hidden
     * @hide
     */
    public static Filter hasAllTags(String... tags) {
        // The varargs array is passed on unchanged. Calling this with no arguments yields an empty
        // array.
        return new HasAllTagsFilter(tags);
    }

    /**
     * @hidden
     * @hide
     */
    public static Filter hasAnyTags(String... tags) {
        // Same varargs handling as hasAllTags: the array is passed on unchanged and may be empty.
        return new HasAnyTagsFilter(tags);
    }

    /**
     * Constructs a filter that evaluates to <code>true</code> or <code>false</code>
     * depending on whether the specified filters are equal.
     * @param firstFilter the first filter
     * @param secondFilter the second filter.
     * @return the filter.
     */
    public static Filter expressionsEqual(Filter firstFilter, Filter secondFilter) {
        // Both operands are filters, not property names, and are passed through unchanged with no
        // null check.
        return new ExpressionsEqualFilter(firstFilter, secondFilter);
    }

}
