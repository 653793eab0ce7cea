package com.gallenia.soss.client;

/**
 * Objects, which implement this interface, can be tagged.
 * <br/><br/><b>User code must follow the convention listed below:</b>
 * methods {@link TagHolder#addTags(String[])} and {@link TagHolder#removeTags(String[])} must not be invoked
 * directly on an object inside the cache; instead, retrieve the object from the cache,
 * update the {@link TagHolder} associated with it and put it back to the cache.
 */
public interface Taggable {
    /**
     * Returns the tag holder of this object.
     */
    @SossIndexAttribute
    public TagHolder getTags();
}
