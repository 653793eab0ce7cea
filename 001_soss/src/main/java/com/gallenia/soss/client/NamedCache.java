package com.gallenia.soss.client;

import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.ObjectExistsException;
import com.gallenia.soss.client.da.ObjectExpiredEventArgs;
import com.gallenia.soss.client.da.ObjectLockedException;
import com.gallenia.soss.client.da.ObjectNotFoundException;
import com.gallenia.soss.client.da.QueryResult;
import com.gallenia.soss.client.da.ReadMetadataResult;
import com.gallenia.soss.client.da.ReadThroughPendingException;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.da.StateServerResult;
import com.gallenia.soss.client.messaging.ClientConfiguration;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.PutRequestParameters;
import com.gallenia.soss.client.pmi.InvokableList;
import com.gallenia.soss.client.pmi.MessagingHelper;
import com.gallenia.soss.client.query.PropertyInvocationException;
import com.gallenia.soss.client.query.QueryContext;
import com.gallenia.soss.client.query.TypedIndexCollection;
import com.gallenia.soss.client.util.CustomSerializerMap;
import com.gallenia.soss.client.util.FilterInvokable;
import com.gallenia.soss.client.util.InvokeFilterParams;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * A NamedCache object stores and manages access to objects in a named cache (application id) of ScaleOut StateServer.
 * </p><p>
 * Each object in the NamedCache has an associated key (<i>object ID</i>), which is an instance of the {@link CachedObjectId} class.
 * Objects can also be addressed by a byte array, String or UUID key, which is converted to a {@link CachedObjectId}.
 * </p><p>
 * By default, locking is not enabled. If UseLocking is set to true, objects are locked when they are read with <code>get()</code>
 * and <code>put()</code> locks the object before updating it.
 * </p>
 *
 * @see CachedObjectId
 * @see QueryResult
 */
public final class NamedCache {
    protected final Logger _logger = LogManager.getLogger(this.getClass());
    /**
     * This is captured once when the class loads. Later log level changes do not affect it unless
     * setVerboseLoggingEnabled is called.
     */
    private static boolean verboseLoggingEnabled = LogManager.getRootLogger().isDebugEnabled();

    private static final int INSERT_RETRY_COUNT = 10;

    /**
     * Application ID of this NamedCache.
     */
    private final int _appId;

    /**
     * This field determines whether objects may be cached on the client (default is true).
     */
    private volatile boolean allowClientCaching = true;

    /**
     * This field hold information whether the locking should be used.
     */
    private volatile boolean useLocking = false;


    /**
     * <p>
     * The <code>CreatePolicy</code> used when objects are inserted into the cache without an explicit policy.
     * </p>
     *
     * @see CreatePolicy
     */
    private volatile CreatePolicy defaultCreatePolicy = new CreatePolicy(TimeSpan.INFINITE_TIMEOUT, false, ObjectPreemptionPriority.Normal, null, true);

    /**
     * This field holds maximum attempts to lock an object.
     * The default value is 20000.
     */
    private volatile int maxLockAttempts = 20000;

    /**
     * This field holds a number of millisecond between retrying locks.
     * The default value is 5.
     */
    private volatile int lockRetryInterval = 5;

    /**
     * <p>
     * This field holds the default geo-replication mode that will be used for reading operations.
     * </p><p>
     * The default value is: <code>None</code>
     * </p>
     */
    private volatile GeoServerReadMode _defaultGeoServerReadMode = GeoServerReadMode.None;
    /**
     * <p>
     * The <code>InvocationGrid</code> instance used by this NamedCache for invocations.
     * If it is not set, <code>invokeFilter()</code> creates one.
     * </p>
     *
     * @see #invokeFilter(NamedCacheFilter, Class, Class, Serializable, Class, TimeSpan)
     */
    private volatile InvocationGrid _invocationGrid = null;


    /**
     * private value to hold default value for max attempts for read through pending exception.
     */
    private volatile int _maxReadThroughPendingAttempts = 2400;

    /**
     * private value to hold a value for read pending retry interval.
     */
    private volatile int _readPendingRetryInterval = 10;

    private volatile boolean _enableReadThrough = false;

    private volatile boolean _enableWriteThrough = false;
    private volatile BackingStore _backingStoreAdapter = null;

    private volatile EventDeliveryExceptionHandler _eventDeliveryExceptionHandler = null;

    final EventRegistration _events;

    private volatile boolean _enableRemoteStore =  false;
    private volatile List<RemoteStore> _remoteStores = null;
    /**
     * With these defaults, re-registration is retried 19 times, 500 ms apart, about 9.5 s in all,
     * before a read or lock gives up.
     */
    private volatile int _maxRemoteStoreRegistrationAttempts = 20;
    private volatile int _remoteStoreRegistrationRetryIntervalMs = 500;
    /**
     * <p>
     * A per-thread hashmap keeps track of the data accessors of the objects locked by the current thread.
     * </p>
     */
    private static ThreadLocal<HashMap<CachedObjectId, DataAccessor>> perThreadHashMap =
            new ThreadLocal<HashMap<CachedObjectId, DataAccessor>>() {
                // This map is static, so every NamedCache shares one map per thread. Each thread
                // starts with an empty map.
                @Override
                protected synchronized HashMap<CachedObjectId, DataAccessor> initialValue() {
                    return new HashMap<CachedObjectId, DataAccessor>();
                }
            };

    /**
     * A private Map to hold the operation ids of invokable classes registered on the cache.
     */
    private ConcurrentHashMap<Class<? extends Invokable>, Long> _registeredInvokables = new ConcurrentHashMap<Class<? extends Invokable>, Long>(10);

