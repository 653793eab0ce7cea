/*
 * A node of the aging list naming one cached id and the per-thread map holding it; a non-null id
 * links it at the list tail at construction.
 */
package com.gallenia.soss.client;

import com.gallenia.soss.client.da.DataAccessor;

import java.util.HashMap;

class AgingListEntry {
    public HashMap<CachedObjectId, DataAccessor> perThreadHashMap;
    public CachedObjectId id;
    public AgingListEntry next;
    public AgingListEntry previous;
    public long lastUpdateTime;

    public AgingListEntry(CachedObjectId id) {
        perThreadHashMap = null;
        next = null;
        previous = null;
        this.id = id;
        if (id != null) {
            AgingList.getInstance().moveToTail(this);    
        }
    }
}
