package com.gallenia.soss.client.da;

import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.GeoServerReadMode;
import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.messaging.messages.AcquireOrUpdateLockReply;
import com.gallenia.soss.client.messaging.messages.AcquireOrUpdateLockRequest;
import com.gallenia.soss.client.messaging.messages.ClearObjectsRequest;
import com.gallenia.soss.client.messaging.messages.DeleteObjectReply;
import com.gallenia.soss.client.messaging.messages.DeleteObjectRequest;
import com.gallenia.soss.client.messaging.messages.ObjectArray;
import com.gallenia.soss.client.messaging.messages.PutObjectReply;
import com.gallenia.soss.client.messaging.messages.PutObjectRequestBuilder;
import com.gallenia.soss.client.messaging.messages.QueryReply;
import com.gallenia.soss.client.messaging.messages.QueryRequest;
import com.gallenia.soss.client.messaging.messages.ReadMetadataReply;
import com.gallenia.soss.client.messaging.messages.ReadMetadataRequest;
import com.gallenia.soss.client.messaging.messages.ReadObjectReply;
import com.gallenia.soss.client.messaging.messages.ReadObjectRequest;
import com.gallenia.soss.client.messaging.messages.SossKeyList;
import com.gallenia.soss.client.messaging.messages.UnlockObjectRequest;
import com.gallenia.soss.client.messaging.messages.UpdateMetadataRequest;
import com.gallenia.soss.client.util.CustomSerializerMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class can be used to create, update, read or delete objects in the ScaleOut State Server object store.
 *
 */
public class DataAccessor implements Serializable, Externalizable {

    private static final long serialVersionUID = 1L;
    /**
     * An infinite timeout value to be used when creating an object.
     */
    public static final int InfiniteTimeout = 0;
    /**
     * This is the total number of read attempts made for a missing object when the remote store is
     * enabled.
     */
    private static final int _maxRemoteStoreRetries = 5;

    /**
     * One cache is shared by every accessor in the JVM, so an entry written through one accessor
     * serves reads of the same key through another.
     */
    private static final ClientCache objectCache = new ClientCache();

    private StateServerKey _key;
    private boolean _allowCaching;
    private int _lockTicket;
    private boolean _lockedWhenReading;

    private CustomSerializer _customSerializer;

    /**
     * Keys are application ids and values are coherency intervals. The map is static, so an
     * interval applies to every accessor on that application.
     */
    private static ConcurrentHashMap<Integer, Integer> coherencyIntervalToAppId = new ConcurrentHashMap<Integer, Integer>();

    /**
     * Default constructor creates a data accessor that does not reference a specific key.
     */
    public DataAccessor(){
        // Externalizable deserialization requires this public no-arg constructor. Without a key,
        // no custom serializer is looked up.
        _key = null;
        init(true);
    }
    /**
     * Creates a new DataAccessor instance with a default application
     * id and the specified UUID key.
     * @param key A UUID key for the object in the default application.
     */
    public DataAccessor(UUID key) throws StateServerException {
        _key = new StateServerKey(key);
        init(true);
    }
    /**
     * Creates a new DataAccessor instance with a default application
     * id and the specified UUID key.
     * @param key A UUID key for the object in the default application.
     * @param lockWhenReading a boolean value that indicates whether the object is to be locked when reading it.
     */
    public DataAccessor(UUID key, boolean lockWhenReading) throws StateServerException {
        _key = new StateServerKey(key);
        init(lockWhenReading);
    }
    /**
     * Creates a new DataAccessor instance for the specified StateServerKey.
     * @param key A StateServerKey object for the desired object.
     */
    public DataAccessor(StateServerKey key){
        this(key, true);
    }

    /**
     * Creates a new DataAccessor instance for the specified StateServerKey.
     * @param key A StateServerKey object for the desired object.
     * @param lockWhenReading a boolean value that indicates whether the object is to be locked when reading it.
     */
    public DataAccessor(StateServerKey key, boolean lockWhenReading){
        _key = key;
        init(lockWhenReading);
    }

    private void init(boolean lockWhenReading)
    {
        _lockedWhenReading = lockWhenReading;
        // A ticket of 0 means no lock is held; isLocked and every request builder rely on this.
        _lockTicket = 0;
        _allowCaching = true;
        if (_key != null){
            // The serializer is resolved once, from the key's application. A later change in
            // CustomSerializerMap does not reach an existing accessor unless setCustomSerializer
            // is called.
            _customSerializer = CustomSerializerMap.getInstance().get(_key.getAppId());
        }
    }

    /**
     * Adds an event listener that listens notifications on object expiration.
     * @param listener A listener that will receive events on object expiration.
     */
    public static void addListener(ObjectExpirationListener listener) throws StateServerException
    {
        EventingManager.getEventingManager().addListener(listener);
    }
    /**
     * Removes an event listener from the EventManager.
     * @param listener A previously registered listener.
     */
    public static void removeListener(ObjectExpirationListener listener) throws StateServerException
    {
        EventingManager.getEventingManager().removeListener(listener);
    }
    /**
     * Sends a registration request to register the current client for events on given appId.
     * After the registration, the client will receive object expiration events for all the  cache on it for given appId.
     * @param appId The application id of the application.
     * @throws StateServerException
     */
    public static void registerForEvents(int appId) throws StateServerException {
        EventingManager.getEventingManager().register(appId);
    }

    /**
     * Sends a registration request to unregister the current client for events on given appId.
     * @param appId The application id of the application.
     * @throws StateServerException
     */
    public static void unregisterForEvents(int appId) throws StateServerException {
        EventingManager.getEventingManager().unregister(appId);
    }

    public static void registerForInvocationGridEvents(int invocationGridId) throws StateServerException {
        EventingManager.getEventingManager().registerInvocationGrid(invocationGridId);
    }

    /* returns object version */
    public int doPutRequest(Object obj, PutObjectRequestBuilder request) throws StateServerException {
        // An ObjectArray is sent unchanged. Anything else is wrapped with this accessor's custom
        // serializer, which is null for an accessor built without a key.
        if (obj instanceof ObjectArray) {
            return doPutObjectArrayRequest((ObjectArray) obj, request);
        }
        return doPutObjectArrayRequest(new ObjectArray(obj, _customSerializer), request);
    }

