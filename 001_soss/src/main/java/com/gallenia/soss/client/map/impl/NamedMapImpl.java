package com.gallenia.soss.client.map.impl;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.map.AvailabilityMode;
import com.gallenia.soss.client.map.BulkLoader;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapInvokable;
import com.gallenia.soss.client.map.QueryCondition;
import com.gallenia.soss.client.map.ReturnBehavior;
import com.gallenia.soss.client.map.impl.NamedMapServerTransport.ObjectWithVersionAndTimeStamp;
import com.gallenia.soss.client.util.SerializationMode;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * NamedMap backed by a server transport, with a client-side LRU cache of versioned, timestamped
 * values. Null keys and values are rejected. Conditional operations use version checks and are
 * bounded by maxServerRetries.
 */
public class NamedMapImpl<K, V> extends NamedMap<K, V> {

    private NamedMapServerTransport<K, V> transport;
    /**
     * Stale gets are allowed only while this is positive; see staleGetsAllowed.
     */
    private int coherencyIntervalMilliseconds = 0;
    private boolean staleGetsAllowed = false;
    private final int mapId; // internal Id of the map
    private final String mapName; // printable name of the map

    private static final int DEFAULT_CLIENT_CACHE_SIZE = 10000;

    private ReturnBehavior returnBehavior = ReturnBehavior.RETURN_NULL;
    private int maxServerRetries = 1000;  // maximum number of retries on server failures
    private int cacheSize = DEFAULT_CLIENT_CACHE_SIZE;
    /**
     * Null means client caching is disabled. It is final, so the choice is fixed at construction.
     */
    private final Map<K, NamedMapServerTransport.ObjectWithVersionAndTimeStamp<V>> _clientCache;
    private InvocationGrid invocationGrid;

    private final CustomSerializer<K> keySerializer;
    private final CustomSerializer<V> valueSerializer;
    private SerializationMode serializationMode = SerializationMode.DEFAULT;
    /**
     * Initializes NamedMap object with custom serializers for keys and values.
     *
     * @param mapName name of the created map.
     * @param keySerializer the custom serializer implementation to use when storing keys
     *                        in the map.
     * @param valueSerializer the custom serializer implementation to use when storing values
     *                        in the map.
     */
    public NamedMapImpl(String mapName, CustomSerializer<K> keySerializer, CustomSerializer<V> valueSerializer){
        // Names must be non-empty because the map id is derived from them.
        if (mapName == null || mapName.length() == 0)
            throw new IllegalArgumentException("Map should have a non-empty name.");
        try {
            // The id is derived from the prefixed name. equals and hashCode use only this id, so
            // instances created with the same name compare equal.
            this.mapId = StateServerKey.appNameToId("__SOSS_NAMEDMAP_" + mapName, false);
        } catch (StateServerException sse) {
            // The lookup's checked exception is rethrown as an argument error because the name is
            // what produced it.
            throw new IllegalArgumentException(sse);
        }
        this.mapName = mapName;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;
        transport = new NamedMapServerTransport<K, V>(mapId, keySerializer, valueSerializer);
        // The field initializer sets cacheSize to DEFAULT_CLIENT_CACHE_SIZE before this body runs,
        // so the cache is created here whatever setClientCacheSize is called with later.
        if (cacheSize > 0)
            _clientCache =
                    Collections.synchronizedMap(new LinkedHashMap<K, NamedMapServerTransport.ObjectWithVersionAndTimeStamp<V>>(cacheSize, 0.75f, true) {
                        protected boolean removeEldestEntry(Map.Entry<K, NamedMapServerTransport.ObjectWithVersionAndTimeStamp<V>> eldest) {
                            // cacheSize is read on every insert, so a later setClientCacheSize
                            // changes the eviction limit of an existing cache. For example, with
                            // 10000 the 10001st distinct key evicts the least recently accessed
                            // entry.
                            return super.size() > cacheSize;
                        }
                    });
        else
            _clientCache = null;
    }

    /**
     * Initializes NamedMap object that uses default serialization.
     *
     * @param mapName name of the created map.
     *
     * @see DefaultSerializer
     */
    public NamedMapImpl(String mapName) {
        this(mapName, new DefaultSerializer(), new DefaultSerializer());
    }
    
