package com.gallenia.soss.client.map;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.util.SerializationMode;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * NamedMap <K,V> provides a key/value store for a ScaleOut StateServer data grid map.
 * <p/>
 * <K> Application object key.
 * <V> Associated application data object.
 *
 */
public abstract class NamedMap<K, V> implements ConcurrentMap<K, V> {

    /**
     * Associates the specified key with the given value.
     *
     * @param key   Unique key for object being inserted into the map.
     * @param value Application data object for new grid entry.
     */
    @Override
    public abstract V put(K key, V value);

    /**
     * Inserts the specified value into the grid if it is not already present.
     *
     * @param key   Object identifier for new grid entry.
     * @param value Application data object for new grid entry.
     * @return Returns <b>true</b> if the object is inserted.
     */
    public abstract boolean insert(K key, V value);

    /**
     * Updates this map with the specified key/value.
     *
     * @param key   Object identifier of the grid object being updated.
     * @param value Application data object for grid entry.
     * @return Returns true if the value is successfully updated, and false otherwise.
     */
    public abstract boolean update(K key, V value);

    /**
     * If the key provided is not a member of the map, inserts the value.
     *
     * @param key   Unique key for object being inserted into the map.
     * @param value Application data object for new grid entry.
     * @return Returns existing value from the grid if the key is already present.
     * If there is no associated key/value pair this method returns null.
     */
    @Override
    public abstract V putIfAbsent(K key, V value);

    /**
     * Copies all of the mappings from the specified map to this map. Replaces any keys that are already present.
     *
     * @param map Mappings to be stored in this map.
     */
    @Override
    public abstract void putAll(Map<? extends K, ? extends V> map);

    /**
     * If the key provided is a member of the map, and this key points to value specified, removes the mapping.
     *
     * @param key   Unique key for object in the map.
     * @param value Application data object expected under the key.
     * @return Returns true if the key mapping points to value given.
     */
    @Override
    public abstract boolean remove(Object key, Object value);

    /**
     * If the key provided is a member of the map, and this key points to oldValue specified,
     * changes the mapping to point to newValue. Returns false and leaves the map unchanged otherwise.
     *
     * @param key      Unique key for object in the map.
     * @param oldValue Application data object currently in the map under the key specified.
     * @param newValue Application data object for new grid entry.
     * @return Returns true if the key mapping points to oldValue.
     */
    @Override
    public abstract boolean replace(K key, V oldValue, V newValue);

    /**
     * Changes the key mapping to point to newValue. Returns value currently in the map under the key
     *
     * @param key      Unique key for object in the map.
     * @param newValue Application data object for new grid entry.
     * @return Returns value currently under the key, or null if no value is currently present.
     */
    @Override
    public abstract V replace(K key, V newValue);

    /**
     * Removes the mapping for this key from the map if it is present. Returns the previous value associated with key,
     * or null if there was no mapping for key.
     *
     * @param key The key whose value should be removed.
     * @return Returns existing value from the grid if the key is already present.
     * If there is no associated key/value pair this method returns null.
     */
    @Override
    public abstract V remove(Object key);

    /**
     * Returns true if the map contains a mapping for the specified key.
     *
     * @param key The key whose presence in this map is to be tested
     * @return true if this map contains a mapping for the specified key
     */
    @Override
    public abstract boolean containsKey(Object key);

    /**
     * Returns true if the map contains a mapping for the specified value.
     *
     * @param value value whose presence in this map is to be tested
     * @return true if this map contains a mapping for the specified value
     */
    @Override
    public abstract boolean containsValue(Object value);

    /**
     * Returns the value associated with the specified key.
     *
     * @param key Object identifier for requested grid entry.
     * @return Returns grid object based on the key provided.
     */
    @Override
    public abstract V get(Object key);

    /**
     * Removes all of the mappings from this map.
     */
    @Override
    public abstract void clear();

    /**
     * Returns a set view of the keys contained in this map.
     *
     * @return a set view of the keys contained in this map.
     */
    @Override
    public abstract Set<K> keySet();

    /**
     * Returns a Collection view of the values contained in this map.
     *
     * @return Collection view of the values contained in this map.
     */
    @Override
    public abstract Collection<V> values();

    /**
     * Returns a Set view of the mappings contained in this map.
     *
     * @return a Set view of the mappings contained in this map.
     */
    @Override
    public abstract Set<Entry<K, V>> entrySet();

    /**
     * Indicates whether the map is empty.
     *
     * @return true if this map contains no key-value mappings
     */
    @Override
    public abstract boolean isEmpty();

    /**
     * Returns the number of application data objects stored in the map.
     *
     * @return Number of objects stored in the map.
     */
    @Override
    public abstract int size();

    /**
     * Returns an invocation grid used by parallel query and invoke methods.
     *
     * @return Returns an invocation grid instance for the namespace identified by an instance of NamedMap.
     */
    public abstract InvocationGrid getInvocationGrid();

    /**
     * Sets an Invocation Grid to use for parallel query and invoke methods.
     *
     * @param grid An initialized invocation grid that should be used for future parallel operations.
     */
    public abstract void setInvocationGrid(InvocationGrid grid);

