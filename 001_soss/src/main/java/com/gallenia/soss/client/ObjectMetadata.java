package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * The <b>ObjectMetadata</b> Object stores Index Attributes ranges used in "Index" queries.
 * The default constructor creates an Object with an empty IndexCollection.
 *
 * @see IndexListQuery
 * @see IndexCollection
 *
 */
public class ObjectMetadata implements Serializable {
    /**
     * Protected, so subclasses can replace the collection; the default constructor never leaves it
     * null.
     */
    protected IndexCollection _indexCollection;

    public ObjectMetadata(){
        _indexCollection = new IndexCollection();
    }

    /**
     * Returns a reference to the <b>IndexCollection</b> object.
     * @return reference to the <b>IndexCollection</b> object.
     */
    public IndexCollection getIndexCollection(){
        // Returns the live collection, so changes made through it apply to this metadata.
        return _indexCollection;
    }
}
