package com.gallenia.soss.client.query;

import com.gallenia.soss.client.Filter;

/**
 *  The <code>NotFilter</code> class lets you query for the inverse of
 *  a set match query.<br/>
 *  <br/>
 *  For example,
 *  <pre>
 *      new NotFilter(new HasAnyTagFilter("category1", "category2"));
 *  </pre>
 *   This query will return all items that do not have any of the tags "category1" and "category2".  Unlike some Filter
 *   classes, it is legal for the <code>NotFilter</code> class be used in a <code>HashQuery</code> provided the <code>Filter</code>
 *   provided as its constructor is legal for a <code>HashQuery</code>.<br/>
 *   The following would be legal:
 * <pre>
 *       new NotFilter(new HasAllTagsFilter("Shoes"));
 * </pre>
 *   This always generates a legal <code>HashQuery</code> if <code>new HasAllTagsFilter("Shoes")</code> was also
 *   legal.  It will generate a query for all items hashed outside the hash range associated with tag "Shoes".<br/>
 *   The following would <b>NOT</b> be legal:
 * <pre>
 *        // This will always generate an indexQuery we only want items with ids in a specific hash key range
 *        new NotFilter(new StringEndsFilter("ID", "19805"));
 *</pre>
 *   This would generate an indexQuery even if <code>new StringEndsFilter("ID", "19805")</code> was a legal hashQuery.
 */
public class NotFilter extends CombinedFilter {

    /**
     * Not filters evaluate if the expression does not match the one specified.
     * @param filter Expression which must not match in order to evaluate as true
     */
    public NotFilter(Filter filter) {
        // Takes a single operand, unlike And and Or, which pass two filters to CombinedFilter.
        super(filter);
    }

    /**
     * The Not op code marks the inversion in the serialized query. getHashQueryExpression is not
     * overridden here, so the inherited behaviour decides the hash expression.
     */
    @Override
    QueryContext.OP_CODE getOpCode() {
        return QueryContext.OP_CODE.Not;
    }
}
