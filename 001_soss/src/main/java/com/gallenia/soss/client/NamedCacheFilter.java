package com.gallenia.soss.client;

import com.gallenia.soss.client.da.Query;

/**
 * Represents a filter made of an index comparisons collection and a flag
 * telling whether all comparisons or only one of them must match.
 * 
 */
public class NamedCacheFilter implements Query {
    /**
     * Package-visible so code in this package can read the filter directly.
     */
    IndexCollection ic;
    boolean matchAll;

    /**
     * Creates a filter that contains an index comparisons collection.
     * 
     * @param collection
     *            index comparisons collection
     * 
     * @param matchAllComparisons
     *            {@code true} if all index attribute rules should be evaluated
     *            (logical AND); {@code false} if only one of multiple
     *            comparisons should evaluate to true (logical OR)
     */
    public NamedCacheFilter(IndexCollection collection, boolean matchAllComparisons) {
        // A null collection is rejected with IllegalArgumentException, not NullPointerException.
        if (collection == null)
            throw new IllegalArgumentException("Index collection should not be null");
        // Stored by reference, so later changes to the collection show up in this filter.
        ic = collection;
        matchAll = matchAllComparisons;
    }

    /**
     * Creates a filter that contains an index comparisons collection for which
     * all index attribute rules should be evaluates to true (logical AND).
     * 
     * @param collection
     *            index comparisons collection
     */
    public NamedCacheFilter(IndexCollection collection) {
        this(collection, true);
    }

    /**
     * Creates an empty filter for which no index comparison is applied.
     */
    public NamedCacheFilter() {
        // An empty collection with matchAll set to true, so no comparisons are applied.
        this(new IndexCollection(), true);
    }

    /**
     * Returns the index comparisons collection.
     * 
     * @return index comparisons collection
     */
    @Override
    public IndexCollection getIndexCollection() {
        return ic;
    }

    /**
     * This property specifies if all field conditions should be true (logical
     * AND) or if only one (logical OR) needs to be true.
     * 
     * @return {@code true} if all comparisons should be true (logical AND)
     */
    @Override
    public boolean getMatchOptions() {
        // true means all comparisons must hold (AND); false means any one is enough (OR).
        return matchAll;
    }
}