    public V putIfAbsent(final K key, final V value){
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if (value == null)
            throw new NullPointerException("Null values are not supported.");

        ObjectWithVersionAndTimeStamp<V> obj = transport.insert(key, value);
        // Optimistic loop. A null insert result means the key already exists, so read it. A null
        // read means it vanished in between, so try inserting again.
        for(int i = 0; i < this.maxServerRetries; i++) {
            if (obj != null) {
                putToClientCache(key, obj);
                return null;  // succeeded on insert
            }
            obj = transport.get(key);
            if (obj != null) {
                putToClientCache(key, obj);
                return obj.getObject();  // succeeded on get
            }
            obj = transport.insert(key, value);
        }
        throw new RuntimeException("Cannot perform operation, maximum number of attempts reached.");
    }

    public boolean remove(final Object key, final Object value){
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if(value == null)
            // we do not store null values
            return false;

        // A matching cached value skips the server read. The delete below is still checked against
        // the cached version, so a stale entry makes it fail and the call returns false without
        // retrying.
        ObjectWithVersionAndTimeStamp<V> obj = getFromClientCache(key);
        final boolean serverReadRequired = obj == null || !value.equals(obj.getObject());
        if (serverReadRequired){
            obj = transport.get(key);
            if(obj == null || !value.equals(obj.getObject())){
            // we either failed server get, or value did not match
                if (obj == null)
                    removeFromClientCache(key);
                else
                    putToClientCache(key, obj);
                return false;
            }
        }
        // try to do it on the server
        if(transport.delete((K)key, obj.getVersion())){
            removeFromClientCache(key);
            return true;
        }
        else{
            removeFromClientCache(key);
            return false;
        }
    }

    public boolean replace(final K key, final V oldValue, final V newValue){
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if(oldValue == null || newValue == null)
            throw new NullPointerException("Null values are not supported.");

        // The same check-then-act pattern as remove(key, value). putWithVersion returns null when
        // the server version no longer matches.
        ObjectWithVersionAndTimeStamp<V> obj = getFromClientCache(key);
        final boolean serverReadRequired = obj == null || !oldValue.equals(obj.getObject());
        if (serverReadRequired){
            obj = transport.get(key);
            if(obj == null || !oldValue.equals(obj.getObject())){
            // we either failed server get, or value did not match
                putToClientCache(key, obj);
                return false;
            }
        }
        // if we got here, version is not null and values match, try to put the new value
        obj = transport.putWithVersion(key, newValue, obj.getVersion());
        if (obj != null){
            putToClientCache(key, obj);
            return true;
        }
        else{
           // new put failed, someone else put value
            removeFromClientCache(key);
            return false;
        }
    }

    public V replace(final K key, final V value){
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if(value == null)
            throw new NullPointerException("Null values are not supported.");

        // The first attempt may use the cached version. After a failed versioned put, every later
        // attempt rereads the server.
        ObjectWithVersionAndTimeStamp<V> obj = getFromClientCache(key);
        boolean serverReadRequired = obj == null;
        for(int i = 0; i < this.maxServerRetries; i++) {
            if (serverReadRequired){
                obj = transport.get(key);
                if(obj == null){
                    // we failed to get the object, no need to continue
                    removeFromClientCache(key);
                    return null;
                }
            }
            // if we got here, version is not null, try to put the value
            final V oldValue = obj.getObject();
            // A null result means another client changed the value after it was read, so the loop
            // retries with a fresh read.
            obj = transport.putWithVersion(key, value, obj.getVersion());
            if (obj != null){
                // it succeeded, we are done
                putToClientCache(key, obj);
                return oldValue;
            }
            else{
                // someone else replaced the value
               if(!serverReadRequired)
                    serverReadRequired = true;
            }
        }
        throw new RuntimeException("Cannot perform operation, maximum number of attempts reached.");
    }

    /**
     * Null values are never stored, so a null get means the key is absent. This costs a full get
     * and may be served from the cache.
     */
    public boolean containsKey(final Object key){
        return get(key) != null;
    }

    public V get(final Object key){
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        
        ObjectWithVersionAndTimeStamp<V> versionedValue = getFromClientCache(key);
        // The cache is consulted only when stale gets are enabled and the entry is younger than
        // the interval. With 500 ms, an entry stamped at t is served at t+300 but refetched at
        // t+600.
        if (!staleGetsAllowed || // force update
                versionedValue == null || // no entry in the client cache
                System.currentTimeMillis() - versionedValue.getTimestamp() > coherencyIntervalMilliseconds  // client cache entry expired
        ){
            // do actual server get
            versionedValue = transport.get(key);
            // A missing server value is cached as null, and getFromClientCache then reports null,
            // the same as no entry.
            putToClientCache(key, versionedValue);
        }      
        return versionedValue != null ? versionedValue.getObject() : null;
    }

