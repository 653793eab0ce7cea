/*
 * Gives a class a TagHolder of its own and passes each tag method straight to it, so subclasses
 * get tagging through Taggable without managing a holder.
 */
package com.gallenia.soss.client;

import java.io.Serializable;

/**
 * An example of default taggable object that you can make your classes to extend.
 */
public class TaggableObject implements Taggable, Serializable {

    /**
     * Created with the object and never replaced, so getTags always returns the same holder.
     */
    private TagHolder o = new TagHolder();
    public TagHolder getTags() {
        return o;
    }

    public boolean hasAllTags(String... tags) throws NamedCacheException {
        return o.hasAllTags(tags);
    }

    public boolean hasAnyTags(String... tags) throws NamedCacheException {
        return o.hasAnyTags(tags);
    }

    public void addTags(String... tags) throws NamedCacheException {
        o.addTags(tags);
    }

    public void removeTags(String... tags) throws NamedCacheException {
        o.removeTags(tags);
    }

    public void clearTags() {
        o.clearTags();
    }
}