    /* does a put request with the provided ObjectArray object */
    /* returns object version */
    public int doPutObjectArrayRequest(ObjectArray objArr, PutObjectRequestBuilder request) throws StateServerException {
        PutObjectReply reply;
        try {
            reply = DataAccessor.getConnectionChannel().send(request.buildPutObjectRequest(objArr));
        } catch (ObjectLockedException ole) {
            // The held ticket is dropped before the failure is rethrown, so later operations on
            // this accessor run without it.
            _lockTicket = 0;
            throw ole;
        }

        // Order matters here. An unlock clears the ticket first, and a lock taken on create then
        // replaces it, so a request that does both ends up locked.
        if (request.unlockOnUpdate()) {
            _lockTicket = 0;
        }
        if (request.putLockOnCreate()) {
            _lockTicket = reply.getLockTicket();
        }
        int version = reply.getObjectVersion();
        // Only entries with a deserialized object go into the client cache, and the cached size is
        // the serialized byte count from objArr.count.
        if (allowCaching() && objArr.obj != null) {
            objectCache.add(getKey(), objArr.obj, reply.getObjectVersion(), objArr.count);
        }
        return version;
    }

    /**
     * Creates an object using default create policy and optional time-out.
     * @param timeoutMinutes The timeout in minutes, or InfiniteTimeout for no timeout.
     * @param obj A Java object to cache.
     * @throws StateServerException
     */
    public void create(int timeoutMinutes, Serializable obj) throws StateServerException {
        create(new CreatePolicy(timeoutMinutes), obj, false);
    }
    /**
     * Creates an object with optional lock and optional time-out.
     * @param createInfo The CreatePolicy object according to which the object should be cached.
     * @param obj A Java object to cache.
     * @throws StateServerException
     */
    public void create(CreatePolicy createInfo, Serializable obj) throws StateServerException {
        create(createInfo, obj, false);
    }
    /**
     * Creates an object with optional lock and optional time-out.
     * @param createInfo The CreatePolicy object according to which the object should be cached.
     * @param obj A Java object to cache.
     * @param lock True to lock the object, otherwise false.
     * @throws StateServerException
     */
    public void create(CreatePolicy createInfo, Object obj, boolean lock) throws StateServerException {
        if(createInfo==null) throw new NullPointerException("createInfo must not be null.");
        if(obj==null) throw new NullPointerException("obj must not be null.");

        PutObjectRequestBuilder request = new PutObjectRequestBuilder(getKey());
        setupCreateContext(request, createInfo, lock);
        doPutRequest(obj, request);
    }
    /**
     * Creates an unlocked object with the specified time-out.  Use a zero
     * minute timeout for an infinite timeout.
     * @param timeoutMinutes the time in minutes to create the cache item for.
     * @param bytes the raw bytes of the object to be created.
     * @param offset the offset at which the byte array begins.
     * @param count the number of bytes that are in the byte array.
     */
    public void create(int timeoutMinutes, byte[] bytes, int offset, int count) throws StateServerException {
        create(timeoutMinutes, bytes, offset, count, false);
    }
    /**
     * Creates an object with the specified time-out.  Use a zero
     * minute timeout for an infinite timeout.  If the object is locked,
     * the lock ticket is kept by this accessor.
     * @param timeoutMinutes the time in minutes to create the cache item for.
     * @param bytes the raw bytes of the object to be created.
     * @param offset the offset at which the byte array begins.
     * @param count the number of bytes that are in the byte array.
     * @param lock a boolean that indicates whether the object is to be locked.
     */
    public void create(int timeoutMinutes, byte[] bytes, int offset, int count, boolean lock) throws StateServerException {
        create(new CreatePolicy(timeoutMinutes), bytes, offset, count, lock);
    }
    /**
     * Creates an object using the provided CreatePolicy.  If the object is locked,
     * the lock ticket is kept by this accessor.
     * @param createInfo a CreatePolicy instance defining the pertinent object replication attributes.
     * @param bytes the raw bytes of the object to be created.
     * @param offset the offset at which the byte array begins.
     * @param count the number of bytes that are in the byte array.
     * @param lock a boolean that indicates whether the object is to be locked.
     */
    public void create(CreatePolicy createInfo, byte[] bytes, int offset, int count, boolean lock) throws StateServerException {
        doPutObjectArrayRequest(new ObjectArray(bytes, offset, count), getCreateRequest(createInfo, lock));
    }
    public void create(CreatePolicy createInfo, Serializable obj, byte[] bytes, int offset, int count, boolean lock) throws StateServerException {
        if (obj == null) {
            throw new NullPointerException("obj must not be null.");
        }
        doPutObjectArrayRequest(new ObjectArray(obj, bytes, offset, count), getCreateRequest(createInfo, lock));
    }

    //simple put, creates or updates an object
    //provides metadata update
    //does not return
    public void put(CreatePolicy createInfo, Serializable obj, ObjectMetadata metadata) throws StateServerException {
        if (createInfo == null) {
            throw new NullPointerException("createInfo must not be null.");
        }
        if (obj == null) {
            throw new NullPointerException("obj must not be null.");
        }

        // Neither objectMustExist nor objectMustNotExist is set, and no lock ticket is attached
        // here, even when this accessor holds one.
        PutObjectRequestBuilder request = new PutObjectRequestBuilder(getKey());
        request.withCreatePolicy(createInfo);
        request.withMetadata(metadata);
        doPutRequest(obj, request);
    }

    /**
     * Asynchronously creates an unlocked object with the specified time-out.
     * @param timeoutMinutes the time in minutes needed in order to create an object.
     * @param bytes the raw bytes of the object to be created.
     * @param offset the offset at which the byte array begins.
     * @param count the number of bytes that are in the byte array.
     * @return a future object you can wait on for object create to complete.
     * @throws StateServerException if the input parameters are not valid.
     */
    public StateServerFuture<?> createAsync(int timeoutMinutes, byte[] bytes, int offset, int count) throws StateServerException {
        return createAsync(new CreatePolicy(timeoutMinutes), bytes, offset, count, false);
    }
    /**
     * Asynchronously creates an object with the specified time-out.  If the object is locked,
     * the lock ticket is kept by this accessor.
     * @param timeoutMinutes the time in minutes needed in order to create an object.
     * @param bytes the raw bytes of the object to be created.
     * @param offset the offset at which the byte array begins.
     * @param count the number of bytes that are in the byte array.
     * @param lock a boolean that indicates whether the object is to be locked.
     * @return a future object you can wait on for object create to complete.
     * @throws StateServerException if the input parameters are not valid.
     */
    public StateServerFuture<?> createAsync(int timeoutMinutes, byte[] bytes, int offset, int count, boolean lock) throws StateServerException {
        return createAsync(new CreatePolicy(timeoutMinutes), bytes, offset, count, lock);
    }
    /**
     * Asynchronously creates an object using the provided CreatePolicy.  If the object is locked,
     * the lock ticket is kept by this accessor.
     * @param createInfo a CreatePolicy instance defining the pertinent object replication attributes.
     * @param bytes the raw bytes of the object to be created.
     * @param offset the offset at which the byte array begins.
     * @param count the number of bytes that are in the byte array.
     * @param lock a boolean that indicates whether the object is to be locked.
     * @return a future object you can wait on for object create to complete.
     * @throws StateServerException if the input parameters are not valid.
     */
    public StateServerFuture<?> createAsync(CreatePolicy createInfo, byte[] bytes, int offset, int count, final boolean lock) throws StateServerException {
        // Unlike the overload that takes an object, this one never fills the client cache.
        ListenableFuture<PutObjectReply> createFuture = getConnectionChannel().sendAsync(getCreateRequest(createInfo, lock).buildPutObjectRequest(bytes, offset, count));
        return new ExceptionHandlingTransformingFuture<Object, PutObjectReply>(createFuture) {
            @Override
            protected Object transform(PutObjectReply reply) {
                if (lock) {
                    _lockTicket = reply.getLockTicket();
                }
                return null;
            }
        };
    }