    public V put(final K key, final V value){
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if (value == null)
            throw new NullPointerException("Null values are not supported.");

        // RETURN_NULL does an unconditional server put with no read and no retry.
        if (this.returnBehavior == ReturnBehavior.RETURN_NULL){
            final ObjectWithVersionAndTimeStamp<V> obj = transport.put(key, value);
            putToClientCache(key, obj);
            return null;
        }
        else{
           // RETURN_PREVIOUS path. A put must know the value it replaced, so it is done as a
           // versioned put, or as an insert when no value exists, and retried on conflict.
           ObjectWithVersionAndTimeStamp<V> obj = getFromClientCache(key);
           boolean serverReadRequired = obj == null;
           for(int i = 0; i < this.maxServerRetries; i++) {
                if (serverReadRequired){
                    obj = transport.get(key);
                }
                final V oldValue;
                if (obj == null) {
                    // nothing found, no objects to use for putIfSameVersion - call insert instead of put
                    oldValue = null;
                    // Insert fails if another client created the key since the read. The next
                    // iteration then reads the new version.
                    obj = transport.insert(key, value);
                }
                else {  // we got ObjectWithVersion
                    oldValue = obj.getObject();
                    obj = transport.putWithVersion(key, value, obj.getVersion());
                }
                if (obj != null) {
                    putToClientCache(key, obj);
                    return oldValue;  // succeeded
                }
                if(!serverReadRequired)
                    serverReadRequired = true;
            }
            throw new RuntimeException("Cannot perform operation, maximum number of attempts reached.");
        }
    }

    public V remove(final Object key){
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");

        // RETURN_NULL deletes unconditionally and never reports the old value.
        if (this.returnBehavior == ReturnBehavior.RETURN_NULL){
            transport.delete((K)key);
            removeFromClientCache(key);
            return null;
        }
        else{
           ObjectWithVersionAndTimeStamp<V> obj = getFromClientCache(key);
           // The entry is dropped before the loop, so the cache no longer holds the key whether
           // the delete succeeds, finds nothing or runs out of attempts.
           removeFromClientCache(key);
           boolean serverReadRequired = obj == null;   
           for(int i = 0; i < this.maxServerRetries; i++) {
                if (serverReadRequired){
                    obj = transport.get(key);
                    if(obj == null)
                        // we failed to get the object, no need to continue
                        return null;
                }
                final V oldValue = obj.getObject();
                // Deleting with the read version guarantees the returned oldValue is the one
                // actually removed.
                if(transport.delete((K)key, obj.getVersion()))
                    // we deleted the object successfully
                    return oldValue;
                // someone else re-put the object, will need to read it again to delete
                if(!serverReadRequired)
                    serverReadRequired = true;
            }
            throw new RuntimeException("Cannot perform operation, maximum number of attempts reached.");
        }
    }

    public void clear(){
        transport.clear();
        if (_clientCache != null)
            _clientCache.clear();
    }

    /**
     * Unlike put, insert reports an existing key by returning false instead of overwriting it.
     */
    public boolean insert(K key, V value) {
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if (value == null)
            throw new NullPointerException("Null value is not supported.");

        ObjectWithVersionAndTimeStamp<V> obj = transport.insert(key, value);
        if (obj != null){
            putToClientCache(key, obj);
            return true;
        }
        else{
            // failed, someone else already put object with same key
            return false;
        }
    }

    /**
     * Succeeds only if the key already exists on the server. Otherwise it returns false.
     */
    public boolean update(K key,V value) {
        if (key == null)
            throw new NullPointerException("Null keys are not supported.");
        if (value == null)
            throw new NullPointerException("Null values is not supported.");

        ObjectWithVersionAndTimeStamp<V> obj = transport.update(key, value);
        if (obj != null){
            putToClientCache(key, obj);
            return true;
        }
        else{
            // failed, someone else already removed object with same key
            return false;
        }
    }

