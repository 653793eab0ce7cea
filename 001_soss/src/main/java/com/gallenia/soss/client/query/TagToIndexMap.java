/*
 * A HashMap from tag to bit index that hands out indices 0, 1, 2, … in the order of addTag calls,
 * and looks tags up by index through a reverse map that is built lazily.
 */
package com.gallenia.soss.client.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class TagToIndexMap extends HashMap<String, Integer>
{
    /**
     * Stays null until the first getTag call, which builds it from all entries; after that, addTag
     * keeps it in step.
     */
    Map<Integer, String> reverseMap=null;
    int _maxIndexInUse = -1;
    private int allocateIndex()
    {
        _maxIndexInUse++;
        return _maxIndexInUse;
    }

    public int addTag(String tag)
    {
        int newIndex = allocateIndex();
        put(tag, newIndex);

        if (reverseMap!=null)
        {
            reverseMap.put(newIndex, tag);
        }
        return newIndex;
    }

    /**
     * After three addTag calls, _maxIndexInUse is 2, so 3 bits are needed; an empty map needs 0.
     */
    public int getBitsRequired()
    {
        return _maxIndexInUse+1;
    }

    public String getTag(int index)
    {
        if (reverseMap==null)
        {
            reverseMap = new HashMap<Integer, String>(size());
            for (Map.Entry<String, Integer> entry:entrySet())
            {
                reverseMap.put(entry.getValue(), entry.getKey());
            }
        }
        return reverseMap.get(index);
    }

    public Set<String> getAllTags()
    {
        return keySet();
    }
}