    /**
     * The request carries only the given bytes. obj is used solely to fill the client cache, with
     * count as its size, once the reply arrives.
     */
    public StateServerFuture<?> createAsync(CreatePolicy createInfo, final Serializable obj, byte[] bytes, int offset, final int count, final boolean lock) throws StateServerException {
        if (obj == null) {
            throw new NullPointerException("obj must not be null.");
        }
        ListenableFuture<PutObjectReply> createFuture = getConnectionChannel().sendAsync(getCreateRequest(createInfo, lock).buildPutObjectRequest(bytes, offset, count));
        return new ExceptionHandlingTransformingFuture<Object, PutObjectReply>(createFuture) {
            @Override
            protected Object transform(PutObjectReply reply) {
                if (lock) {
                    _lockTicket = reply.getLockTicket();
                }
                if (allowCaching()) {
                    objectCache.add(getKey(), obj, reply.getObjectVersion(), count);
                }
                return null;
            }
        };
    }

    private PutObjectRequestBuilder getCreateRequest(CreatePolicy createInfo, boolean lock) throws StateServerException {
        if(createInfo==null) throw new NullPointerException("createInfo must not be null.");
        PutObjectRequestBuilder request = new PutObjectRequestBuilder(getKey());
        setupCreateContext(request, createInfo, lock);

        return request;
    }

    /**
     * objectMustNotExist makes every create fail rather than overwrite an existing object. A lock
     * taken on create is kept as this accessor's ticket.
     */
    private void setupCreateContext(PutObjectRequestBuilder request, CreatePolicy createInfo, boolean lock) {
        request.withCreatePolicy(createInfo)
                .objectMustNotExist(true)
                .putLockOnCreate(lock);
    }

    /**
     * Reads an object.
     * @return The object.
     * @throws StateServerException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Object readObject() throws StateServerException, IOException, ClassNotFoundException {
        return readObject(true);
    }
    /**
     * Attempts to read an object.
     * @param objectMustExist False to return a null rather than throw if the object does not exist.
     * @return The object, or null if not found.
     * @throws StateServerException
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public Object readObject(boolean objectMustExist) throws StateServerException, IOException, ClassNotFoundException {
        return readObject(objectMustExist, false, false, false);
    }

    /**
     * Remote store reading is off here, so a not-found result is never retried.
     * backingStorePresent is passed as the synchronousReadThrough flag and only matters when
     * readThroughEnabled is true.
     */
    public Object readObject(boolean objectMustExist, boolean readThroughEnabled, boolean backingStorePresent, boolean readThroughPoll) throws StateServerException, IOException, ClassNotFoundException {

        ObjectWithVersion ov = readObjectWithVersion(objectMustExist, readThroughEnabled, false, null, backingStorePresent, readThroughPoll);
        if (ov == null) {
            return null;
        }
        return ov.object;
    }

    /**
     * Attempts to read a locked object
     * @param nonoptimisedReads if not null - will get incremented every time a read does not avoid deserialization
     * @param knownVersion whether knownVersion is actually known or not
     * @param version version of an object already available by client, will only result in avoiding deserialization
     * @return The object.
     */
    public Object readPotentiallyLockedObject(AtomicInteger nonoptimisedReads, boolean knownVersion, int version) throws StateServerException, IOException, ClassNotFoundException {

        // On this fast path, a cache entry at the caller's version is returned without contacting
        // the server, so changes made on the server after that version are not seen.
        if (knownVersion) {
            CacheEntry ce = objectCache.get(getKey());
            if (ce != null && ce.getObjectVersion() == version) {
                return ce.getCachedObject();
            }
        }

        // ObjectMayBeLocked lets the read go through while the object is locked, and an
        // ObjectAlreadyLocked status is then handled exactly like a successful read.
        EnumSet<ReadOptions> readOptions = EnumSet.of(ReadOptions.ObjectMayBeLocked);
        if (_allowCaching) {
            readOptions.add(ReadOptions.ReturnCachedObjectIfValid);
        }
        ReadResult readResult = read(readOptions);
        if (readResult.getStatus().equals(StateServerResult.Success)||
                readResult.getStatus().equals(StateServerResult.ObjectAlreadyLocked)) {
            if (readResult.isCachedObjectValid()) {
                //the server confirmed that the cached version is current
                return readResult.getCachedObject();
            } else {
                byte[] bytes = readResult.getBytes();
                Object deserializedObject = ObjectArray.deserialize(bytes, _customSerializer);
                if (allowCaching()) {
                    objectCache.add(getKey(), deserializedObject, readResult.getObjectVersion(), bytes.length);
                }
                // This counts only reads that had to deserialize bytes, not fast-path hits or
                // cache hits confirmed by the server.
                if (nonoptimisedReads != null) {
                    nonoptimisedReads.incrementAndGet();
                }
                return deserializedObject;
            }
        } else if(readResult.getStatus().equals(StateServerResult.ObjectNotFound)) {
            throw new ObjectNotFoundException(StatusCodes.OP_FAILED, "Cannot read object");
        } else {
            throw new AssertionError("Internal error: unexpected status return from read operation: " + readResult.getStatus());
        }
    }