    /**
     * BulkLoader.close can throw IOException, which is wrapped because putAll declares no checked
     * exceptions.
     */
    public void putAll(final Map<? extends K, ? extends V> map) {
        if (map == null)
            throw new NullPointerException("Map cannot be null.");

        BulkLoader<K, V> bulkLoader = this.getBulkLoader();
        for (K key : map.keySet()){
            bulkLoader.put(key, map.get(key));
        }
        try {
            bulkLoader.close();
        } catch (IOException ioe){
            throw new RuntimeException(ioe);
        }
    }

    public Set<K> keySet() {
        try{
            // -84 is the query opcode for named map key queries
            KeyList keyList = new KeyList((byte) -84,
                    false, false, null, serializationMode);
            return keyList.readKeys(this.mapId, this.keySerializer);
        } catch (IOException ioe){
            throw new RuntimeException(ioe);
        }
    }

    public Collection<V> values() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public Set<Map.Entry<K, V>> entrySet() {
        throw new UnsupportedOperationException("Operation is not supported.");
    }

    public int size(){
        return transport.size();
    }

    @Override
    public boolean isEmpty(){
        return size() == 0;
    }

    @Override
    public Iterable<K> executeParallelQuery(final QueryCondition<K, V> condition) throws InvokeException {
        return QueryOperation.run(this, condition, 0, TimeUnit.SECONDS);
    }

    @Override
    public Iterable<K> executeParallelQuery(final QueryCondition<K, V> condition, final long timeout, final TimeUnit timeUnit) throws InvokeException {
        return QueryOperation.run(this, condition, timeout, timeUnit);
    }

    public Iterable<K> getKeysForValue(final V value) throws InvokeException {
        if(value == null)
            throw new NullPointerException("Null values is not supported.");
        // Runs as a parallel query over the whole map rather than a scan from this client.
        return executeParallelQuery(new FindValueCondition<K, V>(this, value));
    }

    public boolean containsValue(Object value) {
        try{
            // Only checks whether the query yields at least one key. A failed invocation surfaces
            // as an unchecked exception to fit the Map signature.
            return getKeysForValue((V)value).iterator().hasNext();
        } catch (InvokeException e){
            throw new RuntimeException(e);
        }
    }

    public BulkLoader<K, V> getBulkLoader(){
         return transport.getBulkPut();
    }

    @Override
    public <RESULT, PARAMETER> RESULT invoke(NamedMapInvokable<K, V, PARAMETER, RESULT> operation, PARAMETER parameter) throws InvokeException{
        // No grid is created on demand, so one must be assigned first with setInvocationGrid.
        if (this.invocationGrid == null){
            throw new InvokeException("Invocation grid is not specified, cannot run parallel operation.");
        }
        return RunParallelOperation.runInvoke(this, this.invocationGrid, operation, parameter, 0);
    }

    @Override
    public <RESULT, PARAMETER> RESULT invoke(NamedMapInvokable<K, V, PARAMETER, RESULT> operation, PARAMETER parameter, long timeout, TimeUnit timeUnit) throws InvokeException{
        if (this.invocationGrid == null){
            throw new InvokeException("Invocation grid is not specified, cannot run parallel operation.");
        }
        // The timeout is truncated to whole seconds and cast to int. For example, 1500 ms becomes
        // 1, and anything under one second becomes 0, the same value the overload without a
        // timeout passes.
        return RunParallelOperation.runInvoke(this, this.invocationGrid, operation, parameter, (int)timeUnit.toSeconds(timeout));
    }

    /**
     * Gets return behavior set in this NamedMap instance.
     * See {@link #setReturnBehavior(com.gallenia.soss.client.map.ReturnBehavior)} for more information.
     *
     * @return {@link com.gallenia.soss.client.map.ReturnBehavior#RETURN_PREVIOUS} if mutating methods return previous values, or
     * {@link com.gallenia.soss.client.map.ReturnBehavior#RETURN_NULL} otherwise.
     *
     */
    public ReturnBehavior getReturnBehavior(){
        return this.returnBehavior;
    }

