package com.gallenia.soss.client;

/**
 * Loads, stores and erases cached objects by id, and supplies each object's create policy.
 */
public interface BackingStore {
    <T> T load(CachedObjectId<T> id);
    <T> void store(CachedObjectId<T> id, T obj);
    void erase(CachedObjectId id);

    /**
     * Returns the create policy to use for the given cached object.
     *
     * @param id The cached object id for which create info is requested.
     */
    CreatePolicy getCreatePolicy(CachedObjectId id);
}