    public ObjectWithVersion readObjectWithVersion(boolean readImmediate, boolean objectMustExist, boolean readThroughEnabled, boolean remoteStoreEnabled, GeoServerReadMode mode, boolean synchronousReadThrough, boolean readThroughPoll) throws StateServerException, IOException, ClassNotFoundException {
        EnumSet<ReadOptions> readOptions = EnumSet.noneOf(ReadOptions.class);
        if (_allowCaching) {
            readOptions.add(ReadOptions.ReturnCachedObjectIfValid);
        }
        if (!objectMustExist) {
            readOptions.add(ReadOptions.ObjectMayNotExist);
        }
        if (readThroughEnabled) {
            if (synchronousReadThrough) {
                readOptions.add(ReadOptions.SyncReadThrough);
            } else {
                readOptions.add(ReadOptions.AsyncReadThrough);
            }
        }
        if (readThroughPoll){
            readOptions.add(ReadOptions.ReadThroughPoll);
        }
        if (remoteStoreEnabled) {
            readOptions.add(ReadOptions.ReadRemoteObject);
        }
        if (GeoServerReadMode.Remote.equals(mode)) {
            readOptions.add(ReadOptions.ReadRemoteSyncOnly);
        } /* other modes add no option */

        // read() answers at once from the client cache and refreshes in the background, but only
        // for non-locking requests that have a cache entry. An entry is looked up only when
        // ReturnCachedObjectIfValid is set, so with caching off this flag has no effect.
        if (readImmediate) {
            readOptions.add(ReadOptions.ReturnClientCacheWithAsyncRefresh);
        }

        // With the remote store enabled, a not-found result is retried for up to five attempts in
        // all. A 10 ms sleep follows every not-found result from the second one on, so a missing
        // object costs four sleeps, about 40 ms, and the last sleep comes right before null is
        // returned. Without the remote store the loop body runs once.
        int retries = 0;
        do {
            ReadResult readResult = read(readOptions);
            if (readResult.getStatus() == StateServerResult.Success) {
                ObjectWithVersion ov = new ObjectWithVersion();
                ov.version = readResult.getObjectVersion();
                ov.stale = readResult.isStale();

                // The server confirmed a version match, so nothing is deserialized and the cache
                // entry is not rewritten.
                if (readResult.isCachedObjectValid()) {
                    //the server confirmed that the cached version is current
                    ov.object = readResult.getCachedObject();
                    return ov;
                } else {
                    byte[] bytes = readResult.getBytes();
                    Object deserializedObject = ObjectArray.deserialize(bytes, _customSerializer);
                    if (allowCaching()) {
                        objectCache.add(getKey(), deserializedObject, readResult.getObjectVersion(), bytes.length);
                    }
                    ov.object = deserializedObject;
                    return ov;
                }
            }
            if (readResult.getStatus() != StateServerResult.ObjectNotFound) {
                throw new AssertionError("Internal error: unexpected status return from read operation: " + readResult.getStatus());
            } else {
                retries++;
                if (retries > 1) {
                    try {
                        Thread.sleep(10); //short backoff before retrying
                    } catch (Exception e) {
                    } /*SWALLOWED*/
                }
            }
            //object not found: retry while the remote store is enabled
        } while (remoteStoreEnabled & retries < _maxRemoteStoreRetries);
        return null;
    }

    public ObjectWithVersion readObjectWithVersion(boolean objectMustExist, boolean readThroughEnabled, boolean remoteStoreEnabled, GeoServerReadMode mode, boolean synchronousReadThrough, boolean readThroughPoll) throws StateServerException, IOException, ClassNotFoundException {
        EnumSet<ReadOptions> readOptions = EnumSet.noneOf(ReadOptions.class);
        if (_allowCaching) {
            readOptions.add(ReadOptions.ReturnCachedObjectIfValid);
        }
        if (!objectMustExist) {
            readOptions.add(ReadOptions.ObjectMayNotExist);
        }
        if (readThroughEnabled) {
            if (synchronousReadThrough) {
                readOptions.add(ReadOptions.SyncReadThrough);
            } else {
                readOptions.add(ReadOptions.AsyncReadThrough);
            }
        }
        if (readThroughPoll){
            readOptions.add(ReadOptions.ReadThroughPoll);
        }
        if (remoteStoreEnabled) {
            readOptions.add(ReadOptions.ReadRemoteObject);
        }
        if (GeoServerReadMode.Remote.equals(mode)) {
            readOptions.add(ReadOptions.ReadRemoteSyncOnly);
        } /* other modes add no option */

        // The retry schedule matches the overload above: with the remote store enabled there are
        // up to five attempts and four 10 ms sleeps before null is returned. Otherwise a single
        // not-found result returns null at once.
        int retries = 0;
        do {
            ReadResult readResult = read(readOptions);
            if (readResult.getStatus() == StateServerResult.Success) {
                ObjectWithVersion ov = new ObjectWithVersion();
                ov.version = readResult.getObjectVersion();
                ov.stale = readResult.isStale();

                if (readResult.isCachedObjectValid()) {
                    //the server confirmed that the cached version is current
                    ov.object = readResult.getCachedObject();
                    return ov;
                } else {
                    byte[] bytes = readResult.getBytes();
                    Object deserializedObject = ObjectArray.deserialize(bytes, _customSerializer);
                    if (allowCaching()) {
                        objectCache.add(getKey(), deserializedObject, readResult.getObjectVersion(), bytes.length);
                    }
                    ov.object = deserializedObject;
                    return ov;
                }
            }
            if (readResult.getStatus() != StateServerResult.ObjectNotFound) {
                throw new AssertionError("Internal error: unexpected status return from read operation: " + readResult.getStatus());
            } else {
                retries++;
                if (retries > 1) {
                    try {
                        Thread.sleep(10); //short backoff before retrying
                    } catch (Exception e) {
                    } /*SWALLOWED*/
                }
            }
            //object not found: retry while the remote store is enabled
        } while (remoteStoreEnabled & retries < _maxRemoteStoreRetries);
        return null;
    }