    /**
    * Configures NamedMap to allow mutating methods (put, remove and replace) to return
    * the previous values that were replaced.
    * <p>
    * Default for NamedMap instances is {@link com.gallenia.soss.client.map.ReturnBehavior#RETURN_NULL}.
    * Changing the configuration to {@link com.gallenia.soss.client.map.ReturnBehavior#RETURN_PREVIOUS}
    * allows the mutating methods to return a previous object. This modification, however, comes at a relatively minor
    * performance cost (an additional retrieval [get] on the server-side).
    * <p>
    * This modification would affect mutating methods in the following manner:
    * {@link #put(Object, Object)} returns the previously mapped value for the key; if no value is
    * currently mapped for that key, null is returned.
    * <p>
    * {@link #remove(Object)} returns the value mapped to the key; otherwise, null is returned.
    * <p>
    * {@link #replace(Object, Object)} returns the previously mapped value; otherwise, null.
    * <p>
    * The configuration option does not affect the following operations as they do not depend on it:
    * {@link #putIfAbsent(Object, Object)}, {@link #remove(Object, Object)} and {@link #replace(Object, Object, Object)}.
    * <p>
    *
    * @param returnBehavior the return behavior to set.
    *
    */
    public void setReturnBehavior(final ReturnBehavior returnBehavior){
        this.returnBehavior = returnBehavior;
    }

    /**
     * Gets the maximum number of times any mutating operation will attempt to update an object on the server.
     * The default is 1000.
     *
     * @return the maximum number of all server-side retries.
     */
    public int getMaxServerRetries(){
        return this.maxServerRetries;
    }

    /**
     * Configures the maximum number of times any mutating operation will attempt to update an object on the server.
     * <p>
     * The default is set to 1000. If an operation does not succeed within this number of attempts,
     * a {@link RuntimeException} is thrown.
     * <p>
     * Use of {@link #setReturnBehavior(com.gallenia.soss.client.map.ReturnBehavior)}
     * (set to {@link com.gallenia.soss.client.map.ReturnBehavior#RETURN_NULL} by default)
     * might also help reduce the update contention.
     *
     * @param maxServerRetries the maximum number of all server-side retries.
     * @throws IllegalArgumentException if <i>maxServerRetries</i> is less than or equal to 0.
     */
    public void setMaxServerRetries(final int maxServerRetries){
        // With 0 the retry loops would not run at all. putIfAbsent would then throw after its
        // first insert without checking the result, and the versioned operations would throw
        // before any attempt.
        if (maxServerRetries <= 0)
            throw new IllegalArgumentException("Number of retries should be greater than 0.");
        this.maxServerRetries = maxServerRetries;
    }

    /**
     * Gets the custom {@link com.gallenia.soss.client.InvocationGrid} that is assigned to this {@code NamedMap} instance.
     * For more information, refer to {@link #invoke(com.gallenia.soss.client.map.NamedMapInvokable, Object)}.
     *
     * @return the invocation grid assigned to {@code NamedMap} instance.
     */
    public InvocationGrid getInvocationGrid() {
        return invocationGrid;
    }

    /**
     * Assigns the custom {@link com.gallenia.soss.client.InvocationGrid} used to run
     * parallel operations on this map.
     *<p>
     * To run a parallel operation on the NamedMap's invocation grid, <i>invoke(...)</i> methods
     * can be used. If no custom invocation grid is assigned, <i>invoke(...)</i> will not succeed and throw
     * an {@link InvokeException}.
     *
     * For more information, refer to {@link #invoke(com.gallenia.soss.client.map.NamedMapInvokable, Object)}.
     *
     * @param invocationGrid the invocation grid assigned to {@code NamedMap} instance.
     */
    public void setInvocationGrid(InvocationGrid invocationGrid) {
        this.invocationGrid = invocationGrid;
        // note: we do not reference count invocation grid, user is responsible for managing it
        // NamedMap only keeps the reference
    }

    /**
     * Gets the coherency interval (in milliseconds) for client-level caching.
     * See {@link #setCoherencyIntervalMilliseconds(int)} for more information.
     *
     * @return coherency interval value in milliseconds.
     */
    public int getCoherencyIntervalMilliseconds() {
        return this.coherencyIntervalMilliseconds;
    }

