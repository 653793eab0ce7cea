package com.gallenia.soss.client;

import com.gallenia.soss.client.query.ByteQuery;
import com.gallenia.soss.client.query.QueryContext;

import java.io.Serializable;

/**
 * The base class for all query filters.
 * <p>
 * Use the static methods of {@link FilterFactory} to create filter instances.
 * </p>
 */
public abstract class Filter implements Serializable{

    /**
     * @hidden
     */
    public abstract ByteQuery setupFilter(QueryContext pcd) throws NamedCacheIndexAttributeException ;
}