    /**
     * Reads the object data and returns the raw bytes.
     * @return The raw bytes of the object.
     * @throws StateServerException
     */
    public byte[] read() throws StateServerException {
        return read(true);
    }
    /**
     * Reads the object data and returns the raw bytes.
     * @param objectMustExist Set to false to return null if the object is not found, to true to fail if not found.
     * @return The raw bytes of the object, or null if the object was not found and objectMustExist was false.
     * @throws StateServerException
     */
    public byte[] read(boolean objectMustExist) throws StateServerException {
        ReadResult result = objectMustExist ? read(ReadOptions.getEmptySet()) : read(ReadOptions.getObjectMayNotExistSet());
        if (result.getStatus() == StateServerResult.Success) {
            return result.getBytes();
        }
        // Only a not-found result is turned into null, and only when objectMustExist is false.
        if (!objectMustExist && result.getStatus() == StateServerResult.ObjectNotFound) {
            return null;
        }
        throw new AssertionError("Unexpected result status: " + result.getStatus());
    }
    /**
     * Reads the raw object data into the specified byte array and returns a reply object.
     * @param buffer
     *        The buffer into which to place the object data.
     * @param objectMustExist
     *        Set true to throw if not found, false to not throw if not found.
     * @param expandBuffer
     *        Set true to reallocate the buffer larger if needed.
     * @return A ReadObjectReply instance.
     * @throws StateServerException
     */
    public ReadObjectReply readIntoBuffer(byte[] buffer, boolean objectMustExist, boolean expandBuffer) throws StateServerException {
        Set<ReadOptions> options = objectMustExist?ReadOptions.getEmptySet():ReadOptions.getObjectMayNotExistSet();
        ReadObjectRequest request = getReadRequest(options);
        request.setReadBuffer(buffer, expandBuffer);
        // The reply is returned as is: nothing is cached, and no lock ticket from it is stored on
        // this accessor.
        ReadObjectReply reply = getConnectionChannel().send(request);
        return reply;
    }
    /**
     * Reads object data using the specified options.
     * @param options A set of options for the read operation.
     * @return A ReadResult instance containing the results of the read operation.
     * @throws StateServerException If an error in the underlying protocol occurs.
     */
    public ReadResult read(Set<ReadOptions> options) throws StateServerException {
        // A null options set is treated as an empty one.
        if (options == null) {
            options = ReadOptions.getEmptySet();
        }

        ReadObjectRequest request = getReadRequest(options);
        // When a cache entry exists, its version goes into the request, so the server can report a
        // version match instead of sending the bytes again.
        CacheEntry ce = getCacheEntryForReadRequest(options, request);

        boolean isLockingRequest = request.isLockingRequest();
        // A cache entry exists here only if ReturnCachedObjectIfValid was in the options. The
        // result carries the cached version and size and is never marked stale, even if the server
        // copy has since changed.
        if (!isLockingRequest && options.contains(ReadOptions.ReturnClientCacheWithAsyncRefresh) && ce != null) {
            BackgroundScheduler.read(objectCache, ce, _customSerializer, request);
            return new ReadResult(StateServerResult.Success, ce.getCachedObject(), ce.getObjectVersion(), ce.getObjectSize());
        }

        // A coherency interval registered for the key's application lets a cache entry that is
        // still valid answer without a server round trip. Locking requests always go to the
        // server, because only its reply carries a lock ticket.
        Integer coherencyInterval = coherencyIntervalToAppId.get(_key.getAppId());
        if (!isLockingRequest && ce != null && coherencyInterval != null && ce.checkValid(coherencyInterval)) {
            return new ReadResult(StateServerResult.Success, ce.getCachedObject(), ce.getObjectVersion(), ce.getObjectSize());
        }

        ReadObjectReply reply = getConnectionChannel().send(request);
        return getReadResult(reply, ce, isLockingRequest);
    }

    public StateServerFuture<ReadResult> readAsync(Set<ReadOptions> options) throws StateServerException {
        if (options == null) {
            options = ReadOptions.getEmptySet();
        }

        ReadObjectRequest request = getReadRequest(options);
        CacheEntry ce = getCacheEntryForReadRequest(options, request);

        boolean isLockingRequest = request.isLockingRequest();

        Integer coherencyInterval = coherencyIntervalToAppId.get(_key.getAppId());
        if (!isLockingRequest && ce != null && coherencyInterval != null && ce.checkValid(coherencyInterval)) {
            new ReadResult(StateServerResult.Success, ce.getCachedObject(), ce.getObjectVersion(), ce.getObjectSize());
        }

        ListenableFuture<ReadObjectReply> future = getConnectionChannel().sendAsync(request);
        return new ExceptionHandlingTransformingFuture<ReadResult, ReadObjectReply>(future) {
            @Override
            protected ReadResult transform(ReadObjectReply reply) {
                return getReadResult(reply, ce, isLockingRequest);
            }
        };
    }

    /**
     * There are three cases. A held ticket is sent with the read. If no lock is wanted, a plain
     * request is built. If a lock is wanted but none is held, ticket 0 is sent, and getReadResult
     * stores the ticket from the reply when the request reports itself as locking.
     */
    private ReadObjectRequest getReadRequest(Set<ReadOptions> options) {
        if (isLocked()) {
            return new ReadObjectRequest(getKey(), options, getLockTicket());
        }
        if (!options.contains(ReadOptions.LockObject) && !isLockedWhenReading()) {
            return new ReadObjectRequest(getKey(), options);
        }
        return new ReadObjectRequest(getKey(), options, 0);
    }

    private CacheEntry getCacheEntryForReadRequest(Set<ReadOptions> options, ReadObjectRequest request) {
        CacheEntry ce = null;
        if (options.contains(ReadOptions.ReturnCachedObjectIfValid)) {
            ce = objectCache.get(getKey());
            if (ce != null) {
                request.validateObjectVersion(ce.getObjectVersion());
            }
        }
        return ce;
    }

    /**
     * A lock ticket is stored only when a locking read succeeds; a failed read leaves any held
     * ticket unchanged. On a version match the cached object and its size are reused, paired with
     * the version from the server.
     */
    private ReadResult getReadResult(ReadObjectReply reply, CacheEntry ce, boolean isLockingRequest) {
        ReadResult result;
        if (reply.getOperationStatus() == StateServerResult.Success) {
            if(isLockingRequest){
                _lockTicket = reply.getLockTicket();
            }
            if (reply.isObjectVersionMatch()) {
                result = new ReadResult(StateServerResult.Success, ce.getCachedObject(), reply.getObjectVersion(), ce.getObjectSize());
            }
            else{
                result = new ReadResult(StateServerResult.Success,  reply.getBytes(), reply.getObjectVersion());
            }
            if(reply.isStale()){
                result.setStale(true);
            }
        }
        else{
            result = new ReadResult(reply.getOperationStatus());
        }
        return result;
    }

    /**
     * Updates an object.
     * @param obj A Java object to cache against the key.
     * @throws StateServerException
     */
    public void update(Object obj) throws StateServerException {
        update(obj, true); //unlocks by default
    }
     /**
     * Updates an object.
     * @param obj A Java object to cache against the key.
     * @param unlockAfterUpdate Whether to unlock the item after updating it.
     * @throws StateServerException
     */
    public void update(Object obj, boolean unlockAfterUpdate) throws StateServerException {
        if (obj == null) {
            throw new NullPointerException("obj must not be null.");
        }
        PutObjectRequestBuilder requestContext = new PutObjectRequestBuilder(getKey());
        setupUpdateRequest(requestContext, unlockAfterUpdate);
        doPutRequest(obj, requestContext);
    }
    /**
     * Updates the object data.
     * @param bytes A byte array containing the object data.
     * @param offset The offset into the byte array where the object begins.
     * @param count The number of bytes in the byte array that make up the object.
     * @throws StateServerException
     */
    public void update(byte[] bytes, int offset, int count) throws StateServerException {
        update(bytes, offset, count, true);
    }
    /**
     * Updates the object data.
     * @param bytes A byte array containing the object data.
     * @param offset The offset into the byte array where the object begins.
     * @param count The number of bytes in the byte array that make up the object.
     * @param unlockAfterUpdate Whether to unlock the item after updating it.
     * @throws StateServerException
     */
    public void update(byte[] bytes, int offset, int count, boolean unlockAfterUpdate) throws StateServerException {
        doPutObjectArrayRequest(new ObjectArray(bytes, offset, count), getUpdateRequest(unlockAfterUpdate));
    }