    /**
     * Configures client-level caching and stales gets based on number of milliseconds specified in <i>coherencyIntervalMilliseconds</i>.
     * If gets are stale, the last retrieved version is returned instead of the actual version in
     * the cluster. If no gets have been executed or the object has been removed by another client, the client
     * retrieves objects from the cluster.
     *<p>
     * If an object has been retrieved from the cluster and, during the configured interval, someone puts the new object
     * in the cluster, the "old" version of the object is still returned until it expires.
     *<p>
     * Keep in mind that attempting a <i>put</i> operation based on the stale object could overwrite the newest version
     * of the object (by a different client.)
     * <p>
     * The default value for <i>coherencyIntervalMilliseconds</i> in this implementation of NamedMap is <i>0</i>,
     * in which case stale gets are disabled.
     *
     * @param coherencyIntervalMilliseconds the coherency interval (in milliseconds) for client-level caching. Can be set to <i>0</i>,
     *  which disables stale gets.
     * @throws IllegalArgumentException if <i>coherencyIntervalMilliseconds</i> is less than 0.
     */
    public void setCoherencyIntervalMilliseconds(final int coherencyIntervalMilliseconds) {
        if (coherencyIntervalMilliseconds < 0)
            throw new IllegalArgumentException("Coherency interval should be not less than 0.");
        this.coherencyIntervalMilliseconds = coherencyIntervalMilliseconds;
        // Kept in step with the interval. 0 means every get goes to the server.
        this.staleGetsAllowed = coherencyIntervalMilliseconds > 0;
    }

    /**
     * Defines the number of most recently accessed items stored in the client cache.
     * <p>
     * Default value in NamedMap implementation is 10000 entries.
     *
     * @param cacheSize the maximum number of entries residing in the client cache.
     * @throws IllegalArgumentException if <i>cacheSize</i> is less than 0.
     */
    public void setClientCacheSize(final int cacheSize) {
        // 0 is accepted and is checked when the next entry is added to the cache.
        if (cacheSize < 0)
            throw new IllegalArgumentException("Client cache size should be not less than 0.");
        this.cacheSize = cacheSize;
    }

    /**
     * Returns the key serializer that is currently in use
     * for this NamedMap.
     *
     * @return an object implementing the CustomSerializer for key objects.
     */
    public CustomSerializer<K> getKeySerializer() {
        return keySerializer;
    }

    /**
     * Returns the value serializer currently in use
     * for this NamedMap.
     *
     * @return an object implementing the CustomSerializer for value objects.
     */
    public CustomSerializer<V> getValueSerializer() {
        return valueSerializer;
    }

    /**
     * Returns the configured availability mode of the map.
     * See {@link #setAvailabilityMode(com.gallenia.soss.client.map.AvailabilityMode)} for more information.
     *
     * @return the configured availability mode of the map.
     */
    public AvailabilityMode getAvailabilityMode() {
        return this.transport.getAvailabilityMode();
    }

    /**
     * Sets how map data recovers when a StateServer node in a ScaleOut StateServer cluster goes down.
     *
     * @param availabilityMode the availability mode for map data.
     */
    public void setAvailabilityMode(final AvailabilityMode availabilityMode) {
        transport.setAvailabilityMode(availabilityMode);
    }

    /**
     * Returns the internal ID of the map.
     *
     * @return integer number corresponding to the map id.
     */
    public int getMapId(){
        return this.mapId;
    }

    /**
     * Returns the printable name of the map.
     *
     * @return name of the map.
     */
    public String getMapName(){
        return this.mapName;
    }

    /**
     * Sets the serialization mode that the NamedMap will use to store its elements.
     *
     * @param sm the serialization mode.
     */
    public void setSerializationMode(final SerializationMode sm){
        this.serializationMode = sm;
    }


    /**
     * Returns the serialization mode that the NamedMap is currently using to store its elements.
     *
     * @see #setSerializationMode(com.gallenia.soss.client.util.SerializationMode)
     * @return serializationMode the serialization mode.
     */
    public SerializationMode getSerializationMode(){
        return this.serializationMode;
    }

    @Override
    public boolean equals(Object o) {
        // Exact class match, so a subclass instance never equals a NamedMapImpl with the same id.
        if (o == null || getClass() != o.getClass()) return false;

        NamedMapImpl map = (NamedMapImpl) o;
        return this.mapId == map.mapId;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which compares mapId alone.
        return mapId;
    }

    /**
     * The helpers below accept a null cache and then act as a disabled cache.
     */
    private NamedMapServerTransport.ObjectWithVersionAndTimeStamp<V> getFromClientCache(Object key){
        if (_clientCache == null)
            return null;
        return _clientCache.get(key);
    }

    private void putToClientCache(Object key, NamedMapServerTransport.ObjectWithVersionAndTimeStamp<V> object){
        if (_clientCache != null)
            _clientCache.put((K)key, object);
    }

    private void removeFromClientCache(Object key){
        if (_clientCache != null)
            _clientCache.remove(key);
    }

}
