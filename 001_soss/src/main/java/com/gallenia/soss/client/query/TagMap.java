/*
 * Maps string tags to bit positions for each application id and turns a tag collection into a
 * SparseBitmap with those bits set. A static registry keeps one TagMap per app id. Each TagMap
 * holds a cached TagToIndexMap and an accessor for the shared map stored on the state server under
 * a key built from the app id. getBitsCorrespondingTo first answers from the cache. If any tag is
 * unknown, it fetches the stored map, adds the missing tags, writes the map back only when it
 * changed, and then replaces the cache.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.pmi.ConcurrentAccessedObjectsHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

public class TagMap
{
    final ConcurrentAccessedObjectsHelper dictionaryAccessor;
    volatile TagToIndexMap tagToIndexMap = new TagToIndexMap();
    private final Object _lock = new Object();

    /**
     * Both constants go only into the state server key built in the constructor, so every client
     * computes the same key for the same app id.
     */
    final static int SOSSLIB_SYSTEM_APP_ID=0x30000000;

    final static int MGTI_OBJID_QUERY_SPEC=-1111678430;
    private final static Object _staticLock = new Object();
    /**
     * Guarded by _staticLock, so two threads asking for the same app id get the same TagMap
     * instance.
     */
    private static HashMap<Integer, TagMap> tagMapByAppId= new HashMap<Integer, TagMap>();

    /**
     * Creation happens inside the lock, so the constructor's accessor setup runs at most once per
     * app id for this registry.
     */
    public static TagMap getTagMap(int appId) throws NamedCacheException
    {
        TagMap map;

        synchronized (_staticLock)
        {
            map = tagMapByAppId.get(appId);
            if (map != null)
                return map;

            map = new TagMap(appId);
            tagMapByAppId.put(appId, map);
            return map;
        }
    }

    TagMap(int appId) throws NamedCacheException
    {
        try
        {
            StateServerKey key = new StateServerKey(SOSSLIB_SYSTEM_APP_ID, new int[]{MGTI_OBJID_QUERY_SPEC, appId, 0, 0}, null);
            dictionaryAccessor = new ConcurrentAccessedObjectsHelper(key, true, null);
        }
        catch (StateServerException e)
        {
            throw new NamedCacheException("Tag storage access error", e);
        }
    }

    /**
     * Null tags is rejected, and an empty collection returns an empty bitmap from the fast path.
     */
    public SparseBitmap getBitsCorrespondingTo(Collection<String> tags) throws NamedCacheException
    {
        try
        {
            if (tags == null)
                throw new IllegalArgumentException("tags");

            // The volatile field is read once so both passes work on one map, even if another
            // thread swaps tagToIndexMap meanwhile.
            TagToIndexMap localMap = tagToIndexMap;

            boolean readMapFromServer = false;
            boolean requiresUpdate = false;

            SparseBitmap bits;
            synchronized (_lock)
            {

                // The bitmap is sized from the cached map, and the slow path below reuses this
                // same object.
                bits = new SparseBitmap(localMap.getBitsRequired());

                for (String tag : tags)
                {
                    // A single unknown tag ends the fast path; bits already set here stay set and
                    // are set again below.
                    if (!localMap.containsKey(tag))
                    {
                        readMapFromServer = true;
                        break;
                    }
                    int index = localMap.get(tag);
                    bits.set(index, true);
                }

                if (!readMapFromServer)
                    return bits;

            }

            // Runs outside _lock, so the server round trip does not block other threads' fast-path
            // lookups.
            localMap = getOrCreateMap();


            synchronized (_lock)
            {

                for (String tag : tags)
                {
                    if (localMap.containsKey(tag))
                    {
                        int index = localMap.get(tag);
                        bits.set(index, true);
                    }
                    else
                    {
                        // New tags get the next free index. For example, if the stored map already
                        // uses indices 0..4, the first new tag gets 5.
                        requiresUpdate = true;
                        int index = localMap.addTag(tag);
                        bits.set(index, true);
                    }
                }

                // Only a changed map is written back; otherwise the lock on the stored object is
                // released without writing.
                if (requiresUpdate)
                {
                    dictionaryAccessor.insertOrUpdateObject(localMap);
                }
                else
                {
                    dictionaryAccessor.getDa().releaseLock();
                }
            }

            // Publishing the server map means the next call with these tags takes the fast path.
            tagToIndexMap = localMap;
            return bits;
        }
        catch (StateServerException e)
        {
            throw new NamedCacheException("Tag storage access error", e);
        }
    }

    /**
     * The default TagToIndexMap is passed in case nothing is stored yet. A stored value of the
     * wrong class surfaces as a deserialization failure.
     */
    private TagToIndexMap getOrCreateMap() throws NamedCacheException
    {
        try
        {
            return  (TagToIndexMap) dictionaryAccessor.getOrCreateObject(true, new TagToIndexMap());
        }
        catch (ClassNotFoundException e)
        {
            throw new NamedCacheException("Tag map deserialization failed", e);
        }
        catch (IOException e)
        {
            throw new NamedCacheException("Tag map deserialization failed", e);
        }
        catch (ClassCastException e)
        {
            throw new NamedCacheException("Tag map deserialization failed", e);
        }
        catch (StateServerException e)
        {
            throw new NamedCacheException("Tag storage access error", e);
        }
    }

}