    public void update(Serializable cachedObject, byte[] bytes, int offset, int count, boolean unlockAfterUpdate) throws StateServerException {
        if (cachedObject == null) {
            throw new NullPointerException("obj must not be null.");
        }
        doPutObjectArrayRequest(new ObjectArray(cachedObject, bytes, offset, count),getUpdateRequest(unlockAfterUpdate));
    }
    /**
     * Asynchronously updates the object data.
     * @param bytes A byte array containing the object data.
     * @param offset The offset into the byte array where the object begins.
     * @param count The number of bytes in the byte array that make up the object.
     * @return A future object you can query for completed the update.
     * @throws StateServerException
     */
    public StateServerFuture<?> updateAsync(byte[] bytes, int offset, int count, final boolean unlockAfterUpdate) throws StateServerException {
        // Unlike the overload that takes an object, this one never fills the client cache.
        ListenableFuture<PutObjectReply> updateFuture = getConnectionChannel().sendAsync(getUpdateRequest(unlockAfterUpdate).buildPutObjectRequest(bytes, offset, count));
        return new ExceptionHandlingTransformingFuture<Object, PutObjectReply>(updateFuture) {
            @Override
            protected Object transform(PutObjectReply reply) {
                if (unlockAfterUpdate) {
                    _lockTicket = 0;
                }
                return null;
            }
            // As in doPutObjectArrayRequest, a lock rejection drops the held ticket before the
            // failure is passed on.
            @Override
            protected Object handleException(StateServerException sse) throws StateServerException {
                if (sse instanceof ObjectLockedException) {
                    _lockTicket = 0;
                }
                return super.handleException(sse);
            }
        };
    }

    public StateServerFuture<?> updateAsync(final Object cachedObject, byte[] bytes, int offset, final int count, final boolean unlockAfterUpdate) throws StateServerException {
        if (cachedObject == null) {
            throw new NullPointerException("obj must not be null.");
        }

        ListenableFuture<PutObjectReply> updateFuture = getConnectionChannel().sendAsync(getUpdateRequest(unlockAfterUpdate).buildPutObjectRequest(bytes, offset, count));
        return new ExceptionHandlingTransformingFuture<Object, PutObjectReply>(updateFuture) {
            @Override
            protected Object transform(PutObjectReply reply) {
                if (unlockAfterUpdate) {
                    _lockTicket = 0;
                }
                if (allowCaching()) {
                    objectCache.add(getKey(), cachedObject, reply.getObjectVersion(), count);
                }
                return null;
            }
            @Override
            protected Object handleException(StateServerException sse) throws StateServerException {
                // As in doPutObjectArrayRequest, a lock rejection drops the held ticket before the
                // failure is passed on.
                if (sse instanceof ObjectLockedException) {
                    _lockTicket = 0;
                }
                return super.handleException(sse);
            }
        };
    }

    private PutObjectRequestBuilder getUpdateRequest(boolean unlockAfterUpdate) throws StateServerException {
        PutObjectRequestBuilder request = new PutObjectRequestBuilder(getKey());
        setupUpdateRequest(request, unlockAfterUpdate);
        return request;
    }

    /**
     * The unlock flag and the ticket are attached only while a ticket is held, so
     * unlockAfterUpdate has no effect on an accessor without a lock.
     */
    public void setupUpdateRequest(PutObjectRequestBuilder request, boolean unlockAfterUpdate){
        request.objectMustExist(true);
        if (isLocked()) {
            request.updateLockedObject(true)
                   .unlockOnUpdate(unlockAfterUpdate)
                   .withLockTicket(getLockTicket());
        }
    }

    /**
     * Deletes the specified object.
     * @throws StateServerException If the delete operation fails.
     */
    public void delete()  throws StateServerException {
        delete(false);
    }

    /**
     * Deletes the specified object.
     * @param enableAsyncWriteThrough Whether to asynchronously delete the object in remote store.
     * @throws StateServerException If the delete operation fails.
     */
    public void delete(boolean enableAsyncWriteThrough)  throws StateServerException {
        // The ticket and the cache entry are cleared only after the send returns; if it throws,
        // both stay as they were.
        getConnectionChannel().send(getDeleteRequest(enableAsyncWriteThrough));
        _lockTicket = 0;
        objectCache.remove(getKey());
    }

    /**
     * An asynchronous delete operation.
     * @return A future object that can be queried for completion, or to check if an exception occurred and was thrown.
     * @throws StateServerException If the delete request cannot be sent.
     */
    public StateServerFuture<?> deleteAsync() throws StateServerException {
        ListenableFuture<DeleteObjectReply> deleteFuture = getConnectionChannel().sendAsync(getDeleteRequest(false));
        return new ExceptionHandlingTransformingFuture<Object, DeleteObjectReply>(deleteFuture) {
            // This runs only on successful completion, so a failed delete leaves the ticket and
            // the cache entry in place.
            @Override
            protected Object transform(DeleteObjectReply reply) {
                _lockTicket = 0;
                objectCache.remove(getKey());
                return null;
            }
        };
    }

    private DeleteObjectRequest getDeleteRequest(boolean enableAsyncWriteThrough){
        if (isLocked()) {
            return new DeleteObjectRequest(getKey(), getLockTicket(), enableAsyncWriteThrough);
        }
        return new DeleteObjectRequest(getKey(), enableAsyncWriteThrough);
    }