    /**
     * Invokes an operation with an input of type PARAMETER on the map's objects.
     *
     * @param <RESULT>    The serializable object that represents the result of the operation.
     * @param invokable   An instance of a class that extends NamedMapInvokable.
     * @param aParameters The serializable object that contains parameters for the operation.
     * @throws com.gallenia.soss.client.InvokeException
     */
    public abstract <RESULT, PARAMETER> RESULT invoke(NamedMapInvokable<K, V, PARAMETER, RESULT> invokable, PARAMETER aParameters) throws InvokeException;

    /**
     * Invokes an operation with an input of type PARAMETER on the map's objects, with a timeout.
     *
     * @param <RESULT>    The serializable object that represents the result of the operation.
     * @param invokable   An instance of a class that extends NamedMapInvokable.
     * @param aParameters The serializable object that contains parameters for the operation.
     * @throws com.gallenia.soss.client.InvokeException
     */
    public abstract <RESULT, PARAMETER> RESULT invoke(NamedMapInvokable<K, V, PARAMETER, RESULT> invokable, PARAMETER aParameters, long timeout, TimeUnit unit) throws InvokeException;


    /**
     * Executes a parallel query operation.
     * Returns the keys in the map that satisfy the specified condition.
     *
     * @param condition User provided class that implements the query condition interface.
     * @return Iterable type over keys that identifies objects that met the query condition.
     * @throws com.gallenia.soss.client.InvokeException
     */
    public abstract Iterable<K> executeParallelQuery(QueryCondition<K, V> condition) throws InvokeException;

    /**
     * Executes a parallel query operation with a timeout.
     * Returns the keys in the map that satisfy the specified condition.
     *
     * @param condition User provided class that implements the query condition interface.
     * @return Iterable type over keys that identifies objects that met the query condition.
     * @throws com.gallenia.soss.client.InvokeException
     */
    public abstract Iterable<K> executeParallelQuery(QueryCondition<K, V> condition, long timeout, TimeUnit unit) throws InvokeException;

    /**
     * Declared to throw InvokeException, as the parallel query and invoke methods are.
     */
    public abstract Iterable<K> getKeysForValue(V matchingValue) throws InvokeException;

    /**
     * Returns the Bulk Loader instance associated with this namespace.
     *
     * @return Initialized BulkLoader instance.
     */
    public abstract BulkLoader<K, V> getBulkLoader();

    /**
     * Gets a value which indicates whether the map returns old values from its mutating methods.
     *
     * @return The current return behavior for the map.
     */
    public abstract ReturnBehavior getReturnBehavior();

    /**
     * Sets whether the map returns old values from its mutating methods.
     */
    public abstract void setReturnBehavior(ReturnBehavior rb);

    /**
     * Gets the limit on the number of times failed storage attempts are retried.
     */
    public abstract int getMaxServerRetries();

    /**
     * Sets the limit on the number of times failed storage attempts are retried.
     */
    public abstract void setMaxServerRetries(int value);

    /**
     * Gets the coherency interval for the namespace, in milliseconds.
     *
     * @return Length of interval in milliseconds.
     */
    public abstract int getCoherencyIntervalMilliseconds();

    /**
     * Sets the coherency interval for the namespace.
     *
     * @param milliseconds Length of interval in milliseconds.
     */
    public abstract void setCoherencyIntervalMilliseconds(int milliseconds);

    /**
     * Sets the size of the client cache.
     *
     * @param size Client cache size
     */
    public abstract void setClientCacheSize(int size);

    /**
     * Returns the key type's serializer object.
     *
     * @return Custom serializer implementation for the key type.
     */
    public abstract CustomSerializer<K> getKeySerializer();

    /**
     * Returns the value type's serializer object.
     *
     * @return Custom serializer implementation for the value type.
     */
    public abstract CustomSerializer<V> getValueSerializer();

    /**
     * Sets whether the NamedMap will use replica objects for fault tolerance.
     *
     * @param mode Set to `AvailabilityMode.USE_REPLICAS` to use replication,
     *             or to `AvailabilityMode.NO_REPLICAS` to disable replication.
     */
    public abstract void setAvailabilityMode(AvailabilityMode mode);

    /**
     * Gets whether the NamedMap will use replica objects for fault tolerance.
     *
     * @return 'AvailabilityMode.USE_REPLICAS' if replication is enabled, otherwise 'AvailabilityMode.NO_REPLICAS'.
     */
    public abstract AvailabilityMode getAvailabilityMode();

    /**
     * Return the integer Map ID.
     */
    public abstract int getMapId();

    /**
     * Return the String Map NameSpace name.
     */
    public abstract String getMapName();

/**
 * Set the serialization mode that should be used for merge and invoke parameters.
 * The default implementation does nothing.
 *
 * @param mode The serialization mode that should be used for merge and invoke parameters.
 */
    public void setSerializationMode(SerializationMode mode) {}

/**
 * Get the serialization mode that should be used for merge and invoke parameters.
 *
 * The default value for this is DEFAULT mode.
 *
 * @return The serialization mode that should be used for merge and invoke parameters.
 */
    public SerializationMode getSerializationMode() {
        // The base setter ignores its argument, so this returns DEFAULT unless a subclass
        // overrides both methods together.
        return SerializationMode.DEFAULT;
    }
}
