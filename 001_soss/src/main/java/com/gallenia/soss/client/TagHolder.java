package com.gallenia.soss.client;

import com.gallenia.soss.client.query.SparseBitmap;
import com.gallenia.soss.client.query.TagMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a set of tags attached to a cache item.
 */
public final class TagHolder implements Externalizable {
    
    /**
     * Before the first onSave, tags live as strings in tagSet. After it, they are bits in sb,
     * resolved through the tag map of appId, and tagSet is null.
     */
    SparseBitmap sb = new SparseBitmap();
    /**
     * -1 marks a holder that was never saved. readExternal treats any value of 0 or more as
     * linked.
     */
    int appId = -1;
    boolean linkedToCache = false;
    Set<String> tagSet;

    /**
     * An unlinked holder collects the strings locally. A linked one turns them into bits through
     * its tag map and ORs them in.
     */
    public synchronized void addTags(String... tags) throws NamedCacheException {
        if (tags == null) throw new IllegalArgumentException("Tag collection cannot be null");
        if (!linkedToCache) {
            if (tagSet==null) tagSet = new HashSet<String>();
            tagSet.addAll(Arrays.asList(tags));
        } else {
            // The result is reassigned instead of changed in place, matching getTags, which hands
            // the bitmap out as shared.
            sb=sb.Or(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags)));
        }
    }

    public synchronized void removeTags(String... tags) throws NamedCacheException {
        if (tags == null) throw new IllegalArgumentException("Tag collection cannot be null");
        if (!linkedToCache) {
            if (tagSet!=null) tagSet.removeAll(Arrays.asList(tags)); 
        } else {
            sb=sb.clear(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags)));
        }
    }

    /**
     * @return true, if the holder has all the tags specified, false otherwise.
     * @throws NamedCacheException if something goes wrong (unable to materialize a tag map)
     */
    public synchronized boolean hasAllTags(String... tags) throws NamedCacheException {
        if (tags == null) throw new IllegalArgumentException("Tag collection cannot be null");
        if (!linkedToCache) {
            if (tagSet!=null) {
                return tagSet.containsAll(Arrays.asList(tags));
            }else return false;
            
        } else return sb.matchesAll(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags)));
    }

    /**
     * @return true, if the holder has at least one of these tags, false otherwise.
     * @throws NamedCacheException if something goes wrong (unable to materialize a tag map)
     */
    public synchronized boolean hasAnyTags(String... tags) throws NamedCacheException {
        if (tags == null) throw new IllegalArgumentException("Tag collection cannot be null");
        if (!linkedToCache) {
            if (tagSet==null) return false;
            for (String tag : tags) {
                if (tagSet.contains(tag)) return true;
            }
            return false;
        } else return sb.matchesAny(TagMap.getTagMap(appId).getBitsCorrespondingTo(Arrays.asList(tags)));
    }

    /** 
     * Removes all the tags from the holder.
     */
    public synchronized void clearTags() {
        // Returns the holder to the unlinked state, after which it can be saved into another
        // cache.
        linkedToCache = false;
        sb = new SparseBitmap();
        tagSet=null;
    }
    
    /**
     * Called upon being put into the cache
     */
    synchronized void onSave(int appId) throws NamedCacheException {
        // A linked holder's bits only have meaning under its own appId's tag map, so saving it
        // under a different appId is refused.
        if (linkedToCache) {
            if (this.appId != appId)
                throw new IllegalArgumentException("Cannot put tagged object retrieved from cache to other cache. Clear tags first. ["+appId+","+this.appId+"]");
        } else {
            //this object is being put into the Cache for the first time, let's flush it to SparseBitmap
            if (tagSet!=null) sb = TagMap.getTagMap(appId).getBitsCorrespondingTo(tagSet);
            // From here on, sb is the only copy of the tags.
            tagSet=null;
            this.appId = appId;
            linkedToCache = true;
        }
    }
    
    /**
     * A non-modifiable shared object, do not write to it!
     */
    public synchronized SparseBitmap getTags() {
        return sb;
    }

    /**
     * Only the bitmap and appId are written, so tags still held as strings in tagSet are not
     * carried over.
     */
    public synchronized void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(sb);
        out.writeInt(appId);
    }

    
    public synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        sb = (SparseBitmap) in.readObject();
        appId = in.readInt();
        // linkedToCache is not serialized; it is rebuilt from appId, where -1 means never saved.
        if (appId >= 0) linkedToCache = true;
    }
    
}