    /**
     * Reads the metadata for the specified object.
     * @param options The options for the read operation.
     * @return The results of the reading of object metadata.
     * @throws StateServerException If the read operation fails.
     */
    public ReadMetadataResult readMetadata(Set<ReadOptions> options)  throws StateServerException {
        if (options == null) {
            throw new NullPointerException("options must not be null.");
        }
        // A lock is requested when the options ask for one, when this accessor locks on read, or
        // when it already holds a ticket. The current ticket, 0 if none, is sent along.
        boolean lock = options.contains(ReadOptions.LockObject) || isLockedWhenReading() || isLocked();
        boolean remoteStore = options.contains(ReadOptions.ReadRemoteObject);
        int retries = 0;
        do {
            // The request is rebuilt on every attempt. The retry schedule matches
            // readObjectWithVersion: with the remote store enabled there are up to five attempts
            // and four 10 ms sleeps.
            ReadMetadataRequest request = new ReadMetadataRequest(getKey(), options, lock, getLockTicket());
            ReadMetadataReply reply = getConnectionChannel().send(request);
            StateServerResult status = reply.getOperationStatus();
            if (status == StateServerResult.Success) {
                if (lock) {
                    _lockTicket = reply.getLockTicket();
                }
                return new ReadMetadataResult(status, reply.getMetadata(), reply.isStale());
            }
            // Statuses other than Success and ObjectNotFound come back in the result instead of
            // being thrown.
            if (status != StateServerResult.ObjectNotFound) {
                return new ReadMetadataResult(status);
            }
            //object not found: retry while the remote store is enabled
            retries++;
            if (retries > 1) {
                try {
                    Thread.sleep(10); //short backoff before retrying
                } catch (Exception e) {
                } /*SWALLOWED*/
            }
        } while (remoteStore & retries < _maxRemoteStoreRetries);
        return new ReadMetadataResult(StateServerResult.ObjectNotFound);
    }
    /**
     * Updates the metadata of the object.
     * @param metadata An ObjectMetadata instance.
     * @param unlock    true to unlock the object, otherwise false.
     * @throws StateServerException
     * @throws ObjectNotFoundException
     * @throws ObjectLockedException
     */
    public void updateMetadata(ObjectMetadata metadata, boolean unlock) throws StateServerException {
        if (metadata == null) {
            throw new NullPointerException("metadata must not be null.");
        }
        // The ticket sent is 0 when no lock is held. The local ticket is cleared only after the
        // send returns without error.
        UpdateMetadataRequest request = new UpdateMetadataRequest(getKey(), metadata, getLockTicket(), unlock);
        getConnectionChannel().send(request);
        if (unlock) {
            _lockTicket = 0;
        }
    }
    /**
     * Queries all objects for a client-specified criteria.
     * @param indexCollection A collection of indexes used to determine which keys to include in the result.
     * @return A collection of keys for objects that match the criteria.
     * @throws StateServerException
     */
    public static QueryResult queryAllObjects(IndexCollection indexCollection) throws StateServerException {
        // -1 selects all applications, the same value clearAllObjects uses.
        return query(-1, indexCollection);
    }

    /**
     * Queries the default application for a  client-specified criteria.
     * @param indexCollection A collection of indexes used to determine which keys to include in the result.
     * @return A collection of keys for objects that match the criteria.
     * @throws StateServerException
     */
    public static QueryResult query(IndexCollection indexCollection) throws StateServerException {
        return query(StateServerKey.getDefaultAppId(), indexCollection);
    }
    /**
     * Queries the specified application for a  client-specified criteria.
     * @param appName
     *        The name of the application to query.
     * @param indexCollection
     *        A collection of indexes used to determine which keys to include in the result.
     * @return A collection of keys for objects that match the criteria.
     * @throws StateServerException
     */
    public static QueryResult query(String appName, IndexCollection indexCollection) throws StateServerException {
        return query(StateServerKey.appNameToId(appName, false), indexCollection);
    }
    /**
     * Queries the specified application for a  client-specified criteria.
     * @param appId The id of the application to query.
     * @param indexCollection A collection of indexes used to determine which keys to include in the result.
     * @return A collection of keys for objects that match the criteria.
     * @throws StateServerException
     */
    public static QueryResult query(int appId, IndexCollection indexCollection) throws StateServerException {
        // All criteria must match by default.
        return query(appId, true, indexCollection);
    }

    /**
     * Queries the specified application with Metadata matching criteria
     * @param appId The id of the application to query.
     * @param query The query holding the match options and index collection.
     * @return A collection of keys for objects that match the criteria.
     * @throws StateServerException
     */
    public static QueryResult query(int appId, Query query) throws StateServerException {
        return query(appId, query.getMatchOptions(), query.getIndexCollection());
    }

    /**
     * Queries the specified application for a  client-specified criteria.
     * @param appId The id of the application to query.
     * @param matchAll A boolean that specifies whether all of the specified criteria need to match for an object to be included in the result.
     * @param indexCollection A collection of indexes used to determine which keys to include in the result.
     * @return A collection of keys for objects that match the criteria.
     * @throws StateServerException
     */
    public static QueryResult query(int appId, boolean matchAll, IndexCollection indexCollection) throws StateServerException {
        // A null index collection is replaced by an empty one.
        if (indexCollection == null) {
            indexCollection = new IndexCollection();
        }
        QueryRequest request = new QueryRequest(appId, matchAll, indexCollection, false);
        QueryReply reply = getConnectionChannel().send(request);
        return new QueryResult(reply.getKeys());
    }

    public static QueryResult queryLocalObjects(int appId) throws StateServerException {
        //the object under this special key holds the list of local object keys
        StateServerKey readKey = new StateServerKey(0xB0000000 + appId,
                                                    new byte[]{0, 0, 0},
                                                    "");
        DataAccessor da = new DataAccessor(readKey);
        // The constructor above locks on read by default. Turning that off sends the read as a
        // plain request with no lock.
        da.setLockedWhenReading(false);
        // read() requires the object to exist; any status other than Success that comes back
        // raises an AssertionError.
        byte[] keyBytes = da.read();
        SossKeyList list = SossKeyList.deserialize(keyBytes);
        // The array is sized from getKeyCount(), so iteration must yield no more keys than that;
        // fewer would leave null slots.
        StateServerKey[] keys = new StateServerKey[list.getKeyCount()];
        int keyIndex = 0;
        for (StateServerKey key:list) {
            keys[keyIndex++] = key;
        }
        return new QueryResult(keys);
    }

