/*
 * Holds the typed index values of one object or query, keyed by slot number. It also carries the
 * query and hash query slot numbers, the flags that mark whether those slots are used, and the
 * hash index positions. Callers fill it with add and the setters; getList then reads the values
 * back in slot order.
 */
package com.gallenia.soss.client.query;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypedIndexCollection
{
    /**
     * Adding the same slot number twice keeps only the later value.
     */
    Map<Integer, TypedIndexValue> values;
    /**
     * Only meaningful when containsQuery is true; nothing here checks that.
     */
    private int querySlot;          //initialized when query properties are provided by user
    private int hashQuerySlot;      //TypeSignature slot that stores hash query value
    
    private boolean containsQuery = false;
    private boolean containsHashQuery = false;
    /**
     * The setter stores the caller's array itself, so later changes to that array show through
     * getHashIndexes.
     */
    private int [] hashIndexes;

    public TypedIndexCollection()
    {
        values = new HashMap<Integer, TypedIndexValue>();
    }

    public void add(int slotNumber, TypedIndexValue v)
    {
        values.put(slotNumber, v);
    }

    /**
     * The slots must be exactly 0..size-1. For example, slots {0, 1, 3} give size 3, so get(2)
     * returns null and the call throws.
     */
    List<TypedIndexValue> getList()
    {
        LinkedList<TypedIndexValue> valueList = new LinkedList<TypedIndexValue>();
        for (int i = 0; i < values.size(); i++)
        {
            TypedIndexValue value = values.get(i);
            if (value == null)
                throw new RuntimeException("Not a cotinious property list");

            valueList.add(value);
        }
        return valueList;
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        // Entries appear in HashMap iteration order, not necessarily in slot order.
        for (Map.Entry<Integer, TypedIndexValue> e : values.entrySet())
        {
            buf.append("{N=" + e.getKey() + "; " + e.getValue().toString() + "}\n");
        }
        return buf.toString();
    }

    public int getQuerySlot()
    {
        return querySlot;
    }

    public void setQuerySlot(int querySlot)
    {
        this.querySlot = querySlot;
    }

    public int getHashQuerySlot() {    return hashQuerySlot;   }

    public void setHashQuerySlot(int hashQuerySlot) {    this.hashQuerySlot = hashQuerySlot; }

    public boolean containsHashQuery() {
        return containsHashQuery;
    }

    public void setContainsHashQuery(boolean containsHashQuery) {
        this.containsHashQuery = containsHashQuery;
    }

    public boolean containsQuery() {
        return containsQuery; }

    public void setContainsQuery(boolean containsQuery) {
        this.containsQuery = containsQuery;
    }

    public int[] getHashIndexes()
    {
        return hashIndexes;
    }

    public void setHashIndexes(int[] hashIndexes)
    {
        this.hashIndexes = hashIndexes;
    }
}