    /**
     * A private map to hold versions. Used for implementing optimistic locking.
     */
    private Map<OptimisticConcurrencyVersionHolder, Integer> objectVersions = Collections.synchronizedMap(new HashMap<OptimisticConcurrencyVersionHolder, Integer>());
    /**
     * Creates a NamedCache for the given application ID.
     *
     * @param id Application ID
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    protected NamedCache(int id) throws NamedCacheException  {
        /** check if Id has not more than SOSSLIB_MAX_APP_ID value
         *  0xFFFFFFF is 268435455 decimal
         */
        if (id > 0xFFFFFFF) {
            throw new IllegalArgumentException("Application id exceeds SOSSLIB_MAX_APP_ID");
        }
        _appId = id;
        _events = new EventRegistration(id);

    }

    /**
     * Gets the ScaleOut InvocationGrid instance that this NamedCache is using.
     *
     * @return <code>InvocationGrid</code> instance.
     * @see InvocationGrid
     * @see InvocationGridBuilder
     */
    public InvocationGrid getInvocationGrid(){
        return _invocationGrid;
    }
    /**
     * Sets the ScaleOut InvocationGrid instance that this NamedCache will use.
     *
     * @param invocationGrid
     * @see InvocationGrid
     * @see InvocationGridBuilder
     */
    public void setInvocationGrid(InvocationGrid invocationGrid){
        this._invocationGrid = invocationGrid;
    }
    /**
     * <p>
     * Gets the default geo-replication mode that will be used for reading operations.
     * </p><p>
     * The default value is: <code>None</code>
     * </p>
     * @return Default geo-replication mode.
     * @see GeoServerReadMode
     */
    public GeoServerReadMode  getDefaultReadMode(){
        return _defaultGeoServerReadMode;
    }
    /**
     * <p>
     * Sets the default geo-replication mode that will be used for reading operations.
     * </p><p>
     * The default value is: <code>None</code>
     * </p>
     * @param defaultGeoServerReadMode Default read mode
     * @see GeoServerReadMode
     */
    public void setDefaultGeoServerReadMode(GeoServerReadMode  defaultGeoServerReadMode){
        this._defaultGeoServerReadMode = defaultGeoServerReadMode;
    }
    /**
     * Enables listening of method invocation events.
     *
     * @throws  com.gallenia.soss.client.NamedCacheException
     */
    public void enableMethodInvocationEventHandling() throws NamedCacheException {
        _events.register(EventRegistration.EventRegistrationReasons.MethodInvocation);
    }
    /**
     * Disables listening of method invocation events.
     */
    public void disableMethodInvocationEventHandling() throws NamedCacheException{
        _events.unregister(EventRegistration.EventRegistrationReasons.MethodInvocation);
    }
    /**
     * Enables listening of object expiration events.
     *
     * @throws  com.gallenia.soss.client.NamedCacheException
     */
    public void enableObjectExpirationEventHandling() throws NamedCacheException{
        _events.register(EventRegistration.EventRegistrationReasons.RegisteredEventHandlers);
    }
    /**
     * Disables listening of objects expiration events.
     */
    public void disableObjectExpirationEventHandling() throws NamedCacheException{
        _events.unregister(EventRegistration.EventRegistrationReasons.RegisteredEventHandlers);
    }
    /**
     * Gets a value indicating whether the <code>NamedCache</code> should keep a local
     * copy of objects that it caches on the client.
     * Default value is <code>true</code> (caching is allowed)
     */
    public boolean getAllowClientCaching() {
        return allowClientCaching;
    }

    /**
     * Sets a value indicating whether the <code>NamedCache</code> should keep a local
     * copy of objects that it caches on the client.
     *
     * @param allowClientCaching Indicates whether the client should cache objects
     */
    public void setAllowClientCaching(boolean allowClientCaching) {
        this.allowClientCaching = allowClientCaching;
    }


    /**
     * Gets the value indicating whether locking is used by <code>get()</code> and <code>put()</code>.
     *
     * @return Value indicating whether locking is enabled
     */
    public boolean getUseLocking() {
        return useLocking;
    }

    /**
     * Sets the value indicating whether locking is used by <code>get()</code> and <code>put()</code>.
     *
     * @param useLocking Indicates if locking should be enabled (True)
     */
    public void setUseLocking(boolean useLocking) {
        this.useLocking = useLocking;
    }

    /**
     * Gets the default <code>CreatePolicy</code> object that is used when cached objects are inserted into the cache
     * without an explicit policy.
     *
     * @return Value indicating CreatePolicy
     * @see CreatePolicy
     */
    public CreatePolicy getDefaultCreatePolicy() {
        return defaultCreatePolicy;
    }

    /**
     * Sets the default <code>CreatePolicy</code> object that is used when cached objects are inserted into the cache
     * without an explicit policy.
     *
     * @param defaultCreatePolicy <code>CreatePolicy</code> object
     * @see CreatePolicy
     */
    public void setDefaultCreatePolicy(CreatePolicy defaultCreatePolicy) {
        this.defaultCreatePolicy = defaultCreatePolicy;
    }

    /**
     * Gets the maximum number of attempts to lock an object in the cache.
     *
     * @return Maximum number of attempts to lock an object.
     */
    public int getMaxLockAttempts() {
        return maxLockAttempts;
    }

    /**
     * Sets the maximum number of attempts to lock an object in the cache.
     *
     * @param maxLockAttempts The maximum number of attempts to lock an object in the cache.
     * @throws IllegalArgumentException if maxLockAttempts is less than 1.
     */
    public void setMaxLockAttempts(int maxLockAttempts) {
        // At least one try is needed, and each further try waits lockRetryInterval ms.
        if (maxLockAttempts < 1) {
            throw new IllegalArgumentException("The value must be greater than or equal to 1.");
        }
        this.maxLockAttempts = maxLockAttempts;
    }

    /**
     * Gets the number of milliseconds to wait before attempting to lock a cache object again.
     *
     * @return lockRetryInterval The number of milliseconds to wait before attempting to lock a cache object again.
     */
    public int getLockRetryInterval() {
        return lockRetryInterval;
    }

    /**
     * Sets the number of milliseconds to wait before attempting to lock a cache object again.
     *
     * @param lockRetryInterval The number of milliseconds to wait before attempting to lock a cache object again.
     */
    public void setLockRetryInterval(int lockRetryInterval) {
        // Zero means a lock is retried without waiting.
        if (lockRetryInterval < 0) {
            throw new IllegalArgumentException("The value must be greater than or equal to 0.");
        }
        this.lockRetryInterval = lockRetryInterval;
    }

    /**
     * <p>
     * Gets the maximum number of times the system will retry while a read through operation is pending.
     * </p><p>
     * A <code>NamedCacheReadThroughTimeoutException</code> is thrown when this number is reached.
     * </p>
     *
     * @return The maximum number of read through pending attempts.
     */
    public int getMaxReadThroughPendingAttempts() {
        return _maxReadThroughPendingAttempts;
    }

    /**
     * <p>
     * Sets the maximum number of times the system will retry while a read through operation is pending.
     * </p><p>
     * A <code>NamedCacheReadThroughTimeoutException</code> is thrown when this number is reached.
     * </p>
     *
     * @param value The maximum number of read through pending attempts.
     */
    public void setMaxReadThroughPendingAttempts(int value) {
        // At least one attempt is needed. The limit is reached after value minus one waits.
        if (value < 1) {
            throw new IllegalArgumentException("MaxReadThroughPendingAttempts");
        }
        _maxReadThroughPendingAttempts = value;
    }

    /**
     * Gets the number of milliseconds that the caching system waits between retries of a pending read through operation.
     *
     * @return The number of milliseconds that the caching system waits between retries of the read through operation.
     */
    public int getReadPendingRetryInterval() {
        return _readPendingRetryInterval;
    }

    /**
     * Sets the number of milliseconds that the caching system waits between retries of a pending read through operation.
     *
     * @param value The number of milliseconds that the caching system waits between retries of the read through operation.
     */
    public void setReadPendingRetryInterval(int value) {
        // Zero means a pending read-through is polled without waiting.
        if (value < 0) {
            throw new IllegalArgumentException("ReadPendingRetryInterval");
        }
        _readPendingRetryInterval = value;
    }

    /**
     * Registers a custom serializer for the objects of this cache.
     *
     * @param cs The CustomSerializer instance used to save and load objects to the store.
     */
    public void setCustomSerialization(CustomSerializer cs)
    {
        // The serializer is keyed by app id in a process-wide map, so it applies to every
        // NamedCache with this app id.
        CustomSerializerMap.getInstance().put(_appId, cs);
    }
    /**
     * Adds a listener for object expiration events.
     *
     * @param listener The listener to add.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public void addListener(NamedCacheObjectExpirationListener listener) throws NamedCacheException {
        _events.addListener(listener);
    }

    /**
     * Removes a listener for object expiration events.
     *
     * @param listener The listener to remove.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public void removeListener(NamedCacheObjectExpirationListener listener) throws NamedCacheException {
        _events.removeListener(listener);
    }

    /**
     * Sets the backing store object with the specified store policy.
     *
     * @param backingStore        Backing store object
     * @param policy The backing store policy
     * @see BackingStore
     * @see BackingStorePolicy
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public void setBackingStoreAdapter(BackingStore backingStore, BackingStorePolicy policy) throws NamedCacheException {
        if (policy.getEnableAsyncOperations()) {
            // Asynchronous operations need an adapter to deliver to, so a null store is accepted
            // only without them.
            if (backingStore == null) {
                throw new NullPointerException("BackingStore cannot be null if async operations are enabled");
            }
            _events.register(EventRegistration.EventRegistrationReasons.AsyncBackingStore);
        }
        else {
             _events.unregister(EventRegistration.EventRegistrationReasons.AsyncBackingStore);
        }
        // Read-through is refused while remote store access is on, which matches the check in
        // setRemoteStores.
        if(policy.getEnableReadThrough() && _enableRemoteStore){
            throw new IllegalArgumentException("Can not simultaneously use backing store read through and remote store");
        }
        this._backingStoreAdapter = backingStore;
        this._enableReadThrough = policy.getEnableReadThrough();
        this._enableWriteThrough = policy.getEnableWriteThrough();
    }

    /**
     * Registers EventDeliveryExceptionHandler that will be notified when exceptions occur in backing store calls.
     * A null handler is ignored.
     *
     * @param handler EventDeliveryExceptionHandler object
     * @see EventDeliveryExceptionHandler
     */
    public void setEventDeliveryExceptionHandler(EventDeliveryExceptionHandler handler) {
        // A null handler is ignored, so a handler that is set cannot be cleared through this
        // method.
        if(null != handler) {
            _eventDeliveryExceptionHandler = handler;
        }
    }

    /**
     * <p>
     * Registers a collection of remote stores for this cache, in addition to the ones already registered.
     * </p><p>
     * Passing null or an empty list disables remote store access and clears the registered remote stores.
     * </p>
     * @param remoteStores A list of remote stores to register.
     * @throws NamedCacheException
     */
    public void setRemoteStores(List<RemoteStore> remoteStores) throws NamedCacheException
    {
        // A null or empty list is the only way to turn remote store access off.
        if(remoteStores == null || remoteStores.size() == 0){
            _enableRemoteStore = false;
            _remoteStores = null;
            return;
        }
        // Remote stores cannot be added while backing store read-through is on.
        if (_enableReadThrough)
        {
            throw new NamedCacheException("Can not simultaneously use backing store read through and remote store");
        }
        _enableRemoteStore = true;

        try
        {
            List<RemoteStore> allStores = new LinkedList<RemoteStore>(remoteStores);
            if (_remoteStores != null)
            {
                allStores.addAll(_remoteStores);
            }
            MgtAppInfoManager.updateRemoteStores(_appId, allStores);
            if(_remoteStores == null) {
                _remoteStores = new LinkedList<RemoteStore>();
            }
            _remoteStores.addAll(remoteStores);
        }
        catch (StateServerException e)
        {
            // OP_FAILED from the update is reported as LCL_NAME_EQL_REMOTE_NAME.
            if (e.getStatusCode() == StatusCodes.OP_FAILED)
            {
                throw NamedCacheException.getException("Error while updating list of remote stores", new StateServerException(StatusCodes.LCL_NAME_EQL_REMOTE_NAME));
            }
            else
            {
                throw NamedCacheException.getException("Error while updating list of remote stores", e);
            }
        }
    }

    /**
     * Retrieves the object with the specified {@link CachedObjectId} from the server.
     * If UseLocking is enabled, the object is locked when it is retrieved.
     *
     * @param id CachedObjectId instance that has the cached object ID.
     * @return object or null if the object does not exist.
     */
    public <T> T get(CachedObjectId<T> id) throws NamedCacheException {
        if (id == null) {
            throw new NullPointerException("id");
        }
        // The object is locked on read only while useLocking is set.
        return retrieve(id, this.useLocking);

    }

    /**
     * Returns the object associated with the specified key, if the cache key exists; otherwise, a null object.
     *
     * @param id byte array that contains cached object ID.
     * @return object or null if the object does not exist.
     */
    public Object get(byte[] id) throws NamedCacheException {
        return get(new CachedObjectId(_appId, id));
    }
    /**
     * Returns the object associated with the specified key, if the cache key exists; otherwise, a null object.
     *
     * @param id String that contains cached object ID.
     * @return object or null if the object does not exist.
     */
    public Object get(String id) throws NamedCacheException {
        return get(new CachedObjectId(_appId, id));
    }

    /**
     * Returns the object associated with the specified key, if the cache key exists; otherwise, a null object.
     *
     * @param id UUID that contains cached object ID.
     * @return object or null if the object does not exist.
     */
    public Object get(UUID id) throws NamedCacheException {
        return get(new CachedObjectId(_appId, id));
    }

    /**
     * Retrieves the objects with the specified collection of ids from the server without locking them.
     * null objects indicate cache misses
     *
     * @param ids collection of ids (String, byte[], UUID or {@link CachedObjectId})
     *
     * @return HashMap object with the given ids as keys and retrieved objects as values.
     */
    public Map getAll(Collection ids) throws NamedCacheException {
        if (ids == null) {
            throw new NullPointerException("ids");
        }
        // Every key is checked before the first read, so a bad key fails the call without partial
        // results.
        for (Object key : ids) {
            if (!(key instanceof String || key instanceof byte[] || key instanceof UUID || key instanceof CachedObjectId))
                throw new IllegalArgumentException("Unable to add collection. Hashmap keys must be either a string, a 16 or 32 byte array, or a CachedObjectId instance.");
        }

        // The result keys are the caller's key objects, and misses map to null. byte[] keys hash
        // by identity, so a lookup needs the same array instance.
        Map objects = new HashMap();

        for (Object id : ids) {
            if (id instanceof CachedObjectId)
                objects.put(id, retrieve((CachedObjectId) id, false));
            else if (id instanceof String )
                objects.put(id, retrieve((String)id, false));
            else if (id instanceof byte[] )
                objects.put(id, retrieve((byte[])id, false));
            else if (id instanceof UUID )
                objects.put(id, retrieve((UUID)id, false));
        }

        return objects;
    }

    /**
     * Retrieves the object with the specified {@link CachedObjectId} from the server using the default geo-replication read mode.
     *
     * @param id      CachedObjectId instance that has the cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return object or null if the object does not exist.
     */
    public <T> T retrieve(CachedObjectId<T> id, boolean acquireLock) throws NamedCacheException {
        // The default geo-replication read mode applies to this overload.
        return retrieve(id, new ReadOptions(acquireLock ? ReadLockingMode.LockOnRead : ReadLockingMode.NoLockOnRead, _defaultGeoServerReadMode));
    }

    /**
     * Retrieves the object with the specified byte[] id.
     *
     * @param id      byte array that contains cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return object or null if the object does not exist.
     */
    public Object retrieve(byte[] id, boolean acquireLock) throws NamedCacheException {
        return retrieve(new CachedObjectId(_appId, id), acquireLock);
    }
    /**
     * Retrieves the object with the specified String id.
     *
     * @param id      String that contains cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return object or null if the object does not exist.
     */
    public Object retrieve(String id, boolean acquireLock) throws NamedCacheException {
        return retrieve(new CachedObjectId(_appId, id), acquireLock);
    }

    /**
     * Retrieves the object with the specified UUID id.
     *
     * @param id      UUID that contains cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return object or null if the object does not exist.
     */
    public Object retrieve(UUID id, boolean acquireLock) throws NamedCacheException {
        return retrieve(new CachedObjectId(_appId, id), acquireLock);
    }

    /**
     * Retrieves an object from the NamedCache corresponding to the specified CachedObjectId using the given read options.
     * <p>
     * If read-through is enabled and the object is not found, the object is loaded from the create handler of the
     * options or from the backing store and inserted into the cache.
     * Locked objects are retried up to maxLockAttempts times, after which a <code>NamedCacheObjectLockedException</code> is thrown.
     * </p>
     *
     * @param id CachedObjectId object that holds cached object ID.
     * @param options ReadOptions instance that adds read behavior modifiers.
     * @return object or null if the object does not exist.
     *
     * @see ReadOptions
     * @see CreatePolicy
     */
    public <T> T retrieve(CachedObjectId<T> id, ReadOptions options) throws NamedCacheException{
        if (id == null) {
            throw new NullPointerException("CachedObjectId cannot be null");
        }
        // Each counter bounds its own kind of retry: pending read-through, lock conflicts, and
        // remote store re-registration. None of them resets within one call.
        int readThroughAttempts = 0;
        int lockAttempts = 0;

        int setRemoteStoreAttempts =0;
        NamedCacheDataAccessor da = getDA(id);
        // A create handler on the options turns on read-through for this call only, even when
        // read-through is off for the cache.
        boolean perReadReadThrough = options.getCreateHandler() != null;
        boolean enableReadThrough = _enableReadThrough || perReadReadThrough;
        // The client can load the object itself only with a registered adapter or a per-read
        // create handler. With neither, the read is expected to raise ReadThroughPendingException
        // rather than return null, which is why a null read then ends in the exception below.
        boolean synchronousReadThrough = _backingStoreAdapter != null || perReadReadThrough;
        boolean readMode = options.getReadMode() == ReadMode.Near;

        // Near reads cannot take a lock, so the combination is rejected before any server call.
        if(readMode && options.getLockingMode() == ReadLockingMode.LockOnRead)
        {
            throw new IllegalArgumentException("Cannot use ReadMode.Near in conjunction with ReadLockingMode.LockOnRead");
        }

        // Read-through and remote store access exclude each other. setBackingStoreAdapter and
        // setRemoteStores enforce the same rule when the cache is configured.
        if(enableReadThrough && _enableRemoteStore){
                throw new IllegalArgumentException("Read-through operations cannot be used with a NamedCache that is configured for remote store access.");
        }
        while (true) {
            try {
                // The flag is set on every pass because the accessor may be the one this thread
                // kept from an earlier lock, whose flag a previous call may have changed.
                da.setLockedWhenReading(options.getLockingMode() == ReadLockingMode.LockOnRead);
                // after a pending read-through, the following reads poll for its result
                boolean readThroughPoll = readThroughAttempts > 0;
                DataAccessor.ObjectWithVersion ov = da.readObjectWithVersion(readMode, false,enableReadThrough,_enableRemoteStore, options.getGeoServerReadMode(),synchronousReadThrough,readThroughPoll);
                Object obj = null;
                //if we read locking mode in which read lock the object must be, we must add locked dataAccessors to ours PerThreadHashMap
                if (options.getLockingMode() == ReadLockingMode.LockOnRead)
                {
                    // Registering the accessor in the thread's map lets later update, releaseLock
                    // and getLockTicket calls on this thread get the same accessor, the one that
                    // holds the lock, back from getDA.
                    da.putToPerThreadHashMap();
                }
                if (ov != null) {
                    // LocalThrowOnStaleData turns a stale read into an exception that carries the
                    // stale object. Other modes return the stale object.
                    if(ov.isStale() && options.getGeoServerReadMode().equals(GeoServerReadMode.LocalThrowOnStaleData)) {
                        throw new NamedCacheStaleDataException("Cached object is stale", ov.getObject());
                    }
                    // The version read with the object is remembered so that update with
                    // UpdateIfSameVersion can send it. The map is keyed by the returned holder
                    // object itself.
                    if(ov.getObject() instanceof OptimisticConcurrencyVersionHolder){
                        objectVersions.put((OptimisticConcurrencyVersionHolder)ov.getObject(),ov.getVersion());
                    }
                    return (T)ov.getObject();
                }
                else if (enableReadThrough && readThroughAttempts == 0) {
                    //read-through
                    //check if we have any per call read through handlers
                    //otherwise, check if backing store is specified, if it's not - exception
                    if (perReadReadThrough) {
                        obj = options.getCreateHandler().retrieveObjectFromBackingStore(id, options.getCreateArgument());
                    }
                    else if (_backingStoreAdapter != null) {
                        try {
                            // A failing load is reported to the exception handler and not thrown.
                            // obj stays null, and the read ends in the delete below and returns
                            // null.
                            obj = _backingStoreAdapter.load(id);
                        }
                        catch (Exception e) {
                            // Backing store call failed, signal an event
                            if (_eventDeliveryExceptionHandler != null) {
                                EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, id, e);
                                _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                            }

                        }
                    }
                    else {
                        //error, no backing store adapter registered
                        throw new NamedCacheException("No IBackingStoreAdapter registered: Expected ReadThroughPendingException rather than null return value from da.ReadObject().");
                    }

                    // The loaded object is inserted with updateIfExists false. If another client
                    // inserted it meanwhile, the insert throws
                    // NamedCacheObjectAlreadyExistsException and the loop reads the stored copy
                    // again rather than overwriting it.
                    if (obj != null) {

                        // The create policy is chosen in this order: the per-read option, then the
                        // backing store's policy for this id, then defaultCreatePolicy. The
                        // read-through fails only when all three are null.
                        CreatePolicy policy = options.getCreatePolicy();
                        //if not set externally, ask backing store for a policy
                        if (policy == null) {
                            if (this._backingStoreAdapter != null) {
                                try {
                                    policy = _backingStoreAdapter.getCreatePolicy(id);
                                }
                                catch (Exception e) {
                                    // Backing store call failed, signal an event
                                    if (_eventDeliveryExceptionHandler != null) {
                                        EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, id, e);
                                        _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                                    }
                                }
                            }
                            //if backing store doesn't have it, get the default from NamedCache
                            if (policy == null) {
                                policy = defaultCreatePolicy;
                            }
                            //can't find the policy - throw invalid operation
                            if (policy == null) {
                                throw new NamedCacheException("A CreatePolicy must be supplied to perform the read-through operation.");
                            }
                        }
                        //insert an object
                        insert(id, (T)obj, policy, false, options.getLockingMode() == ReadLockingMode.LockOnRead);
                        return (T)obj;
                    }
                    else {
                        //nothing was loaded, remove the object
                        try {
                            // Nothing was loaded, so the id's entry is deleted and the read
                            // returns null. An object that is already gone is not an error here.
                            da.delete();
                        }
                        catch (ObjectNotFoundException e) {
                            //do nothing here
                        }
                    }
                    return null;
                }
                return null;

            }
            catch (ReadThroughPendingException e) {
                // A pending read-through makes readThroughAttempts nonzero. From then on each pass
                // polls, and the load branch above is never entered again for this call.
                readThroughAttempts = processReadthroughPendingException(readThroughAttempts, id);
            }
            catch (NamedCacheObjectAlreadyExistsException e) {
                //read-through insert failed because the object already exists, read it again
                readThroughAttempts++;
                // Bumping the counter keeps the next pass from loading again and bounds the loop
                // by the same _maxReadThroughPendingAttempts limit. Unlike the pending case, it
                // rereads at once without sleeping.
                if (readThroughAttempts >= _maxReadThroughPendingAttempts) {
                    throw new NamedCacheReadThroughTimeoutException(id, "Read through insert failed");
                }
            }
            catch (ObjectLockedException e) {
                lockAttempts = processObjectLockedException(lockAttempts,id);
            }
            catch (StateServerException e) {
                // Only a missing active remote store is retried. Any other server error ends the
                // read with an exception.
                setRemoteStoreAttempts = processStateServerException(setRemoteStoreAttempts, e, id);
            }
            catch (IOException e) {
                throw new NamedCacheException("Deserializtion of object failed. Object Key:" + id, e);
            }
            catch (ClassNotFoundException e) {
                throw new NamedCacheException("Deserializtion of object failed. Class not Found. Object Key:" + id, e);
            }
        }
    }
    /**
     * Handles a StateServerException of a read: retries the remote store registration if no remote store is active,
     * otherwise throws.
     * @return attempt incremented by 1
     */
    private int processStateServerException(int attempt, StateServerException ex, CachedObjectId objectId) throws NamedCacheException
    {
        // The exception is converted only to test its kind. NamedCacheNoActiveRemoteStoreException
        // is the one retryable case.
        NamedCacheException nce = NamedCacheException.getException(ex.getMessage(), ex);
        if( !(nce instanceof NamedCacheNoActiveRemoteStoreException)){
            throw NamedCacheException.getException("Unable to retrieve object. ScaleOut StateServer is unavailable. Object Key:" + objectId, ex);
        }

        attempt++;
        // Retries run while fewer than _maxRemoteStoreRegistrationAttempts have failed and remote
        // store access is on. With the defaults, that is 19 re-registrations 500 ms apart, about
        // 9.5 s, before the 20th failure throws.
        if(attempt < _maxRemoteStoreRegistrationAttempts && _enableRemoteStore)
        {
            handleNoActiveRemoteStores();
        } else {
            throw new NamedCacheNoActiveRemoteStoreException("No active remote store to perform retrieve", new IllegalStateException());
        }
        return attempt;
    }
    /**
     * Retrieves the object with the specified String id using the given read options.
     *
     * @param id      String that contains cached object ID.
     * @param options instance of ReadOptions class which defines options for data loading.
     * @see ReadOptions
     * @return Object or null if the object does not exist.
     */
    public Object retrieve(String id, ReadOptions options) throws NamedCacheException {
        return retrieve(new CachedObjectId(_appId, id), options);
    }


    /**
     * Retrieves the object with the specified byte[] id using the given read options.
     *
     * @param id      byte array that contains cached object ID.
     * @param options instance of ReadOptions class which defines options for data loading.
     * @see ReadOptions
     * @return object or null if the object does not exist.
     */
    public Object retrieve(byte[] id, ReadOptions options) throws NamedCacheException {
        return retrieve(new CachedObjectId(_appId, id), options);
    }

    /**
     * Retrieves the object with the specified UUID id using the given read options.
     *
     * @param id      UUID that contains cached object ID.
     * @param options instance of ReadOptions class which defines options for data loading.
     * @see ReadOptions
     * @return object or null if the object does not exist.
     */
    public Object retrieve(UUID id, ReadOptions options) throws NamedCacheException {
        return retrieve(new CachedObjectId(_appId, id), options);
    }

    /**
     * <p>
     * Stores an object with the specified {@link CachedObjectId}.
     * </p><p>
     * If there is an existing object in the cache with the {@link CachedObjectId}, it will be overwritten.
     * If locking is enabled, the existing object is locked and updated; if it doesn't exist, the object is inserted.
     * Passing a null value removes the object with the given id.
     * </p>
     *
     * @param id CachedObjectId object that holds cached object ID.
     * @param value   Object to add to the cache.
     */
    public <T> void put(CachedObjectId<T> id, T value) throws NamedCacheException {
        if (id == null) {
            throw new NullPointerException("CachedObjectId cannot be null");
        }
        if (value == null) {
            // With locking, a null value is removed only after the lock is taken. A missing object
            // ends the call without an error.
            if (useLocking) {
                try {
                    acquireLock(id);
                }
                catch (NamedCacheObjectNotFoundException e) {
                    // Object doesn't exist, so can't continue
                    return;
                }
            }
            try {
                remove(id);
            }
            catch (NamedCacheObjectNotFoundException e) {
                // ignore since object should be deleted anyway
            }
        }
        else {
            if (useLocking) {
                try {
                    acquireLock(id);
                    // The update unlocks the object that was just locked. If the object is
                    // missing, it is inserted unlocked with the default policy instead.
                    update(id, value, true);
                }
                catch (NamedCacheObjectNotFoundException e) {
                    insert(id, value, defaultCreatePolicy, true, false);
                }
            }
            else {
                // Without locking, insert with updateIfExists true overwrites any existing object.
                insert(id, value, defaultCreatePolicy, true, false);
            }
        }

    }
    /**
     * <p>
     * Stores an object with the specified byte array used as a key.
     * </p>
     * See {@link NamedCache#put(CachedObjectId, Object)} for more details.
     *
     * @param id Key as byte array.
     * @param value Object to add to the cache.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public void put(byte[] id, Object value) throws NamedCacheException
    {
        put(new CachedObjectId(_appId, id), value);
    }
    /**
     * <p>
     * Stores an object with the specified String used as a key.
     * </p>
     * See {@link NamedCache#put(CachedObjectId, Object)} for more details.
     *
     * @param id Key as String.
     * @param value Object to add to the cache.
     * @throws com.gallenia.soss.client.NamedCacheException
     */

    public void put(String id, Object value) throws NamedCacheException
    {
        put(new CachedObjectId(_appId, id), value);
    }

    /**
     * <p>
     * Stores an object with the specified UUID used as a key.
     * </p>
     * See {@link NamedCache#put(CachedObjectId, Object)} for more details.
     *
     * @param id Key as UUID.
     * @param value Object to add to the cache.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public void put(UUID id, Object value) throws NamedCacheException {
        put(new CachedObjectId(_appId, id), value);
    }

    /**
     * <p>
     * Stores a collection of objects in the cache from Map with cached object IDs used as keys in collection.
     * </p>
     *
     * @param objects Objects to add.
     * @throws NamedCacheException
     */
    public void putAll(Map objects) throws NamedCacheException {
        if (objects == null) {
            throw new IllegalArgumentException("Objects to add cannot be null");
        }
        BulkInsertRunner runner = new BulkInsertRunner();
        // The write-through setting is passed on so the bulk insert follows the same rule as
        // single puts.
        runner.doBulkInsert(this, _enableWriteThrough, objects);
    }

    /**
     * Adds an object with the specified {@link CachedObjectId} to the cache.
     *
     * @param id             CachedObjectId object that holds cached object ID.
     * @param obj            Object to add to the cache.
     * @param createPolicy   <code>CreatePolicy</code> instance used to create the object.
     * @param updateIfExists Code indicating action to take in case object exists.
     * @param lockAfterInsert       Code indicating whether the object should be locked after it is inserted into the cache.
     */
    public <T> void insert(CachedObjectId<T> id, T obj,
                           CreatePolicy createPolicy,
                           boolean updateIfExists,
                           boolean lockAfterInsert) throws NamedCacheException {
        if (obj == null) {
            throw new NullPointerException("obj must not be null.");
        }
        int attemptTime = 0;
        for (int i = 0; i < INSERT_RETRY_COUNT || attemptTime < ClientConfiguration.getNotReadyTimeout(); i++) {
            try {
                PutRequestParameters request = new PutRequestParameters(id)
                        .withCreatePolicy(createPolicy)
                        .objectMustNotExist(!updateIfExists || lockAfterInsert)
                        .putLockOnCreate(lockAfterInsert);
                int version = rawPut(id, obj, request);
                if(obj instanceof OptimisticConcurrencyVersionHolder){
                    objectVersions.put((OptimisticConcurrencyVersionHolder)obj, version);
                }
                return;
            }
            catch (StateServerException sse) {
                if (sse.getStatusCode() == StatusCodes.OBJ_EXISTS) {
                    // Only the update-and-lock case recovers from an existing object. It takes the
                    // lock and updates with unlockAfterUpdate false, so the caller holds the lock
                    // whether the object was created or already there. If the object vanishes
                    // between the failed create and the lock, the next pass tries the create
                    // again.
                    if (updateIfExists && lockAfterInsert) {
                        try {
                            acquireLock(id);
                            update(id, obj, false);
                            return;
                        }
                        catch (NamedCacheObjectNotFoundException e) {
                            //means that someone deleted the object
                        }
                    }
                    else {
                        throw new NamedCacheObjectAlreadyExistsException("The object could not be inserted into the cache because it already exists. Object Key:" + id, sse);
                    }
                }
                else if (sse.getStatusCode() == StatusCodes.NOT_READY) {
                    try {
                        // Not-ready back-off uses 5 ms sleeps until more than 1000 ms have been
                        // slept, then 10 ms sleeps. For example, 201 sleeps of 5 ms bring
                        // attemptTime to 1005, and each retry after that adds 10.
                        int sleepTime = (attemptTime > 1000) ? 10 : 5;
                        Thread.sleep(sleepTime);
                        attemptTime += sleepTime;
                    }
                    catch (InterruptedException ex) {
                        throw new NamedCacheException("Could not sleep");
                    }

                }
                else {
                    throw NamedCacheException.getException("Unable to insert object to the cache. ScaleOut StateServer is unavailable. Object Key:" + id, sse);
                }
            }
        }
        throw new NamedCacheException("Object wasn't inserted into the cache after max retries. Object Key: " + id);
    }


    /**
     * Adds an object with the specified byte[] id to the cache.
     *
     * @param id             byte array that contains cached object ID.
     * @param obj            Object to add to the cache.
     * @param createPolicy   <code>CreatePolicy</code> instance used to create the object.
     * @param updateIfExists Code indicating action to take in case object exists.
     * @param lockAfterInsert       Code indicating whether the object should be locked after it is inserted into the cache.
     */
    public void insert(byte[] id, Object obj,
                       CreatePolicy createPolicy,
                       boolean updateIfExists,
                       boolean lockAfterInsert) throws NamedCacheException{
        insert(new CachedObjectId(_appId, id), obj, createPolicy, updateIfExists, lockAfterInsert);
    }

    /**
     * Adds an object with the specified String id to the cache.
     *
     * @param id             String that contains cached object ID.
     * @param obj            Object to add to the cache.
     * @param createPolicy   <code>CreatePolicy</code> instance used to create the object.
     * @param updateIfExists Code indicating action to take in case object exists.
     * @param lockAfterInsert       Code indicating whether the object should be locked after it is inserted into the cache.
     */
    public void insert(String id, Object obj,
                       CreatePolicy createPolicy,
                       boolean updateIfExists,
                       boolean lockAfterInsert) throws NamedCacheException {
        insert(new CachedObjectId(_appId, id), obj, createPolicy, updateIfExists, lockAfterInsert);
    }

    /**
     * Adds an object with the specified UUID id to the cache.
     *
     * @param id             UUID that contains cached object ID.
     * @param obj            Object to add to the cache.
     * @param createPolicy   <code>CreatePolicy</code> instance used to create the object.
     * @param updateIfExists Code indicating action to take in case object exists.
     * @param lockAfterInsert       Code indicating whether the object should be locked after it is inserted into the cache.
     */
    public void insert(UUID id, Object obj,
                       CreatePolicy createPolicy,
                       boolean updateIfExists,
                       boolean lockAfterInsert) throws NamedCacheException {
        insert(new CachedObjectId(_appId, id), obj, createPolicy, updateIfExists, lockAfterInsert);
    }

    /**
     * Updates the object with the specified CachedObjectId in the cache with the specified <code>obj</code> using specified update options.
     *
     * @param id      {@link CachedObjectId} object that holds cached object ID.
     * @param obj   Object to update.
     * @param options Update options defining the locking mode of the update.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public <T> void update(CachedObjectId<T> id, T obj, UpdateOptions options) throws NamedCacheException {
        if (id == null) {
            throw new NullPointerException("CachedObjectId cannot be null");
        }
        NamedCacheDataAccessor da = getDA(id);
        PutRequestParameters request = new PutRequestParameters(id);
        // The unlock flag comes from the locking mode. UpdateIfSameVersion only adds a version
        // check for OptimisticConcurrencyVersionHolder objects; other objects are updated without
        // one.
        da.setupUpdateRequest(request,  options.getLockingMode()== UpdateLockingMode.UnlockAfterUpdate);
        // optimistic update: only succeeds if the stored version is the one last read
        if(obj instanceof OptimisticConcurrencyVersionHolder && options.getLockingMode() == UpdateLockingMode.UpdateIfSameVersion){
            // The version is looked up by the object itself. It must be the instance, or one equal
            // to it, that was last read or inserted through this cache, or the update fails as
            // unknown.
            Integer existingVersion = objectVersions.get(obj);
            // An optimistic update is refused while this thread's accessor holds a pessimistic
            // lock on the object.
            if(da.isLocked()){
                throw new NamedCacheException("Object is pessimistically locked. Cannot perform optimistic update.");
            }
            if(existingVersion == null){
                throw new NamedCacheOptimisticLockException("Object version is not known");
            }
            request = request.withVersion(existingVersion);
            request.hasVersion(true);
            request.updateIfSameVersion(true);
        }
        put(id, obj, request);
    }

    /**
     * <p>
     * Updates the object with the specified byte[] in the cache with the specified <code>obj</code> using specified update options.
     * </p>
     * See {@link NamedCache#update(CachedObjectId, Object, UpdateOptions)} for more details.
     *
     * @param id      byte array that contains cached object ID.
     * @param obj   Object to update.
     * @param options Update options defining the locking mode of the update.
     * @throws com.gallenia.soss.client.NamedCacheException
     * @see UpdateOptions
     */
    public void update(byte[] id, Object obj, UpdateOptions options) throws NamedCacheException{
        update(new CachedObjectId(_appId, id), obj, options);
    }

    /**
     * <p>
     * Updates the object with the specified String in the cache with the specified <code>obj</code> using specified update options.
     * </p>
     * See {@link NamedCache#update(CachedObjectId, Object, UpdateOptions)} for more details.
     *
     * @param id      String that contains cached object ID.
     * @param obj   Object to update.
     * @param options Update options defining the locking mode of the update.
     * @throws com.gallenia.soss.client.NamedCacheException
     * @see UpdateOptions
     */
    public void update(String id, Object obj, UpdateOptions options) throws NamedCacheException{
        update(new CachedObjectId(_appId, id), obj, options);
    }

    /**
     * <p>
     * Updates the object with the specified UUID in the cache with the specified <code>obj</code> using specified update options.
     * </p>
     * See {@link NamedCache#update(CachedObjectId, Object, UpdateOptions)} for more details.
     *
     * @param id      UUID that contains cached object ID.
     * @param obj   Object to update.
     * @param options Update options defining the locking mode of the update.
     * @throws com.gallenia.soss.client.NamedCacheException
     * @see UpdateOptions
     */
    public void update(UUID id, Object obj, UpdateOptions options) throws NamedCacheException{
        update(new CachedObjectId(_appId, id), obj, options);
    }
    /**
     * Updates the object with the specified {@link CachedObjectId} in the cache with the specified <code>obj</code>.
     *
     * @param id      {@link CachedObjectId} object that holds cached object ID.
     * @param obj Object to update.
     * @param unlockAfterUpdate Code indicating whether the object should be unlocked after it is updated.
     */
    public <T> void update(CachedObjectId<T> id, T obj, boolean unlockAfterUpdate) throws NamedCacheException
    {
        UpdateLockingMode lockingMode = UpdateLockingMode.None;
        if(unlockAfterUpdate){
            lockingMode = UpdateLockingMode.UnlockAfterUpdate;
        }
        update(id, obj, new UpdateOptions(lockingMode));
    }

    /**
     * <p>
     * Updates the object with the specified byte[] in the cache with the specified <code>obj</code>.
     * </p>
     * See {@link NamedCache#update(CachedObjectId, Object, boolean)} for more details.
     *
     * @param id      byte[] that contains cached object ID.
     * @param obj   Object to update.
     * @param unlockAfterUpdate Code indicating whether the object should be unlocked after it is updated.
     */
    public void update(byte[] id, Object obj, boolean unlockAfterUpdate) throws NamedCacheException{
        update(new CachedObjectId(_appId, id), obj, unlockAfterUpdate);
    }

    /**
     * <p>
     * Updates the object with the specified String in the cache with the specified <code>obj</code>.
     * </p>
     * See {@link NamedCache#update(CachedObjectId, Object, boolean)} for more details.
     *
     * @param id      String that contains cached object ID.
     * @param obj   Object to update.
     * @param unlockAfterUpdate Code indicating whether the object should be unlocked after it is updated.
     */
    public void update(String id, Object obj, boolean unlockAfterUpdate) throws NamedCacheException{
        update(new CachedObjectId(_appId, id), obj, unlockAfterUpdate);
    }

    /**
     * <p>
     * Updates the object with the specified UUID in the cache with the specified <code>obj</code>.
     * </p>
     * See {@link NamedCache#update(CachedObjectId, Object, boolean)} for more details.
     *
     * @param id      UUID that contains cached object ID.
     * @param obj   Object to update.
     * @param unlockAfterUpdate Code indicating whether the object should be unlocked after it is updated.
     */
    public void update(UUID id, Object obj, boolean unlockAfterUpdate) throws NamedCacheException{
        update(new CachedObjectId(_appId, id), obj, unlockAfterUpdate);
    }


    /**
     * <p>
     * Removes an object with the specified {@link CachedObjectId} from the cache.
     * </p><p>
     * If the {@link CachedObjectId} does not exist in the cache then this operation is a no-op.
     * If write-through is enabled, the object is also erased from the backing store.
     * </p>
     *
     * @param id Cached object ID.
     */
    public void remove(CachedObjectId id) throws NamedCacheException{
        if (id == null) {
            throw new NullPointerException("Cached Object ID cannot be null");
        }
        try {
            NamedCacheDataAccessor da = getDA(id);
            // The erase is requested asynchronously from the server only when no adapter is set.
            // With an adapter, it is erased synchronously below after the delete succeeds.
            boolean requestAsynchronousWriteThrough = _backingStoreAdapter == null && _enableWriteThrough;
            da.delete(requestAsynchronousWriteThrough);
            // A deleted object can no longer be locked, so its thread entry goes too.
            da.removeFromThreadHashMap();
            //if no asynchronous events service is used - call it here
            if(_backingStoreAdapter != null && _enableWriteThrough) {
                try {
                    // A failing erase is reported to the handler. The object stays removed from
                    // the cache.
                    _backingStoreAdapter.erase(id);
                } catch (Exception e){
                    // Backing store call failed, signal an event
                    if (_eventDeliveryExceptionHandler != null) {
                        EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, id, e);
                        _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                    }
                }
            }
        }
        catch (ObjectNotFoundException e) {
            // An already missing object counts as removed. Only its thread entry is cleaned up,
            // and nothing is erased from the backing store.
            getDA(id).removeFromThreadHashMap();
        }
        catch (ObjectLockedException e) {
            // A lock held by another client makes the removal fail rather than wait.
            throw new NamedCacheObjectLockedException("Unable to update object. The object was locked by another client perhaps due to a lock timeout. Object key: " + id, e);
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Unable to remove object. ScaleOut StateServer is unavailable. Object Key: " + id, e);
        }
    }

    /**
     * Removes an object with the specified byte[] id from the cache.
     * See {@link NamedCache#remove(CachedObjectId)} for more details.
     *
     * @param id byte[] id containing cached object ID.
     */
    public void remove(byte[] id) throws NamedCacheException {
        remove(new CachedObjectId(_appId, id));
    }

    /**
     * Removes an object with the specified String id from the cache.
     * See {@link NamedCache#remove(CachedObjectId)} for more details.
     *
     * @param id String id containing cached object ID.
     */
    public void remove(String id) throws NamedCacheException {
        remove(new CachedObjectId(_appId, id));
    }

    /**
     * Removes an object with the specified UUID id from the cache.
     * See {@link NamedCache#remove(CachedObjectId)} for more details.
     *
     * @param id UUID id containing cached object ID.
     */
    public void remove(UUID id) throws NamedCacheException {
        remove(new CachedObjectId(_appId, id));
    }


    /**
     * Removes all objects of the application associated with this NamedCache (the ScaleOut StateServer <i>app-id</i>)
     * and clears the objects locked by the current thread.
     *
     * @throws NamedCacheException
     */
    public void clear() throws NamedCacheException {
        try {
            MessagingHelper.clearObjects(_appId);
            // Only the calling thread's lock map is cleared. Other threads keep their entries.
            perThreadHashMap.get().clear();
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Unable to clear the cache. ScaleOut StateServer is unavailable.", e);
        }
    }

    /**
     * Updates the metadata of an object with the specified <code>CachedObjectId</code>.
     *
     * @param id       CachedObjectId object that holds cached object ID.
     * @param metadata <code>ObjectMetadata</code> containing metadata for an existing object.
     * @param unlock   Indicates whether the object should be unlocked.
     */
    public void setMetadata(CachedObjectId id, ObjectMetadata metadata, boolean unlock) throws NamedCacheException {
        try {
            NamedCacheDataAccessor da = getDA(id);
            da.updateMetadata(metadata, unlock);
            // An unlocking metadata update drops the thread's lock entry, just as an unlocking put
            // does.
            if (unlock)
                da.removeFromThreadHashMap();
        }
        catch (ObjectNotFoundException e) {
            // A missing object also drops any stale lock entry this thread kept for it.
            getDA(id).removeFromThreadHashMap();
            throw new NamedCacheObjectNotFoundException("Unable to update object. The object was not found. Object key: " + id, e);
        }
        catch (ObjectLockedException e) {
            throw new NamedCacheObjectLockedException("Unable to update object. The object was locked by another client perhaps due to a lock timeout. Object key: " + id, e);
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Unable to remove object. ScaleOut StateServer is unavailable. Object Key: " + id, e);
        }
    }

    /**
     * Updates the metadata of an object with the specified byte[] id.
     *
     * @param id       byte array that contains cached object ID.
     * @param metadata <code>ObjectMetadata</code> containing metadata for an existing object.
     * @param unlock   Indicates whether the object should be unlocked.
     */
    public void setMetadata(byte[] id, ObjectMetadata metadata, boolean unlock) throws NamedCacheException {
        setMetadata(new CachedObjectId(_appId, id), metadata, unlock);
    }

    /**
     * Updates the metadata of an object with the specified String id.
     *
     * @param id       String that contains cached object ID.
     * @param metadata <code>ObjectMetadata</code> containing metadata for an existing object.
     * @param unlock   Indicates whether the object should be unlocked.
     */
    public void setMetadata(String id, ObjectMetadata metadata, boolean unlock) throws NamedCacheException {
        setMetadata(new CachedObjectId(_appId, id), metadata, unlock);
    }

    /**
     * Updates the metadata of an object with the specified UUID id.
     *
     * @param id       UUID that contains cached object ID.
     * @param metadata <code>ObjectMetadata</code> containing metadata for an existing object.
     * @param unlock   Indicates whether the object should be unlocked.
     */
    public void setMetadata(UUID id, ObjectMetadata metadata, boolean unlock) throws NamedCacheException {
        setMetadata(new CachedObjectId(_appId, id), metadata, unlock);
    }

    /**
     * <p>
     * Gets the object's {@link ExtendedObjectMetadata} object with the specified {@link CachedObjectId} from the server.
     * If the object doesn't exist in the cache, null is returned.
     * </p><p>
     * If the locking mode of the options is LockOnRead, the object is locked when its metadata is retrieved.
     * </p>
     *
     * @param id          {@link CachedObjectId} object that holds cached object ID.
     * @param options Instance of {@link ReadOptions} which defines options for data loading.
     * @return Extended metadata for the object in the cache.
     * @throws com.gallenia.soss.client.NamedCacheException
     * @see ExtendedObjectMetadata
     */
    public ExtendedObjectMetadata getMetadata(CachedObjectId id, ReadOptions options) throws NamedCacheException {
        if (id == null) {
            throw new NullPointerException("Cached Object ID cannot be null");
        }
        int readThroughAttempts = 0;
        int setRemoteStoreAttempts =0;

        try {
            if (options.getLockingMode() == ReadLockingMode.LockOnRead) {
                // Each of the maxLockAttempts passes makes one lock try. The inner loop repeats
                // only for pending read-through and remote store recovery, and those counters
                // restart on every pass.
                for (int i = 1; i <= maxLockAttempts; i++) {
                    readThroughAttempts = 0;
                    setRemoteStoreAttempts = 0;
                    NamedCacheDataAccessor da = getDA(id);
                    da.setLockedWhenReading(true);
                    Set<com.gallenia.soss.client.da.ReadOptions> readOptions = new HashSet<com.gallenia.soss.client.da.ReadOptions>();
                    // ObjectMayNotExist and ObjectMayBeLocked make a missing or locked object come
                    // back as a status instead of an exception, so both cases are handled on the
                    // status below.
                    readOptions.add(com.gallenia.soss.client.da.ReadOptions.ObjectMayNotExist);
                    readOptions.add(com.gallenia.soss.client.da.ReadOptions.LockObject);
                    readOptions.add(com.gallenia.soss.client.da.ReadOptions.ObjectMayBeLocked);
                    readOptions.add(com.gallenia.soss.client.da.ReadOptions.ReturnCachedObjectIfValid);
                    if (_enableRemoteStore) {
                         readOptions.add(com.gallenia.soss.client.da.ReadOptions.ReadRemoteObject);
                    }

                    while(true) {
                        ReadMetadataResult readResult;
                        try {
                            readResult = da.readMetadata(readOptions);
                        } catch (ReadThroughPendingException e) {
                            readThroughAttempts = processReadthroughPendingException(readThroughAttempts, id);
                            continue;
                        } catch (StateServerException sse) {
                            setRemoteStoreAttempts = processStateServerException(setRemoteStoreAttempts, sse,id);
                            continue;
                        }
                        if (readResult.getStatus() == StateServerResult.ObjectAlreadyLocked) {
                            // The last allowed pass throws instead of sleeping again.
                            if (i == maxLockAttempts) {
                                throw new NamedCacheObjectLockedException("Unable to acquire lock while retrieving object. Object Key:" + id);
                            }

                            try {
                                Thread.sleep(lockRetryInterval);
                            } catch (InterruptedException e) {
                                // An interrupted wait keeps the interrupt flag and still retries.
                                // Only the lock limit ends the loop.
                                Thread.currentThread().interrupt();
                            }
                            // This leaves the inner loop only; the next pass fetches the accessor
                            // again and retries the lock.
                            break;
                        } else if (readResult.getStatus() == StateServerResult.ObjectNotFound) {
                            da.removeFromThreadHashMap();
                            return null;
                        } else {
                            // The lock is held now. The accessor is kept in the thread's map so a
                            // later unlock finds it.
                            da.putToPerThreadHashMap();
                            return readResult.getMetadata();
                        }
                    }
                }
                return null;
            }
            else
            {
                NamedCacheDataAccessor da = getDA(id);
                da.setLockedWhenReading(false);
                Set<com.gallenia.soss.client.da.ReadOptions> readOptions = new HashSet<com.gallenia.soss.client.da.ReadOptions>();
                readOptions.add(com.gallenia.soss.client.da.ReadOptions.ObjectMayNotExist);
                readOptions.add(com.gallenia.soss.client.da.ReadOptions.ReturnCachedObjectIfValid);
                if (_enableRemoteStore) {
                    // Remote mode adds ReadRemoteSyncOnly to the remote read. Other modes read
                    // remote objects without it.
                    if(GeoServerReadMode.Remote.equals(options.getGeoServerReadMode())) {
                    readOptions.add(com.gallenia.soss.client.da.ReadOptions.ReadRemoteSyncOnly);
                    }
                    readOptions.add(com.gallenia.soss.client.da.ReadOptions.ReadRemoteObject);
                }
                while(true) {
                    ReadMetadataResult readResult;
                    try {
                        readResult = da.readMetadata(readOptions);
                    } catch(ReadThroughPendingException e)
                    {
                        readThroughAttempts = processReadthroughPendingException(readThroughAttempts, id);
                        continue;
                    } catch (StateServerException sse) {
                       setRemoteStoreAttempts = processStateServerException(setRemoteStoreAttempts, sse, id);
                        continue;
                    }

                    if (readResult.getStatus() == StateServerResult.ObjectNotFound) {
                        da.removeFromThreadHashMap();
                        return null;
                    } else {
                        // LocalThrowOnStaleData turns stale metadata into an exception that
                        // carries it. Other modes return stale metadata as is.
                        if(readResult.isStale() && options.getGeoServerReadMode().equals(GeoServerReadMode.LocalThrowOnStaleData)) {
                            throw new NamedCacheStaleDataException("Metadata is for stale object.", readResult.getMetadata());
                        }
                        return readResult.getMetadata();
                    }
                }
            }
        }
        catch (NamedCacheObjectLockedException e) {
            throw e;
        }
    }

    /**
     * <p>
     * Gets the object's <code>ExtendedObjectMetadata</code> with the specified byte[] id.
     * If the object doesn't exist in the cache, null is returned.
     * </p>
     * See {@link NamedCache#getMetadata(CachedObjectId, ReadOptions)} for more details.
     *
     * @param id byte array that contains cached object ID.
     * @param options Instance of <code>ReadOptions</code> which defines options for data loading.
     * @return Extended metadata for the object in the cache.
     * @throws com.gallenia.soss.client.NamedCacheException
     * @see ExtendedObjectMetadata
     */
    public ExtendedObjectMetadata getMetadata(byte[] id, ReadOptions options) throws NamedCacheException{
        return getMetadata(new CachedObjectId(_appId, id), options);
    }

    /**
     * <p>
     * Gets the object's <code>ExtendedObjectMetadata</code> with the specified String id.
     * If the object doesn't exist in the cache, null is returned.
     * </p>
     * See {@link NamedCache#getMetadata(CachedObjectId, ReadOptions)} for more details.
     *
     * @param id String that contains cached object ID.
     * @param options Instance of <code>ReadOptions</code> which defines options for data loading.
     * @return Extended metadata for the object in the cache.
     * @throws com.gallenia.soss.client.NamedCacheException
     * @see ExtendedObjectMetadata
     */
    public ExtendedObjectMetadata getMetadata(String id, ReadOptions options) throws NamedCacheException {
        return getMetadata(new CachedObjectId(_appId, id), options);
    }

    /**
     * <p>
     * Gets the object's <code>ExtendedObjectMetadata</code> with the specified UUID id.
     * If the object doesn't exist in the cache, null is returned.
     * </p>
     * See {@link NamedCache#getMetadata(CachedObjectId, ReadOptions)} for more details.
     *
     * @param id UUID that contains cached object ID.
     * @param options Instance of <code>ReadOptions</code> which defines options for data loading.
     * @return Extended metadata for the object in the cache.
     * @throws com.gallenia.soss.client.NamedCacheException
     * @see ExtendedObjectMetadata
     */
    public ExtendedObjectMetadata getMetadata(UUID id, ReadOptions options) throws NamedCacheException{
        return getMetadata(new CachedObjectId(_appId, id), options);
    }


    /**
     * Retrieves the metadata of the object with the specified {@link CachedObjectId} using the default geo-replication read mode.
     *
     * @param id          {@link CachedObjectId} object that holds cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return get metadata result.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public ExtendedObjectMetadata getMetadata(CachedObjectId id, boolean acquireLock) throws NamedCacheException
    {
        return getMetadata(id, new ReadOptions(acquireLock ? ReadLockingMode.LockOnRead : ReadLockingMode.NoLockOnRead, _defaultGeoServerReadMode));
    }

    /**
     * Retrieves the metadata of the object with the specified byte[] id.
     *
     * @param id          byte array that contains cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return get metadata result.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public ExtendedObjectMetadata getMetadata(byte[] id, boolean acquireLock) throws NamedCacheException{
        return getMetadata(new CachedObjectId(_appId, id), acquireLock);
    }

    /**
     * Retrieves the metadata of the object with the specified String id.
     *
     * @param id          String that contains cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return get metadata result.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public ExtendedObjectMetadata getMetadata(String id, boolean acquireLock) throws NamedCacheException {
        return getMetadata(new CachedObjectId(_appId, id), acquireLock);
    }

    /**
     * Retrieves the metadata of the object with the specified UUID id.
     *
     * @param id          UUID that contains cached object ID.
     * @param acquireLock Indicates whether the object should be locked.
     * @return get metadata result.
     * @throws com.gallenia.soss.client.NamedCacheException
     */
    public ExtendedObjectMetadata getMetadata(UUID id, boolean acquireLock) throws NamedCacheException {
        return getMetadata(new CachedObjectId(_appId, id), acquireLock);
        }

    /**
     * Returns the ids of the objects of the specified type in the cache that satisfy the filter criteria.
     *
     * @param clazz Application object type that is the subject of the query.
     * @param filter  Filter criteria to apply to the query.
     * @return Set of matching cached object IDs.
     */
    public <T> Set<CachedObjectId<T>> queryKeys(Class<T> clazz, Filter filter) throws NamedCacheException {
        QueryContext qc = new QueryContext<T>(clazz, _appId);
        QueryResult result;
        try {
            TypedIndexCollection tic = qc.generateQuery(filter);
            result = MessagingHelper.query(_appId, tic);
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Query failed on server.", e);
        }
        Set<CachedObjectId<T>> objects = new HashSet<CachedObjectId<T>>();
        // A null query result gives an empty set.
        if (result != null) {
            for (StateServerKey key : result) {
                objects.add(new CachedObjectId<T>(key));
            }
        }
        return objects;
    }

    /**
     * Returns the objects of the specified type in the cache that satisfy the filter criteria.
     *
     * @param clazz Application object type that is the subject of the query.
     * @param filter Filter criteria to apply to the query.
     * @return collection of the matching objects
     */
    public <T> Collection<T> queryObjects(Class<T> clazz, Filter filter) throws NamedCacheException
    {
        Collection<T> objects = new ArrayList<T>();
        for(CachedObjectId<T> id : queryKeys(clazz, filter)) {
            // Objects removed after the key query come back as null entries, because retrieve
            // returns null for a missing object.
            objects.add(retrieve(id, false));
        }
        return objects;
    }


    /**
     * Gets the number of objects of the specified type that satisfy the filter criteria.
     *
     * @param clazz Application object type.
     * @param filter  Filter criteria to apply to the query.
     * @return Cardinality of the query.
     */
    public int count(Class clazz, Filter filter) throws NamedCacheException {
        QueryContext qc  = new QueryContext(clazz, _appId);
        try {
            TypedIndexCollection tic = qc.generateQuery(filter);
            return MessagingHelper.count(_appId,
                    tic);
        } catch(StateServerException e) {
            throw NamedCacheException.getException("Query failed on server.", e);
        }

    }

    /**
     * Returns the ids of all objects in the cache matching the filter. A null filter matches all objects.
     *
     * @param ncf NamedCacheFilter object that describes the filtering criteria.
     * @return Set of {@link CachedObjectId} matched cached object IDs.
     */
    public Set<CachedObjectId> query(NamedCacheFilter ncf) throws NamedCacheException
    {
        if (ncf == null) {
            // An empty NamedCacheFilter matches every object in the cache.
            ncf = new NamedCacheFilter(); //null query means 'select all'
        }
        QueryResult result;
        try {
            result = MessagingHelper.query(_appId, ncf);
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Query failed on server.", e);
        }
        Set<CachedObjectId> objects = new HashSet<CachedObjectId>();
        for (StateServerKey key : result) {
            objects.add(new CachedObjectId(key));
        }
        return objects;
    }

    /**
     * Gets the number of objects matching the NamedCacheFilter object.
     *
     * @param filter NamedCacheFilter object that describes the filtering criteria.
     * @return Number of objects matching NamedCacheFilter criteria.
     */
    public int count(NamedCacheFilter filter) throws NamedCacheException {
        try {
            return MessagingHelper.count(_appId, filter.getMatchOptions(), filter.getIndexCollection());
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Query failed on server.", e);
        }
    }

    /**
     * <p>
     * Invokes a filter for each object in the cache that matches the filtering criteria.
     * </p><p>
     * If no invocation grid is set, one is created containing the object, parameter and filter classes.
     * Returns null if the invocation failed on any object.
     * </p>
     *
     * @param ncf             NamedCacheFilter object that provides filtering criteria.
     * @param objType    Type of object in the grid that passes the filter.
     * @param paramType  Type of parameter for the filtering function.
     * @param param      Value of the parameter for the filtering function.
     * @param filterType Class of objects inherited from InvokeFilter and containing the filter.
     * @param timeSpan   Timeout for the process.
     * @return SET of cached object ID's.
     */
    public <T extends Serializable, P extends Serializable> Set<CachedObjectId> invokeFilter(NamedCacheFilter ncf,
                                                                           Class<T> objType,
                                                                           Class<P> paramType,
                                                                           P param,
                                                                           Class<? extends InvokeFilter<T, P>> filterType,
                                                                           TimeSpan timeSpan) throws  NamedCacheException{
        if (ncf == null) {
            ncf = new NamedCacheFilter();
        }
        if (objType == null) {
            throw new IllegalArgumentException("Object class (objClass) cannot be null.");
        }
        if (paramType == null) {
            throw new IllegalArgumentException("Param class (paramClass) cannot be null.");
        }
        if (filterType == null) {
            throw new IllegalArgumentException("InvokeFilter class (invFilterClass) cannot be null.");
        }
        InvokeFilterParams<T, P> params = new InvokeFilterParams<T, P>(objType, paramType, param, filterType);

        //If _invocationGrid wasn't set previously create invocation grid
        if (_invocationGrid == null) {
            // The grid is built only when none was set. It is stored in _invocationGrid and then
            // used by every later invoke on this cache. It lingers for 5 minutes.
            InvocationGridBuilder builder = new InvocationGridBuilder("invokeFilter_" + _appId);
            builder.addClass(objType)
                    .addClass(paramType)
                    .addClass(filterType)
                    .setAllowClientCaching(allowClientCaching)
                    .setLingerTimeMinutes(5);
            _invocationGrid = builder.load(true);
        }
        try {
            InvokeResult<Set<CachedObjectId>> result = MessagingHelper.invoke(_invocationGrid,
                    _appId, true,
                    FilterInvokable.class,
                    ncf.getMatchOptions(),
                    ncf.getIndexCollection(),
                    params,
                    timeSpan.getSeconds());
            // If the invocation failed on any object, the whole call returns null. The errors are
            // printed, not thrown.
            if (result.getNumFailed() != 0) {
                List<InvokeException> errs = result.getErrors();
                for (InvokeException err : errs) {
                    err.printStackTrace();
                }
                return null;
            }
            return result.getResult();


        }catch (StateServerException e){
            if (e.getStatusCode() == StatusCodes.TIME_OUT)
                throw new NamedCacheInvokeTimeoutException("Invocation timeout", e);
            // the invocation grid may have been unloaded
            if (e.getStatusCode() == StatusCodes.NOT_READY) {
                // NOT_READY together with a missing grid object is reported as an unloaded grid.
                // Otherwise the general status mapping applies.
                if(_invocationGrid != null && !_invocationGrid.igObjectExists())
                 throw new NamedCacheException("Invocation grid was unloaded.");
            }
                throw NamedCacheException.getException("Invoke failed on server", e);
        }
    }

    /**
     * Invokes the specified invokable class on each object in the cache matching the filtering criteria.
     * A null filter matches all objects. The invokable class is registered on first use.
     *
     * @param processor Invokable class to invoke.
     * @param ncf   NamedCacheFilter object that limits the set of invoked objects.
     * @param param      Parameter of a generic type passed to the invoked method.
     * @param timeSpan   Timeout for the process.
     * @return Returns InvokeResult object to give feedback about the results of the invocation.
     */
    public <P extends Serializable, R, O> InvokeResult<R> invoke(Class<? extends Invokable<O, P, R>> processor,
                                                                 NamedCacheFilter ncf,
                                                                 P param,
                                                                 TimeSpan timeSpan) throws NamedCacheException{
        if (ncf == null) {
            ncf = new NamedCacheFilter(); //null query means 'select all'
        }
        try {
            Long invokeOp;
            // Each Invokable class is registered once per cache, and its operation id is reused on
            // later calls.
            if ((invokeOp = _registeredInvokables.get(processor)) == null) {
                invokeOp = (long) InvokableList.registerInvokable(_appId, processor.getName());
                _registeredInvokables.put(processor, invokeOp);
            }
            return MessagingHelper.invoke(_invocationGrid,
                    _appId,
                    invokeOp.longValue(),
                    ncf.getMatchOptions(),
                    ncf.getIndexCollection(),
                    param, timeSpan.getSeconds());
        }catch (StateServerException e){
            if (e.getStatusCode() == StatusCodes.TIME_OUT)
                throw new NamedCacheInvokeTimeoutException("Invocation timeout", e);
            // the invocation grid may have been unloaded
            if (e.getStatusCode() == StatusCodes.NOT_READY) {
                if(_invocationGrid != null && !_invocationGrid.igObjectExists())
                    throw new NamedCacheException("Invocation grid was unloaded.");
            }
            throw NamedCacheException.getException("Invoke failed on server", e);
        }
    }

    /**
     * Invokes the specified invokable class on each object of the specified type matching the filter.
     *
     * @param processor   Invokable class to invoke.
     * @param objType The type of object that the method is applied to.
     * @param filter      Filter criteria for the query that determines the objects to which the method applies.
     * @param param       Parameter passed to the method being invoked.
     * @param timeSpan Specifies how long the result will wait for the server to service the request.
     * @return InvokeResult object that represents the result of the invocation.
     * @see InvokeResult
     */
    public <P extends Serializable, R, O> InvokeResult<R> invoke(Class<? extends Invokable<O, P, R>> processor,
                                                   Class<O> objType,
                                                   Filter filter, P param, TimeSpan timeSpan) throws NamedCacheException {
        try {
            Long invokeOp;
            if ((invokeOp = _registeredInvokables.get(processor)) == null) {
                invokeOp = (long) InvokableList.registerInvokable(_appId, processor.getName());
                _registeredInvokables.put(processor, invokeOp);
            }
            return MessagingHelper.invoke(_invocationGrid,
                    _appId,
                    invokeOp.longValue(),
                    new QueryContext(objType, _appId).generateQuery(filter),
                    param, timeSpan.getSeconds());
        }catch (StateServerException e){
            if (e.getStatusCode() == StatusCodes.TIME_OUT)
                throw new NamedCacheInvokeTimeoutException("Invocation timeout", e);
            // the invocation grid may have been unloaded
            if (e.getStatusCode() == StatusCodes.NOT_READY) {
                if(_invocationGrid != null && !_invocationGrid.igObjectExists())
                    throw new NamedCacheException("Invocation grid was unloaded.");
            }
            throw NamedCacheException.getException("Invoke failed on server", e);
        }
    }
    /**
     * Invokes the specified invokable class on the specified object in the cache.
     *
     * @param processor   Invokable class to invoke.
     * @param object The key object.
     * @param param       Parameter passed to the method being invoked.
     * @param timeSpan Specifies how long the result will wait for the server to service the request.
     * @return InvokeResult object that represents the result of the invocation.
     * @see InvokeResult
     */
     public <P extends Serializable, R, O> InvokeResult<R> singleObjectInvoke(Class<? extends Invokable<O, P, R>> processor,
                                                               CachedObjectId<O> object, P param,
                                                               TimeSpan timeSpan) throws NamedCacheException {
        try {
            Long invokeOp;
            if ((invokeOp = _registeredInvokables.get(processor)) == null) {
                invokeOp = (long) InvokableList.registerInvokable(_appId, processor.getName());
                _registeredInvokables.put(processor, invokeOp);
            }
            return MessagingHelper.invoke (
                    _invocationGrid, _appId, invokeOp.longValue(), object.getKey(),
                    param, timeSpan.getSeconds());

        }catch ( StateServerException e){
            if (e.getStatusCode() == StatusCodes.TIME_OUT)
                throw new NamedCacheInvokeTimeoutException("Invocation timeout", e);
            throw NamedCacheException.getException("Invoke failed on server", e);
        }
    }
    /**
     * Invokes the specified invokable class on the object with the specified byte[] key.
     *
     * @param processor   Invokable class to invoke.
     * @param object The key object.
     * @param param       Parameter passed to the method being invoked.
     * @param timeout Specifies how long the result will wait for the server to service the request.
     * @return InvokeResult object that represents the result of the invocation.
     * @see InvokeResult
     */
    public <P extends Serializable, R, O> InvokeResult<R> singleObjectInvoke(Class<? extends Invokable<O, P, R>> processor,
                                                               byte[] object, P param,
                                                               TimeSpan timeout) throws NamedCacheException {
            return singleObjectInvoke(processor, new CachedObjectId(_appId, object), param, timeout);
     }
    /**
     * Invokes the specified invokable class on the object with the specified String key.
     *
     * @param processor   Invokable class to invoke.
     * @param object The key object.
     * @param param       Parameter passed to the method being invoked.
     * @param timeout Specifies how long the result will wait for the server to service the request.
     * @return InvokeResult object that represents the result of the invocation.
     * @see InvokeResult
     */
    public <P extends Serializable, R, O> InvokeResult<R> singleObjectInvoke(Class<? extends Invokable<O, P, R>> processor,
                                                               String object, P param,
                                                               TimeSpan timeout) throws NamedCacheException {
        return singleObjectInvoke(processor, new CachedObjectId(_appId, object), param, timeout);
    }
    /**
     * Invokes the specified invokable class on the object with the specified UUID key.
     *
     * @param processor   Invokable class to invoke.
     * @param object The key object.
     * @param param       Parameter passed to the method being invoked.
     * @param timeout Specifies how long the result will wait for the server to service the request.
     * @return InvokeResult object that represents the result of the invocation.
     * @see InvokeResult
     */
    public <P extends Serializable, R, O> InvokeResult<R> singleObjectInvoke(Class<? extends Invokable<O, P, R>> processor,
                                                               UUID object, P param,
                                                               TimeSpan timeout) throws NamedCacheException {
        return singleObjectInvoke(processor, new CachedObjectId(_appId, object), param, timeout);
    }

    /**
     * <p>
     * Places a lock on an object in the cache that is released by a call to releaseLock or by an update that unlocks the object.
     * </p><p>
     * Throws <code>NamedCacheObjectNotFoundException</code> if the object does not exist and
     * <code>NamedCacheObjectLockedException</code> if the lock could not be acquired within maxLockAttempts attempts.
     * </p>
     *
     * @param id CachedObjectId object that holds cached object ID.
     * @throws NamedCacheException
     */
    public void acquireLock(CachedObjectId id) throws NamedCacheException{
        try {
            final NamedCacheDataAccessor da = getDA(id);
            // The labeled block lets a successful lock break out of both loops and skip the final
            // throw. That throw is reached only if the for loop finishes without a lock or an
            // exception.
            lockAttempts:
            {
                for (int i = 1; i <= maxLockAttempts; i++) {
                    // These counters restart for each lock try, so every try gets the full
                    // read-through and remote store retry allowance.
                    int readThroughAttempts = 0;
                    int setRemoteStoreAttempts = 0;
                    while (true) {
                        StateServerResult result;
                        try {
                            result = da.acquireOrUpdateLock(false, _enableRemoteStore);
                        } catch (ReadThroughPendingException e) {
                            readThroughAttempts = processReadthroughPendingException(readThroughAttempts, id);
                            continue;
                        } catch (StateServerException sse) {
                            NamedCacheException nce = NamedCacheException.getException(sse.getMessage(), sse);
                            if (!(nce instanceof NamedCacheNoActiveRemoteStoreException)) {
                                // Errors other than a missing remote store are rethrown as they
                                // are, and the outer catch wraps them with the lock message.
                                throw sse;
                            }
                            setRemoteStoreAttempts++;
                            if (setRemoteStoreAttempts < _maxRemoteStoreRegistrationAttempts && _enableRemoteStore) {
                                handleNoActiveRemoteStores();
                                continue;
                            }
                            throw new NamedCacheNoActiveRemoteStoreException("No active remote store to perform retrieve", new IllegalStateException());
                        }
                        if (result == StateServerResult.ObjectAlreadyLocked) {
                            // The last allowed try throws instead of sleeping. With the defaults,
                            // 20000 tries 5 ms apart wait close to 100 s.
                            if (i == maxLockAttempts) {
                                throw new NamedCacheObjectLockedException("Unable to acquire lock. Object is already locked: " + id);
                            }

                            try {
                                Thread.sleep(lockRetryInterval);
                            } catch (InterruptedException e) {
                                // An interrupted wait sets the interrupt flag again and still
                                // retries. Only the try limit ends the loop.
                                Thread.currentThread().interrupt();
                            }
                            // This break leaves only the inner loop; the for loop then makes the
                            // next lock try.
                            break;
                        } else if (result == StateServerResult.ObjectNotFound) {
                            // A missing object cannot be locked, so any stale entry for it is
                            // dropped from the thread's map before throwing.
                            da.removeFromThreadHashMap();
                            throw new NamedCacheObjectNotFoundException("Unable to lock object. The object was not found. Object key: " + id);
                        } else {
                            // The lock is held now. The accessor is kept in the thread's map so
                            // that update and releaseLock reuse it.
                            da.putToPerThreadHashMap();
                            break lockAttempts;
                        }
                    }
                }
                throw new NamedCacheException("An unexpected error occurred while locking the cached object. Object Key: " + id);
            }
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Unable to lock object. ScaleOut StateServer is unavailable. Object key" + id, e);
        }
    }

    /**
     * Places a lock on the object with the specified byte[] id.
     * See {@link NamedCache#acquireLock(CachedObjectId)} for more details.
     *
     * @param id  byte array that contains cached object ID.
     * @throws NamedCacheException
     */
    public void acquireLock(byte[] id) throws NamedCacheException{
        acquireLock(new CachedObjectId(_appId, id));
    }
    /**
     * Places a lock on the object with the specified String id.
     * See {@link NamedCache#acquireLock(CachedObjectId)} for more details.
     *
     * @param id  String that contains cached object ID.
     * @throws NamedCacheException
     */
    public void acquireLock(String id) throws NamedCacheException{
        acquireLock(new CachedObjectId(_appId, id));
    }
    /**
     * Places a lock on the object with the specified UUID id.
     * See {@link NamedCache#acquireLock(CachedObjectId)} for more details.
     *
     * @param id  UUID that contains cached object ID.
     * @throws NamedCacheException
     */
    public void acquireLock(UUID id) throws NamedCacheException {
        acquireLock(new CachedObjectId(_appId, id));
    }

    /**
     * Removes the lock on an object held by the current thread. If the object is not found or is locked
     * by someone else, the lock is only removed from the current thread's list.
     *
     * @param id Cached object ID.
     */
    public void releaseLock(CachedObjectId id) throws NamedCacheException{
        final NamedCacheDataAccessor da = getDA(id);
        try {
            da.releaseLock();
            da.removeFromThreadHashMap();
        }
        catch (ObjectLockedException e) {
            da.removeFromThreadHashMap();
        }
        catch (ObjectNotFoundException e) {
            da.removeFromThreadHashMap();
        }
        catch (StateServerException e) {
            throw NamedCacheException.getException("Unable to unlock object. ScaleOut StateServer is unavailable. Object Key:" + id, e);
        }
    }

    /**
     * Removes the lock on an object held by the current thread.
     *
     * @param id Cached object ID as byte array.
     */
    public void releaseLock(byte[] id) throws NamedCacheException{
        releaseLock(new CachedObjectId(_appId, id));
    }

    /**
     * Removes the lock on an object held by the current thread.
     *
     * @param id Cached object ID as String.
     */
    public void releaseLock(String id) throws NamedCacheException{
        releaseLock(new CachedObjectId(_appId, id));
    }

    /**
     * Removes the lock on an object held by the current thread.
     *
     * @param id Cached object ID as UUID.
     */
    public void releaseLock(UUID id) throws NamedCacheException{
        releaseLock(new CachedObjectId(_appId, id));
    }

    /**
     * Returns true if the object with the specified id exists (locked or not); otherwise returns false.
     *
     * @param id CachedObjectId object that holds cached object ID.
     * @return boolean value indicating whether the object exists in the cache.
     */
    public boolean contains(CachedObjectId id) throws NamedCacheException {
        if (id == null) {
            throw new NullPointerException("Cached Object ID cannot be null");
        }
        boolean exists = false;

        try {
            Set<com.gallenia.soss.client.da.ReadOptions> readOptions = new HashSet<com.gallenia.soss.client.da.ReadOptions>();
            readOptions.add(com.gallenia.soss.client.da.ReadOptions.ObjectMayNotExist);
            readOptions.add(com.gallenia.soss.client.da.ReadOptions.ReturnCachedObjectIfValid);

            ReadMetadataResult readResult = getDA(id).readMetadata(readOptions);

            if (readResult.getStatus() == StateServerResult.ObjectNotFound) {
                // A missing object cannot stay locked, so any thread entry for it is dropped.
                getDA(id).removeFromThreadHashMap();
                exists = false;
            } else if (readResult.getStatus() == StateServerResult.Success || readResult.getStatus() == StateServerResult.ObjectAlreadyLocked) {
                exists = true;
            }
        }
        catch (StateServerException ex) {
            throw NamedCacheException.getException("Unable to check for object's existence. ScaleOut StateServer is unavailable.", ex);
        }
        catch (Exception ex) {
            throw new NamedCacheException("An unexpected error occurred while checking for an object's existence.", ex);
        }
        return exists;
    }

    /**
     * Returns true if the object with the specified id exists; otherwise returns false.
     *
     * @param id byte array that contains cached object ID.
     * @return boolean value indicating whether the object exists in the cache.
     */
    public boolean contains(byte[] id) throws NamedCacheException{
        return contains(new CachedObjectId(_appId, id));
    }

    /**
     * Returns true if the object with the specified id exists; otherwise returns false.
     *
     * @param id String that contains cached object ID.
     * @return boolean value indicating whether the object exists in the cache.
     */
    public boolean contains(String id) throws NamedCacheException {
        return contains(new CachedObjectId(_appId, id));
    }

    /**
     * Returns true if the object with the specified id exists; otherwise returns false.
     *
     * @param id UUID that contains cached object ID.
     * @return boolean value indicating whether the object exists in the cache.
     */
    public boolean contains(UUID id) throws NamedCacheException {
        return contains(new CachedObjectId(_appId, id));
    }


    /**
     * Creates an instance of CachedObjectId class with specified key.
     *
     * @param id byte[] cached object ID.
     * @return created CachedObjectId instance.
     */
    public CachedObjectId createKey(byte[] id) throws NamedCacheException  {
        return new CachedObjectId(_appId, id);
    }

    /**
     * Creates an instance of {@link CachedObjectId} class with specified key.
     *
     * @param id String cached object ID.
     * @return created CachedObjectId instance.
     */
    public CachedObjectId createKey(String id) throws NamedCacheException  {
        return new CachedObjectId(_appId, id);
    }

    /**
     * Creates an instance of {@link CachedObjectId} class with specified key.
     *
     * @param id UUID cached object ID.
     * @return created CachedObjectId instance.
     */
    public CachedObjectId createKey(UUID id) throws NamedCacheException {
        return new CachedObjectId(_appId, id);
    }

    /**
     * Creates an instance of {@link CachedObjectId} class with specified key.
     *
     * @param id {@link StateServerKey} cached object ID.
     * @return created CachedObjectId instance.
     */
    public static CachedObjectId createKey(StateServerKey id) throws NamedCacheException {
        return new CachedObjectId(id);
    }

    /**
     * <p>
     * Returns the ids of all objects currently in the cache.
     * </p><p>
     * NOTE: For large caches, this query could consume resources.
     * </p>
     *
     * @return Set of cached object IDs.
     */
    public Set<CachedObjectId> getObjectIds() throws NamedCacheException {
        return query(new NamedCacheFilter());
    }

    /**
     * Sets the object coherency interval of this cache's objects in the local client cache.
     */
    public void setCoherencyInterval(int coherencyInterval) {
        // The interval is set per app id, so it applies to every NamedCache with this app id.
        DataAccessor.setCoherencyInterval(_appId, coherencyInterval);
    }

    private NamedCacheDataAccessor getDA(CachedObjectId id) throws NamedCacheException {
        if (id == null) {
            throw new NullPointerException("Cached Object ID cannot be null");
        }
        // A CachedObjectId built for another application id is refused, because the accessor would
        // address another cache's object.
        if (id.getKey().getAppId() != _appId) {
            throw new NamedCacheException("The application IDs of NamedCache and CachedObjectId do not match");
        }
        // An accessor this thread registered earlier, for a lock it holds, is reused so its lock
        // state carries over to later calls. Other callers get a new accessor that does not lock
        // on read.
        DataAccessor currentThreadDAO = perThreadHashMap.get().get(id);
        if (currentThreadDAO != null) {
            // The caching setting is applied again because allowClientCaching may have changed
            // since the accessor was stored.
            currentThreadDAO.setAllowCaching(allowClientCaching);
            return (NamedCacheDataAccessor)currentThreadDAO;
        }
        NamedCacheDataAccessor da = new NamedCacheDataAccessor(id);
        da.setAllowCaching(allowClientCaching);
        da.setLockedWhenReading(false);
        return da;
    }

    BackingStore getBackingStoreAdapter() {
        return _backingStoreAdapter;
    }

    int getAppId() {
        return _appId;
    }

    /**
     * This accessor also tracks itself in the current thread's lock map and in the shared
     * AgingList. Both changes are made while holding the AgingList instance's monitor, so the map
     * and the list change together.
     */
    private class NamedCacheDataAccessor extends DataAccessor {

        CachedObjectId id;
        AgingListEntry agingListEntry = null;

        public NamedCacheDataAccessor() {
        }

        public NamedCacheDataAccessor(CachedObjectId id) {
            super(id.getKey());
            this.id = id;
        }

        public void putToPerThreadHashMap() {
            AgingList agingList = AgingList.getInstance();
            synchronized (AgingList.getInstance()) {
                // The first registration puts the accessor in the thread's map and creates its
                // aging entry. Later registrations only move that entry to the list tail.
                if (agingListEntry == null) {
                    perThreadHashMap.get().put(id, this);
                    agingListEntry = new AgingListEntry(id);
                    // The entry keeps a reference to the map of the thread that registered it.
                    agingListEntry.perThreadHashMap = perThreadHashMap.get();
                }
                else {
                    agingList.moveToTail(agingListEntry);
                }
            }
        }

        public void removeFromThreadHashMap() {
            synchronized (AgingList.getInstance()) {
                AgingList.getInstance().remove(agingListEntry);
                agingListEntry = null;
                // This removes only from the calling thread's map. Another thread's entry for the
                // same id stays.
                perThreadHashMap.get().remove(id);
            }
        }
    }



    /**
     * Gets StateServer key out of CachedObjectId object.
     * @param id CachedObjectId whose StateServer key is wanted.
     * @return StateServer key.
     */
    public StateServerKey getStateServerKey(CachedObjectId id) {
        return id.getKey();
    }
    /**
     * Creates an instance of {@link StateServerKey} class with specified key.
     *
     * @param id Byte array as cached object ID.
     * @return created StateServerKey instance.
     */
    public StateServerKey getStateServerKey(byte[] id) throws NamedCacheException  {
        return getStateServerKey(new CachedObjectId(_appId, id));
    }
    /**
     * Creates an instance of {@link StateServerKey} class with specified key.
     *
     * @param id String as cached object ID.
     * @return created StateServerKey instance.
     */
    public StateServerKey getStateServerKey(String id) throws NamedCacheException  {
        return getStateServerKey(new CachedObjectId(_appId, id));
    }

    /**
     * <p>
     * Returns whether verbose logging is enabled.
     * </p><p>
     * By default, it is enabled if the root logger is enabled for Debug level.
     * </p>
     * @return Whether verbose logging is enabled or not.
     */
    public static boolean isVerboseLoggingEnabled() {
        return verboseLoggingEnabled;
    }
    /**
     * <p>
     * Sets the state of verbose logging.
     * </p>
     * <p>
     * By default, it is enabled if the root logger is enabled for Debug level.
     * </p>
     * @param verboseLoggingEnabled Enable/disable verbose logging.
     */
    public static void setVerboseLoggingEnabled(boolean verboseLoggingEnabled) {
        NamedCache.verboseLoggingEnabled = verboseLoggingEnabled;
    }

    int getLockTicket(CachedObjectId id) throws NamedCacheException {
        DataAccessor da = getDA(id);
        // A ticket exists only while the accessor getDA returns for this thread holds the lock.
        if (!da.isLocked())
            throw new NamedCacheException("Object doesn't have any lock ticket because it is not locked by current thread");
        return da.getLockTicket();
    }

    int rawPut(CachedObjectId id, Object value, PutRequestParameters request) throws StateServerException, NamedCacheException {
        if (id == null) {
            throw new NullPointerException("CachedObjectId cannot be null");
        }
        if (value == null) {
            throw new NullPointerException("Object cannot be null");
        }

        // Tags and the index structure are handled before the put request is sent.
        if (value instanceof Taggable) {
            ((Taggable) value).getTags().onSave(_appId);
        }
        QueryContext.verifyIndexStructure(value);
        try {
            // Write-through is requested from the server asynchronously only when no adapter is
            // set on this cache. With an adapter, the store call below does it synchronously after
            // the put succeeds.
            boolean requestAsynchronousWriteThrough = _backingStoreAdapter == null && _enableWriteThrough;
            request.enableAsyncWriteThrough(requestAsynchronousWriteThrough);
            NamedCacheDataAccessor da = getDA(id);
            int version = da.doPutRequest(value, request);
            // Thread-map bookkeeping follows the request: an unlocking update drops the accessor,
            // and a lock on create adds it.
            if (request.unlockOnUpdate())
                da.removeFromThreadHashMap();
            if (request.putLockOnCreate())
                da.putToPerThreadHashMap();
            if(_backingStoreAdapter != null && _enableWriteThrough) {
                try {
                    // A failing store is reported to the exception handler and does not undo the
                    // cache put. The version is still returned.
                    _backingStoreAdapter.store(id, value);
                } catch (Exception e){
                    // Backing store call failed, signal an event
                    if (_eventDeliveryExceptionHandler != null) {
                        EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, id, e);
                        _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                    }
                }
            }
            return version;
        }
        catch (PropertyInvocationException e) {
            throw new NamedCacheIndexAttributeException("Object Key:" + id, e);
        }
    }

    /**
     * Puts the object, retrying while the server is not ready until the not-ready timeout expires.
     *
     * @param id     Cached object ID.
     * @param value      Value of the object.
     * @param request    Put request parameters.
     * @return version of the stored object
     * @throws NamedCacheException
     */
    int put(CachedObjectId id, Object value, PutRequestParameters request) throws NamedCacheException {
        int attemptTime = 0;
        while (true) {
            try {
                return rawPut(id, value, request);
            }
            catch (ObjectNotFoundException e) {
                // A missing object also drops any lock entry this thread kept for it before the
                // not-found exception is raised.
                getDA(id).removeFromThreadHashMap();
                throw new NamedCacheObjectNotFoundException("Object Key:" + id, e);
            }
            catch (ObjectExistsException e) {
                throw new NamedCacheObjectAlreadyExistsException("Object Key:" + id, e);
            }
            catch (StateServerException e) {
                // VERSION_MISMATCH is what an UpdateIfSameVersion update gets when the stored
                // version differs from the one sent.
                if (e.getStatusCode() == StatusCodes.VERSION_MISMATCH) {
                    throw new NamedCacheOptimisticLockException("Attempt to update object with different version",e);
                }
                if (e.getStatusCode() == StatusCodes.NOT_READY) {
                    // Only the time spent sleeping counts toward the not-ready timeout, not the
                    // time spent in the put requests themselves, so the real wait is longer than
                    // the timeout.
                    if (attemptTime >= ClientConfiguration.getNotReadyTimeout())
                        throw NamedCacheException.getException("Not-ready timeout expired; unable to put object.", e);
                    try {
                        // This is the same back-off as insert: 5 ms until more than 1000 ms have
                        // been slept, then 10 ms. For a timeout of 2000 that is 201 short sleeps
                        // to 1005 and then 100 long ones to 2005 before it throws.
                        int sleepTime = (attemptTime > 1000) ? 10 : 5;
                        Thread.sleep(sleepTime);
                        attemptTime += sleepTime;
                    }
                    catch (InterruptedException ex) {
                        throw new NamedCacheException("Could not sleep");
                    }
                }
                else {
                    throw NamedCacheException.getException("Unable to put object. ScaleOut StateServer is unavailable. Object Key:" + id, e);
                }
            }
        }
    }
    /**
     * This runs for an expiring object: it reloads the object from the adapter and writes it back.
     * Failures are reported to the handler or dropped, never thrown to the caller.
     */
    final void asyncRefreshAhead(ObjectExpiredEventArgs args) {
        if(_backingStoreAdapter != null) {
            CachedObjectId id = new CachedObjectId<>(args.getKey());
            Object obj = null;
            try {
                obj = _backingStoreAdapter.load(id);
            } catch (Exception e) {
                // Backing store call failed, signal an event
                if (_eventDeliveryExceptionHandler != null) {
                    EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, new CachedObjectId<>(args.getKey()), e);
                    _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                }
            }
            // A null or failed load leaves the cache entry untouched.
            if (obj != null) {
                try {
                    // Tags are prepared here because this update does not go through rawPut.
                    if (obj instanceof Taggable) {
                        ((Taggable) obj).getTags().onSave(_appId);
                    }
                    args.getDataAccessor().update(obj);
                } catch (ObjectNotFoundException e) {
                    try {
                        // If the object vanished meanwhile, it is recreated with the adapter's
                        // policy for the id or, when that is null, with the default policy.
                        CreatePolicy policy = null;
                        try {
                            policy = _backingStoreAdapter.getCreatePolicy(id);
                        } catch (Exception e2) {
                            // Backing store call failed, signal an event
                            if (_eventDeliveryExceptionHandler != null) {
                                EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, new CachedObjectId<>(args.getKey()), e2);
                                _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                            }
                        }
                         if(policy == null) {
                             policy = defaultCreatePolicy;
                         }
                        args.getDataAccessor().create(policy, obj, false);

                    } catch (StateServerException ignored2) {
                    }
                } catch (StateServerException ignored1) {
                } catch (NamedCacheException ignored ) {
                }
            }
        }
    }

    final void asyncWriteBehind(ObjectExpiredEventArgs args) {
        if(_backingStoreAdapter != null) {
            CachedObjectId id = new CachedObjectId<>(args.getKey());
            try {
                // The read takes no lock, so other clients can still lock the object during
                // write-behind.
                args.getDataAccessor().setLockedWhenReading(false);
                Object obj = args.getDataAccessor().readObject(false);
                // A missing object is not stored.
                if (obj != null) {
                    try {
                        _backingStoreAdapter.store(id, obj);
                    } catch (Exception e) {
                        // Backing store call failed, signal an event
                        if (_eventDeliveryExceptionHandler != null) {
                            EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, new CachedObjectId<>(args.getKey()), e);
                            _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                        }
                    }
                }
            } catch (Exception e) {
                _logger.error("Exception while handling async write behind", e);
            }
        }
    }

    final void asyncEraseBehind(ObjectExpiredEventArgs args) {
        if(_backingStoreAdapter != null) {
            try {
                // A failing erase is reported to the handler and not thrown.
                _backingStoreAdapter.erase(new CachedObjectId<>(args.getKey()));

            } catch (Exception e) {
                // Backing store call failed, signal an event
                if (_eventDeliveryExceptionHandler != null) {
                    EventDeliveryExceptionHandlerArgsImpl exceptionArgs = new EventDeliveryExceptionHandlerArgsImpl(this, new CachedObjectId<>(args.getKey()), e);
                    _eventDeliveryExceptionHandler.eventDeliveryException(exceptionArgs);
                }
            }
        }
    }

    /**
     * Handles a pending read-through: waits the read pending retry interval.
     * @return attempt incremented by 1; throws when max read pending attempts is reached
     */
    private int processReadthroughPendingException(int attempt, CachedObjectId id) throws NamedCacheException{
        // The count is incremented before the check, so with the defaults at most 2399 waits of 10
        // ms, about 24 s, happen before the timeout.
        attempt++;
        if (attempt >= _maxReadThroughPendingAttempts) {
            throw new NamedCacheReadThroughTimeoutException(id, "The read-through pending timed out");
        }
        try {
            // An interrupted wait ends the call with an exception instead of retrying.
            Thread.sleep(_readPendingRetryInterval);
        } catch (InterruptedException e) {
            throw new NamedCacheException("Unexpected error while waiting to retry");
        }
        return attempt;
    }
    /**
     * Handles a locked object: waits the lock retry interval.
     * @return attempt incremented by 1; throws when max lock attempts is reached
     */
    private int processObjectLockedException(int attempt, CachedObjectId id) throws NamedCacheException
    {
        // The count is incremented before the check, so with the defaults at most 19999 waits of 5
        // ms, about 100 s, happen before the lock exception.
        attempt++;

        if (attempt >= maxLockAttempts) {
            throw new NamedCacheObjectLockedException("Unable to acquire lock while retrieving object. Object Key: " + id);
        }
        try {
            Thread.sleep(lockRetryInterval);
        } catch (InterruptedException e) {
            throw new NamedCacheException("Unexpected error while waiting to retry");
        }
        return attempt;
    }

    /**
     * Invokes the processor on the objects matching the given index collection.
     * @param filter index collection filter
     * @return InvokeResult
     * @throws NamedCacheException
     */
    public <P extends Serializable, R, O> InvokeResult<R> invoke(Invokable<O,P,R> processor,
                                                   IndexCollection filter, P param, TimeSpan timeout) throws NamedCacheException {
        try {
            // Registration goes by the instance's runtime class, so it shares operation ids with
            // the class-based overloads.
            Class<? extends Invokable<O,P,R>> clazz = (Class<? extends Invokable<O,P,R>>)processor.getClass();
            Long invokeOp;
            if ((invokeOp = _registeredInvokables.get(clazz)) == null) {
                invokeOp = (long) InvokableList.registerInvokable(_appId, clazz.getName());
                _registeredInvokables.put(clazz, invokeOp);
            }
            return MessagingHelper.invoke(_invocationGrid,
                    _appId,
                    invokeOp.longValue(),
                    true,
                    filter,
                    param, timeout.getSeconds());
        }catch (StateServerException e){
            if (e.getStatusCode() == StatusCodes.TIME_OUT)
                throw new NamedCacheInvokeTimeoutException("Invocation timeout", e);
            // the invocation grid may have been unloaded
            if (e.getStatusCode() == StatusCodes.NOT_READY) {
                if(_invocationGrid != null && !_invocationGrid.igObjectExists())
                    throw new NamedCacheException("Invocation grid was unloaded.");
            }
            throw NamedCacheException.getException("Invoke failed on server", e);
        }
    }

    /**
     * Invokes the processor on the objects matching the given index collection, with the timeout in seconds.
     */
    public <P extends Serializable, R, O> InvokeResult<R> invoke(Invokable<O,P,R> processor,
                                                                 IndexCollection filter, P param, int timeout) throws NamedCacheException {
        // The timeout is given in seconds.
        return invoke(processor, filter, param, TimeSpan.fromSeconds(timeout));
    }
    /**
     * Invokes the processor's class on the objects matching the filter, with the timeout in seconds.
     */
    public <P extends Serializable, R, O> InvokeResult<R> invoke(Invokable<O,P,R> processor,
                                                                 NamedCacheFilter filter, P param, int timeout) throws NamedCacheException {
        // Only the processor's class is passed on, not the instance. Any state held in the
        // instance is not sent.
        return invoke((Class) processor.getClass(), filter, param, TimeSpan.fromSeconds(timeout));
    }
    /**
     * Code indicating whether the client is allowed to cache objects.
     *
     * @return true if client is allowed to cache objects
     */
    public boolean allowClientCaching() {
        return allowClientCaching;
    }


    /**
     * Add object to the cache.
     *
     * @param id     Cached object ID.
     * @param object Object to add to the cache.
     */
    public <T> void add(CachedObjectId<T> id, T object) throws NamedCacheException {
        put(id, object);
    }

    public <T> void add(UUID id, T object) throws NamedCacheException {
        put(id, object);
    }
    /**
     * @deprecated
     * Add object to the cache.
     *
     * @param id     Cached object ID given as byte array.
     * @param object Object to add to the cache.
     */
    @Deprecated
    public <T> void add(byte[] id, T object) throws NamedCacheException {
        put(id, object);
    }

    /**
     * @deprecated
     * Add object to the cache.
     *
     * @param id     Cached object ID given as String.
     * @param object Object to add to the cache.
     */
    @Deprecated
    public <T> void add(String id, T object) throws NamedCacheException {
        put(id, object);
    }

    /**
     * Gets the value indicating whether locking is used by <code>get()</code> and <code>put()</code>.
     */
    public boolean isUseLocking() {
        return useLocking;
    }

    /**
     * Add objects to the cache.
     *
     * @param objects Objects to add (Map with cached object IDs as keys).
     */
    public void addAll(Map objects) throws NamedCacheException {
        putAll(objects);
    }

    /**
     * Query using an index collection.
     * @param filter index collection filter
     * @return Set of keys affected
     * @throws NamedCacheException
     */
    public Set<CachedObjectId> query(IndexCollection filter) throws NamedCacheException{
        return query(new NamedCacheFilter(filter));
    }

    private void handleNoActiveRemoteStores() throws NamedCacheException
    {
        try {
            // The registered remote stores are sent again. A repeated no-active-remote-store
            // failure is tolerated and the wait still happens; any other failure is thrown.
            MgtAppInfoManager.updateRemoteStores(_appId, _remoteStores);
        } catch (StateServerException sse) {
            NamedCacheException nce = NamedCacheException.getException(sse.getMessage(), sse);
            if( !(nce instanceof NamedCacheNoActiveRemoteStoreException)){
                throw nce;
            }
        }
        try{
            // The wait comes between re-registration and the caller's retry, so each retry costs
            // _remoteStoreRegistrationRetryIntervalMs.
            Thread.sleep(_remoteStoreRegistrationRetryIntervalMs);
        }catch(InterruptedException e)
        {
            throw new NamedCacheNoActiveRemoteStoreException("Could not wait for the remote store registration retry interval.",  new IllegalStateException());
        }
    }
}