    /**
     * Acquires or updates a lock on the specified object.
     * @param throwOnError
     *        Set to true to throw if an error occurs (including lock denial), to false to not throw and return a result status.
     * @return A StateServerResult instance indicating the status code for the operation.
     *
     * @throws StateServerException
     *        Thrown if an error occurs and throwOnError is set to true.
     */
    public StateServerResult acquireOrUpdateLock(boolean throwOnError) throws StateServerException {
        return acquireOrUpdateLock(throwOnError, false);
    }
    /**
     * Acquires or updates a lock on the specified object.
     * @param throwOnError
     *        Set to true to throw if an error occurs (including lock denial), to false to not throw and return a result status.
     * @param remoteStore Whether the lock request should use the remote store.
     * @return A StateServerResult instance indicating the status code for the operation.
     *
     * @throws StateServerException
     *        Thrown if an error occurs and throwOnError is set to true.
     */
    public StateServerResult acquireOrUpdateLock(boolean throwOnError, boolean remoteStore) throws StateServerException {
        // A held ticket is sent to update the lock, and 0 to acquire a new one. The ticket is
        // replaced only on Success, so when throwOnError is false a denial keeps the previous
        // ticket.
        AcquireOrUpdateLockRequest request = new AcquireOrUpdateLockRequest(getKey(), isLocked() ? getLockTicket() : 0, throwOnError, remoteStore);
        AcquireOrUpdateLockReply reply = getConnectionChannel().send(request);
        if (reply.getOperationStatus() == StateServerResult.Success) {
            _lockTicket = reply.getLockTicket();
        }
        return reply.getOperationStatus();
    }
    /**
     * Releases a lock on the object.
     * @throws StateServerException
     */
    public void releaseLock() throws StateServerException {
        // Without a ticket nothing is sent.
        if (!isLocked()) {
            return;
        }
        getConnectionChannel().send(new UnlockObjectRequest(getKey(), getLockTicket()));
        // This is reached only if the unlock request was sent without an exception; otherwise the
        // ticket is kept.
        _lockTicket = 0;
    }
    /**
     * Indicates whether the DataAccessor has a lock for the current object.
     * @return true if a lock ticket is held.
     */
    public boolean isLocked() {
        return (_lockTicket != 0);
    }
    /**
     * Gets the key for the object that is referenced.
     * @return The key of the object.
     */
    public StateServerKey getKey() {
        return _key;
    }
    /**
     * Gets the current lock ticket.  Returns zero if the object is not locked.
     * @return The lock ticket.
     */
    public int getLockTicket() {
        return _lockTicket;
    }
    /**
     * Gets the caching behavior for the current data accessor instance.
     * @return true if object caching is enabled.
     */
    public boolean allowCaching() {
        return _allowCaching;
    }

    /**
     * Sets the caching behavior for the current data accessor instance.
     * @param allowCaching true to enable object caching for this instance
     */
    public void setAllowCaching(boolean allowCaching) {
        _allowCaching = allowCaching;
    }

    /**
     * Gets the maximum amount of kilobytes the local client cache can use before forcing eviction.
     */
    public static int getMaxCacheKB()
    {
        // Integer division rounds down, so a limit of 1,500 bytes reads back as 1 KB.
        return (int)(objectCache.getMaxCacheSize() / 1024);
    }
    /**
     * Sets the maximum amount of kilobytes that the local client cache will use before forcing eviction.
     */
    public static void setMaxCacheKB( int maxCacheKB )
    {
        // Zero is accepted; only negative sizes are rejected.
        if (maxCacheKB < 0)
        {
            throw new IllegalArgumentException("maxCacheKB must not be less than zero.");
        }

        // Widening to long before multiplying avoids int overflow: 3,000,000 KB is 3,072,000,000
        // bytes, above Integer.MAX_VALUE.
        objectCache.setMaxCacheSize((long)maxCacheKB * 1024);
    }
    /**
     * Boolean indicating whether the DataAccessor should take a lock when reading. DataAccessors created with locks
     * will hold onto this lock and all subsequent operations will be performed using the same lock. When the DataAccessor
     * is disposed, the lock will be released.
     * @return true if the object is locked when reading.
     */
    public boolean isLockedWhenReading() {
        return _lockedWhenReading;
    }
    /**
     * Boolean indicating whether the DataAccessor should take a lock when reading. DataAccessors created with locks
     * will hold onto this lock and all subsequent operations will be performed using the same lock. When the DataAccessor
     * is disposed, the lock will be released.
     * @param lockWhenReading true to lock the object when reading it.
     */
    public void setLockedWhenReading(boolean lockWhenReading) {
        _lockedWhenReading = lockWhenReading;
    }

    /**
     * Releases any lock that is held by this instance.
     */
    public void dispose(){
        if (isLocked()) {
            try {
                releaseLock();
            } catch (StateServerException e) {
            } /*SWALLOWED*/
            // The ticket is cleared even when the release failed, so later calls on this accessor
            // run unlocked.
            _lockTicket = 0;
        }
    }


    /**
         * Clears the contents of the specified application.
         * @param appName The name of the application to clear.
         */
    public static void clearObjects(String appName) throws StateServerException {
        clearObjects(StateServerKey.appNameToId(appName, false));
    }

    public static void setCoherencyInterval(int appId, int coherencyInterval) {
        // This replaces any interval set earlier for the same application.
        coherencyIntervalToAppId.put(appId, coherencyInterval);
    }

    /**
     * Clears all applications.
     */
    public static void clearAllObjects() throws StateServerException {
        clearObjects(-1);
    }

    /* clears the objects of the given application, or of all applications for -1 */
    public static void clearObjects(int appId) throws StateServerException {
        if (appId >= 0x0FFFFFFF && appId != -1) {
            throw new IllegalArgumentException("Illegal application id."); //application IDs 0x0FFFFFFF and higher are rejected.
        }
        getConnectionChannel().send(new ClearObjectsRequest( appId));
    }

    /**
     * This is a factory method that creates a DataAccessor instance for the given key.
     * @param key The key for the associated object.
     */
    public static DataAccessor createDataAccessor(StateServerKey key){
        return new DataAccessor(key);
    }

    /**
     * This is a factory method that creates a DataAccessor instance for the given key.
     * @param key The key for the associated object.
     * @param lockWhenReading a boolean value that indicates whether the object is to be locked when reading it.
     *
     */
    public static DataAccessor createDataAccessor(StateServerKey key, boolean lockWhenReading) {
        return new DataAccessor(key, lockWhenReading);
    }

    /**
     * This holder is filled only by readObjectWithVersion. stale mirrors the flag in the server
     * reply, and callers get read-only access through the getters.
     */
    public static class ObjectWithVersion{
        private Object object;
        private int version;
        private boolean stale;

        public Object getObject() {
            return object;
        }

        public int getVersion() {
            return version;
        }

        public boolean isStale() {
            return stale;
        }
    }

    public CustomSerializer getCustomSerializer() {
        return _customSerializer;
    }

    public void setCustomSerializer(CustomSerializer customSerializer) {
        _customSerializer = customSerializer;
    }

    static ClientConnectionChannel getConnectionChannel() throws StateServerException {
        return ClientConnectionChannel.getInstance();
    }

    @Override
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        // Fields must be read in the order writeExternal writes them. The custom serializer is not
        // in the stream. Externalizable deserialization first runs the public no-arg constructor,
        // which leaves _key null and skips the serializer lookup, so _customSerializer stays null
        // until setCustomSerializer is called.
        _key = StateServerKey.fromStream(objectInput);
        _allowCaching = objectInput.readBoolean();
        _lockedWhenReading = objectInput.readBoolean();
        _lockTicket = objectInput.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        // This order defines the stream format that readExternal reads back. The lock ticket is
        // included, so a deserialized copy holds the same ticket.
        _key.writeExternal(objectOutput);
        objectOutput.writeBoolean(_allowCaching);
        objectOutput.writeBoolean(_lockedWhenReading);
        objectOutput.writeInt(_lockTicket);
    }
}
