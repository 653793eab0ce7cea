package com.gallenia.soss.client;

import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.messages.AcquireOrUpdateLockReply;
import com.gallenia.soss.client.messaging.messages.AcquireOrUpdateLockRequest;
import com.gallenia.soss.client.messaging.messages.ClearObjectsRequest;
import com.gallenia.soss.client.messaging.messages.CreateObjectReply;
import com.gallenia.soss.client.messaging.messages.CreateObjectRequest;
import com.gallenia.soss.client.messaging.messages.DeleteObjectReply;
import com.gallenia.soss.client.messaging.messages.DeleteObjectRequest;
import com.gallenia.soss.client.messaging.messages.InvokeReply;
import com.gallenia.soss.client.messaging.messages.InvokeRequest;
import com.gallenia.soss.client.messaging.messages.QueryReply;
import com.gallenia.soss.client.messaging.messages.QueryRequest;
import com.gallenia.soss.client.messaging.messages.ReadMetadataReply;
import com.gallenia.soss.client.messaging.messages.ReadMetadataRequest;
import com.gallenia.soss.client.messaging.messages.ReadObjectReply;
import com.gallenia.soss.client.messaging.messages.ReadObjectRequest;
import com.gallenia.soss.client.messaging.messages.UnlockObjectRequest;
import com.gallenia.soss.client.messaging.messages.UpdateMetadataRequest;
import com.gallenia.soss.client.messaging.messages.UpdateObjectReply;
import com.gallenia.soss.client.messaging.messages.UpdateObjectRequest;
import com.gallenia.soss.client.pmi.InvokableList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

/**
 * Provides access to reading, writing, and manipulating objects in the ScaleOut State Server.
 * A DataAccessor instance is bound to a specific key in the data grid.
 * All operations performed by instances of this class operate on the object specified by the
 * key specified at construction.
 *
 * @see Invokable
 * @see Filter
 * @see IndexCollection
 *
 */
public class DataAccessor implements Serializable, Externalizable {
  private static final long serialVersionUID = 1L;
  
  /**
   * Specifies that the method called should block forever until it completes or fails.
   * @see #invoke(int, Invokable, IndexCollection, Serializable, int)
   */
   public static final int InfiniteTimeout = 0;
  
  private StateServerKey _key;
  private boolean _allowCaching;
  private int _lockTicket;
  private boolean _lockedWhenReading;

  private static final ClientCache objectCache = new ClientCache();
    
  // must have a public parameterless constructor for Externalizable.
  public DataAccessor() {
    _key = null;
    init(true);
  }
  
  /**
   * Creates a DataAccessor with a reference to a specific object in the ScaleOut StateServer.
   *
   * @param objectId A GUID which is combined with the current application's AppId to create the object key.
   * @throws StateServerException if the key could not be constructed due to an error during communication with the StateServer.
   */
  public DataAccessor(UUID objectId) throws StateServerException {
    _key = new StateServerKey(objectId);
    init(true);
  }

  /**
   * Creates a DataAccessor with a reference to a specific object in the ScaleOut StateServer.
   * @param objectId A GUID which is combined with the current application's AppId to create the object key.
   * @param lockedWhenReading If true, operations performed through the DataAccessor will lock the object.
   * @throws StateServerException if the key could not be constructed due to an error during communication with the StateServer.
   */
  public DataAccessor(UUID objectId, boolean lockedWhenReading) throws StateServerException {
    _key = new StateServerKey(objectId);
    init(lockedWhenReading);
  }

  /**
   * Creates a DataAccessor with a reference to a specific object in the ScaleOut StateServer.
   *
   * @param key  the object key
   */
  public DataAccessor(StateServerKey key) {
    this(key, true);
  }

  /**
   * Creates a DataAccessor with a reference to a specific object in the ScaleOut StateServer, and
   * locks the object when it reads.
   *
   * @param key the object key
   * @param lockedWhenReading  If true, the object is locked when it is read.
   */
  public DataAccessor(StateServerKey key, boolean lockedWhenReading) {
    _key = key;
    init(lockedWhenReading);
  }
  
  private void init(boolean lockedWhenReading) {
    _lockedWhenReading = lockedWhenReading;
    _lockTicket = 0;
    _allowCaching = true;
  }

  /**
   * Adds a listener to be notified when objects are removed from the StateServer cache.
   * 
   * @param listener the listener that will be notified when objects are removed from the cache.
   * @throws StateServerException
   * @see ObjectExpirationListener
   */
  public static void addListener(ObjectExpirationListener listener) throws StateServerException {
    EventingManager.getEventingManager().addListener(listener);
  }

  /**
   * Removes a listener from the ScaleOut state server that listens for object
   * expiration events.
   *
   * @param listener the listener to remove
   * @throws StateServerException
   */
  public static void removeListener(ObjectExpirationListener listener) throws StateServerException {
    EventingManager.getEventingManager().removeListener(listener);
  }

  /**
   * Creates a new object in the State Server and places it in the internal cache.
   *
   * @param objectType An integer identifier that is passed to filters when performing an associative query. Typically, multiple object types are specified by enumeration state (e.g. values of an enumeration type).
   * @param obj The object to be created, which may not be null.
   * @throws StateServerException if the object is already present in the State Server or other errors occurred during the operation.
   */
  public void create(int objectType, Serializable obj) throws StateServerException {
    create(new CreateInfo(objectType), obj, false);
  }

  /**
   * Creates a new object in the State Server and places it in the internal cache
   * and can create indexes for associative queries.
   *
   * @param createInfo the create info indicating associative query information.
   * @param obj The object to be created, which may not be null.
   * @throws StateServerException if the object is already present in the State Server or other errors occurred during the operation.
   * @see CreateInfo
   */
  public void create(CreateInfo createInfo, Serializable obj) throws StateServerException {
    create(createInfo, obj, false);
  }

  /**
   * Creates a new object in the State Server using the specified info, object, and a flag indicating whether the object should be locked when it is created.
   *
   * @param createInfo A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param obj The object to be created, which may not be null.
   * @param lock Indicates whether the object should be locked when it is created.
   * @throws StateServerException if the object is already present in the State Server or other errors occurred during the operation.
   * @see CreateInfo
   */
  public void create(CreateInfo createInfo, Serializable obj, boolean lock) throws StateServerException {
    if (createInfo == null) {
      throw new NullPointerException("createInfo must not be null.");
    }
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }
    SerializingStream stream = new SerializingStream(1024);
    try {
      byte[] bytes = stream.serialize(obj);
      create(createInfo, obj, bytes, 0, stream.size(), lock);
    }
    catch (IOException e) {
      throw new IllegalArgumentException("Unable to serialize object.", e);
    }
  }

  /**
   * Creates a new object in the State Server with the given object data.
   *
   * @param objectType An integer type identifier that is passed to filters when performing an associative query. Typically, multiple object types are specified by enumeration state (e.g. values of an enumeration type).
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @throws StateServerException if the object is already present in the State Server or other errors occurred during the operation.
   */
  public void create(int objectType, byte[] buffer, int offset, int count) throws StateServerException {
    create(objectType, buffer, offset, count, false);
  }

  /**
   * Creates a new object in the State Server using the specified type, bytes, offset, count, and a flag indicating whether
   * the object should be locked when it is created.
   *
   * @param objectType Indicates the type of the object, which can be used by filters to include/exclude objects from query results.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param lock Indicates whether the object should be locked when it is created.
   * @throws StateServerException if the object is already present in the State Server or other errors occurred during the operation.
   */
  public void create(int objectType, byte[] buffer, int offset, int count, boolean lock) throws StateServerException {
    create(new CreateInfo(objectType), buffer, offset, count, lock);
  }

  /**
   * Creates a new object in the State Server with the given state bytes and create info. This method does not require
   * the object and its serialized data simultaneously.
   *
   * @param createInfo A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param lock Indicates whether the object should be locked when it is created.
   * @throws StateServerException if a state server error occurs during the create.
   * @see CreateInfo
   */
  public void create(CreateInfo createInfo, byte[] buffer, int offset, int count, boolean lock) throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    CreateObjectRequest request = getCreateRequest(createInfo, buffer, offset, count, lock);
    CreateObjectReply reply = (CreateObjectReply)channel.send(request);
    if (lock) {
      _lockTicket = reply.getLockTicket();
    }
  }

  /**
   * Creates a new object in the State Server and the client object cache with the given state bytes and create info.
   * This method does not require the object and its serialized data simultaneously.
   * This overload is typically used in conjunction with the DataAccessor(UUID) or DataAccessor(StateServerKey)
   * constructors.
   *
   * @param createInfo A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param obj The object to be created, which may not be null.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param lock Indicates whether the object should be locked when it is created.
   * @throws StateServerException if a state server error occurs during the create.
   */
   public void create(CreateInfo createInfo, Serializable obj, byte[] buffer, int offset, int count, boolean lock) throws StateServerException {
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }

    ClientConnectionChannel channel = getConnectionChannel();
    CreateObjectRequest request = getCreateRequest(createInfo, buffer, offset, count, lock);
    CreateObjectReply reply = (CreateObjectReply)channel.send(request);
    if (lock) {
      _lockTicket = reply.getLockTicket();
    }
    if (allowCaching()) {
      objectCache.add(getKey(), obj, reply.getObjectVersion(), count);
    }
  }
 
  
 /**
   * Puts an object in the State Server and the client object cache.  The object
   * is written even if it does not exist in the grid.  If the object does not yet
   * exist then it is created using the supplied createInfo or, if the object exists, it
   * is updated with the supplied metadata and versionId.
   *
   * @param createInfo A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param obj The object to be put, which may not be null.
   * @param metadata Metadata to be associated with the object and can be read with readMetadata().  Can be null.
   * @throws StateServerException if a StateServer error occurs during the update.
   */
  public PutResult put(CreateInfo createInfo, Serializable obj, ObjectMetadata metadata) throws StateServerException {
    if (createInfo == null) {
      throw new NullPointerException("createInfo must not be null.");
    }
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }
    SerializingStream stream = new SerializingStream(1024);
    try {
      byte[] bytes = stream.serialize(obj);
      return put(createInfo, obj, bytes, 0, stream.size(), metadata);
    }
    catch (IOException e) {
      throw new IllegalArgumentException("Unable to serialize object.", e);
    }
  }
  /**
   * Puts an object in the State Server.  The object is written even if it does not exist in the grid.
   * If the object does not yet exist then it is created using the supplied createInfo or, if the object
   * exists, it is updated with the supplied metadata and versionId.
   *
   * @param createInfo A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param userMetadata User metadata to be associated with the object and can be read with readMetadata().  Can be null.
   * @throws StateServerException if a StateServer error occurs during the update.
   * @see PutResult
   */
  public PutResult put(CreateInfo createInfo, byte[] buffer, int offset, int count, ObjectMetadata userMetadata) throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    CreateObjectRequest request = getPutRequest(createInfo, buffer, offset, count, userMetadata);
    return ((CreateObjectReply)channel.send(request)).getPutResult();
  }

  /**
   * Puts an object in the State Server and the client object cache. The object
   * is written even if it does not exist in the grid.  If the object does not yet
   * exist then it is created using the supplied createInfo or, if the object exists, it
   * is updated with the supplied createInfo and metadata.
   *
   * @param createInfo A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param obj The object to be put, which may not be null.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param userMetadata User metadata to be associated with the object and can be read with readMetadata().  Can be null.
   * @return The PutResult with the PutStatus of whether the StateServer successfully created a new object or updated an existing one.
   * @throws StateServerException if a StateServer error occurs during the update.
   * @see PutResult
   */
  public PutResult put(CreateInfo createInfo, Serializable obj, byte[] buffer, int offset, int count, ObjectMetadata userMetadata) throws StateServerException {
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }
    ClientConnectionChannel channel = getConnectionChannel();
    CreateObjectRequest request = getPutRequest(createInfo, buffer, offset, count, userMetadata);
    CreateObjectReply reply = (CreateObjectReply) channel.send(request);
    
    if (allowCaching()) {
      objectCache.add(getKey(), obj, reply.getObjectVersion(), count);
    }

    return reply.getPutResult();
  }

  /**
   * Asynchronously creates a new object in the State Server using the specified type, number of bytes, and offset.
   *
   * @param objectType      Indicates the type of the object, which can be used by queries to include/exclude objects from query results.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the serialized object data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @return A Future which forwards exceptions that are thrown by the operation would propagate when Future.get() or Future.getUninterruptibly() is called.
   * @throws StateServerException if a state server error occurs during the create.
   */
  public StateServerFuture<?> createAsync(int objectType, byte[] buffer, int offset, int count) throws StateServerException {
    return createAsync(new CreateInfo(objectType), buffer, offset, count, false);
  }

  /**
   * Asynchronously creates a new object in the State Server using the specified type, number of bytes, offset,
   * and a flag indicating whether the object should be locked when it is created.
   *
   * @param objectType Indicates the type of the object, which can be used by queries to include/exclude objects from query results.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the serialized object data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param lock Indicates whether the object should be locked when it is created.
   * @return A Future which forwards exceptions that are thrown by the operation would propagate when Future.get() or Future.getUninterruptibly() is called.
   * @throws StateServerException if a state server error occurs during the create.
   */
  public StateServerFuture<?> createAsync(int objectType, byte[] buffer, int offset, int count, boolean lock) throws StateServerException {
    return createAsync(new CreateInfo(objectType), buffer, offset, count, lock);
  }

  /**
   * Asynchronously creates a new object in the State Server using the specified create info, bytes, offset, count, and
   * a flag indicating whether the object should be locked when it is created.
   *
   * @param createInfo   A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param lock Indicates whether the object should be locked when it is created.
   * @return A Future which forwards exceptions that are thrown by the operation would propagate when Future.get() or Future.getUninterruptibly() is called.
   * @throws StateServerException if a state server error occurs during the create.
   */
  public StateServerFuture<?> createAsync(CreateInfo createInfo, byte[] buffer, int offset, int count, final boolean lock) throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    CreateObjectRequest request = getCreateRequest(createInfo, buffer, offset, count, lock);
    ListenableFuture future = channel.sendAsync(request);

    return new ExceptionHandlingTransformingFuture<Object, CreateObjectReply>(future) {
      @Override
      protected Object transform(CreateObjectReply reply) {
        if (lock) {
          _lockTicket = reply.getLockTicket();
        }
        return null;
      }
    };
  }

  /**
   * Asynchronously creates a new object in the State Server using the specified create info, byte buffer, offset, count
   * and a flag indicating whether the object should be locked when it is created.
   *
   * @param createInfo A CreateInfo instance indicating object information and optionally the indexes specifying associative query fields.
   * @param obj The object to be created.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param lock Indicates whether the object should be locked when it is created.
   * @return A Future which forwards exceptions that are thrown by the operation would propagate when Future.get() or Future.getUninterruptibly() is called.
   * @throws StateServerException if a state server error occurs during the create.
   */
  public StateServerFuture<?> createAsync(CreateInfo createInfo, final Serializable obj, byte[] buffer, int offset, final int count, final boolean lock) throws StateServerException {
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }

    ClientConnectionChannel channel = getConnectionChannel();
    CreateObjectRequest request = getCreateRequest(createInfo, buffer, offset, count, lock);
    ListenableFuture future = channel.sendAsync(request);

    return new ExceptionHandlingTransformingFuture<Object, CreateObjectReply>(future) {
      @Override
      protected Object transform(CreateObjectReply reply) {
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

  private CreateObjectRequest getCreateRequest(CreateInfo createInfo, byte[] buffer, int bufferOffset, int count, boolean lock) throws StateServerException {
    if (createInfo == null) {
      throw new NullPointerException("createInfo must not be null.");
    }
    if (count > 1073741824) {
      throw new IllegalArgumentException("object is larger than maximum size (1073741824 bytes).");
    }
    if (bufferOffset < 0) {
      throw new IllegalArgumentException("offset must not be less than zero.");
    }
    if (count < 0) {
      throw new IllegalArgumentException("count must not be less than zero.");
    }
    if (count > 0 && buffer == null) {
      throw new NullPointerException("bytes must not be null if count is greater than zero.");
    }
    if (count > 0) {
      if ((buffer.length - bufferOffset) < count) {
        throw new IllegalArgumentException("offset and length were out of bounds for the array or count is " +
          "greater than the number of elements from index to the end of the source collection.");
      }
    }
    return new CreateObjectRequest(getKey(), createInfo, buffer, bufferOffset, count, lock);
  }
  
  private CreateObjectRequest getPutRequest(CreateInfo createInfo, byte[] buffer, int bufferOffset, int count, ObjectMetadata userMetadata) throws StateServerException {
    if (createInfo == null) {
      throw new NullPointerException("createInfo must not be null.");
    }
    if (count > 1073741824) {
      throw new IllegalArgumentException("object is larger than maximum size (1073741824 bytes).");
    }
    if (bufferOffset < 0) {
      throw new IllegalArgumentException("offset must not be less than zero.");
    }
    if (count < 0) {
      throw new IllegalArgumentException("count must not be less than zero.");
    }
    if (count > 0 && buffer == null) {
      throw new NullPointerException("bytes must not be null if count is greater than zero.");
    }
    if (count > 0) {
      if ((buffer.length - bufferOffset) < count) {
        throw new IllegalArgumentException("offset and length were out of bounds for the array or count is " +
          "greater than the number of elements from index to the end of the source collection.");
      }
    }
    return new CreateObjectRequest(getKey(), createInfo, buffer, bufferOffset, count, userMetadata, true, false);
  }
  /**
   * Reads the object from the State Server. If the object’s version matches the version of the object in the application’s
   * local cache, then the cached version is returned to the caller. Otherwise, a new deep copy of the object is obtained
   * from the State Server; it is saved in the application’s local cache and returned to the caller.
   *
   * @return A deep copy of the deserialized object, which is null if the object is marked as nonExistant in the StateServer.
   * @throws StateServerException if an error occurs during the read.
   * @throws IOException if there is an error deserializing the object.
   * @throws ClassNotFoundException if the class of a serialized object cannot be found.
   */

  public Object readObject() throws StateServerException, IOException, ClassNotFoundException {
    return readObject(true);
  }

  /**
   * Reads the object from the State Server. If the object’s version matches the version of the object in the application’s
   * local cache, then the cached version is returned to the caller. Otherwise, a new deep copy of the object is obtained
   * from the State Server; it is saved in the application’s local cache and returned to the caller.
   *
   * @param mustExist Indicates whether the operation should treat missing objects as an exception.
   * @return The deserialized object, which may be null if the object does not exist (when mustExist is false).
   * @throws StateServerException if an error occurs during the read.
   * @throws IOException if there is an error deserializing the object.
   * @throws ClassNotFoundException if the class of a serialized object cannot be found.
   */
  public Object readObject(boolean mustExist) throws StateServerException, IOException, ClassNotFoundException {
    return readObject(mustExist, false, false, false);
  }
  
  Object readObject(boolean mustExist, 
                    boolean readThrough, 
                    boolean waitForReadThroughResult,
                    boolean cancelReadThroughInProgress) throws StateServerException, IOException, ClassNotFoundException {
      
    Set<ReadOptions> options = EnumSet.of(ReadOptions.ReturnCachedObjectIfValid);
    
    if (!mustExist) { 
        options.add(ReadOptions.ObjectMayNotExist);
    }
    if (readThrough) {
        if (waitForReadThroughResult) {
            options.add(ReadOptions.SyncReadThrough);
        } else {
            options.add(ReadOptions.AsyncReadThrough);
        }
    }
   
    if (cancelReadThroughInProgress)
        options.add(ReadOptions.ReadThroughPoll);
     
    ReadResult readResult = read(options);
    if (readResult.getStatus() == StateServerResult.Success) {
        if (readResult.isCachedObjectValid())
            return readResult.getCachedObject();
        else {
            byte[] bytes = readResult.getBytes();
            Object obj = deserializeObject(bytes);
            if (allowCaching())
                objectCache.add(getKey(), obj, readResult.getObjectVersion(), bytes.length);
            return obj;
        }
    }
    else if (readResult.getStatus() == StateServerResult.ObjectNotFound) {
        return null;
    }
    else {
        throw new AssertionError("Internal error: unexpected status return from read operation: " + readResult.getStatus());
    }
  }
  
  
  /**
   * Reads the object bytes from the State Server.
   * @return the serialized object bytes.
   * @throws StateServerException if an error is encountered during the read operation.
   */
  public byte[] read() throws StateServerException {
    return read(true);
  }
  
  /**
   * Reads the object bytes from the State Server.
   * @param mustExist Indicates whether the operation should treat missing objects as an exception..
   * @return the serialized object bytes or null if the object does not exist and mustExist is false.
   * @throws StateServerException if an error is encountered during the read operation.
   */
  public byte[] read(boolean mustExist) throws StateServerException{
    ReadResult result = mustExist ? read(ReadOptions.getEmptySet()) : read(ReadOptions.getObjectMayNotExistSet());
    if (result.getStatus() == StateServerResult.Success) {
      return result.getBytes();
    }
    else if (!mustExist && result.getStatus() == StateServerResult.ObjectNotFound) {
      return null;
    }
    else {
      throw new AssertionError("Unexpected result status: " + result.getStatus());
    }
  }
  /**
   * Reads an object and its metadata from the State Server using the specified options. 
   * If the object’s version matches the version of the object in the application’s 
   * local cache, then the cached version is returned to the caller. Otherwise, a new 
   * deep copy of the object is obtained from the State Server and returned to the caller.
   * 
   * @param options readOptions
   * @return If successful, returns the serialized object, the current version ID of the object,
   * and the object metadata.  If the object is not present in the grid then 
   * the Success flag is set to false and the result object's metadata information is null.
   * 
   * @throws StateServerException
   * @see ReadResult
   */
  public ReadResult read(Set<ReadOptions> options) throws StateServerException {
    if (options == null) {
      options = ReadOptions.getEmptySet();
    }
    ReadObjectRequest readObjectRequest = getReadRequest(options);
    CacheEntry cacheEntry = getCacheEntryForReadRequest(options, readObjectRequest);
    boolean lockRequest = readObjectRequest.isLockingRequest();
    
    ReadObjectReply reply = (ReadObjectReply)getConnectionChannel().send(readObjectRequest);
    return getReadResult(reply, cacheEntry, lockRequest);
  }

  /**
   * Asynchronously reads an object from the State Server using the specified options.
   *
   * @param options readOptions
   * @return A Future that yields the ReadResult of the operation.
   * @throws StateServerException if an error occurs while sending the request.
   * @see ReadResult
   */
  public StateServerFuture<ReadResult> readAsync(Set<ReadOptions> options) throws StateServerException {
    if (options == null) {
      options = ReadOptions.getEmptySet();
    }
    ReadObjectRequest readObjectRequest = getReadRequest(options);
    final CacheEntry cacheEntry = getCacheEntryForReadRequest(options, readObjectRequest);
    final boolean lockRequest = readObjectRequest.isLockingRequest();
    ListenableFuture future = getConnectionChannel().sendAsync(readObjectRequest);

    return new ExceptionHandlingTransformingFuture<ReadResult, ReadObjectReply>(future) {
      @Override
      protected ReadResult transform(ReadObjectReply reply) {
        return getReadResult(reply, cacheEntry, lockRequest);
      }
    };
  }

    private ReadObjectRequest getReadRequest(Set<ReadOptions> options) {
        ReadObjectRequest readObjectRequest;
        if (!options.contains(ReadOptions.LockObject) && !isLockedWhenReading() && !isLocked()) {
            readObjectRequest = new ReadObjectRequest(getKey(), options);
        } else {
            readObjectRequest = new ReadObjectRequest(getKey(), options, getLockTicket());
        }
        return readObjectRequest;
    }

    private CacheEntry getCacheEntryForReadRequest(Set<ReadOptions> options, ReadObjectRequest readObjectRequest) {
        CacheEntry cacheEntry = null;
        if (options.contains(ReadOptions.ReturnCachedObjectIfValid)) {
            cacheEntry = objectCache.get(getKey());
            if (cacheEntry != null) {
                readObjectRequest.validateObjectVersion(cacheEntry.getObjectVersion());
            }
        }
        return cacheEntry;
    }

    private ReadResult getReadResult(ReadObjectReply reply, CacheEntry cacheEntry, boolean lockRequest) {
        ReadResult result;
        if (reply.getOperationStatus() == StateServerResult.Success) {
            if (lockRequest) {
                // reclaim the lock for this object.
                _lockTicket = reply.getLockTicket();
            }
            if (reply.isObjectVersionMatch()) {
                result = new ReadResult(StateServerResult.Success, cacheEntry.getCachedObject(), reply.getObjectVersion(), cacheEntry.getObjectSize());
            } else {
                result = new ReadResult(StateServerResult.Success, reply.getBytes(), reply.getObjectVersion());
            }
        } else {
            result = new ReadResult(reply.getOperationStatus());
        }
        return result;
    }

  /**
   * 
   * Updates the object in the State Server with the given object data, unlocking the object after the update.
   *
   * @param obj The object to be updated.
   * @throws StateServerException if an error occurs during the update.
   */
  public void update(Serializable obj) throws StateServerException {
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }

    SerializingStream stream = new SerializingStream(1024);
    try {
      byte[] bytes = stream.serialize(obj);
      update(obj, bytes, 0, stream.size(), true);
    }
    catch (IOException e) {
      throw new IllegalArgumentException("Unable to serialize object.", e);
    }
  }

  /**
   * Updates the object in the State Server with the given data, unlocking the object after the update.
   *
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @throws StateServerException if the state server save operation failed.
   */
  public void update(byte[] buffer, int offset, int count) throws StateServerException {
    update(buffer, offset, count, true);
  }

  /**
   * Updates the object in the State Server with the given data that can be retrieved from a byte buffer.
   *
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param unlockObject Indicates whether the object should be unlocked as part of the update operation.
   * @throws StateServerException if the state server save operation failed.
   */
  public void update(byte[] buffer, int offset, int count, boolean unlockObject) throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    UpdateObjectRequest request = getUpdateRequest(buffer, offset, count, unlockObject);
    try {
      channel.send(request);
    } catch (ObjectLockedException e) {
      // the lock ticket is no longer valid -- reset it.
      _lockTicket = 0;
      throw e;          
    }
    if (unlockObject) {
      _lockTicket = 0;
    }    
  }

  /**
   * Updates the object in the State Server with the given data.
   *
   * @param obj The object to be updated and stored in the cache.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param unlockObject Indicates whether the object should be unlocked as part of the update operation.
   * @throws StateServerException if the state server save operation failed.
   */
  public void update(Object obj, byte[] buffer, int offset, int count, boolean unlockObject) throws StateServerException {
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }

    ClientConnectionChannel channel = getConnectionChannel();
    UpdateObjectRequest request = getUpdateRequest(buffer, offset, count, unlockObject);
    UpdateObjectReply reply = null;
    try {
     reply = (UpdateObjectReply) channel.send(request);
    } catch (ObjectLockedException e) {
      // the lock ticket is no longer valid -- reset it.
      _lockTicket = 0;   
      throw e;
    }
    if (unlockObject) {
      _lockTicket = 0;
    }
    if (allowCaching()) {
      objectCache.add(getKey(), obj, reply.getObjectVersion(), count);
    }

  }

  /**
   * Asynchronously updates the object in the State Server with the given data.
   *
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param unlockObject Indicates whether the object should be unlocked as part of the update operation.
   * @return A Future which forwards exceptions that are thrown by the operation would propagate when Future.get() or Future.getUninterruptibly() is called.
   * @throws StateServerException if a state server error occurs while sending the update.
   */
  public StateServerFuture<?> updateAsync(byte[] buffer, int offset, int count, final boolean unlockObject) throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    UpdateObjectRequest request = getUpdateRequest(buffer, offset, count, unlockObject);
    ListenableFuture future = channel.sendAsync(request);

    return new ExceptionHandlingTransformingFuture<Object, UpdateObjectReply>(future) {
      @Override
      protected Object transform(UpdateObjectReply reply) {
        if (unlockObject) {
          _lockTicket = 0;
        }
        return null;
      }
      @Override
      protected Object handleException(StateServerException e) throws StateServerException {
        if (e instanceof ObjectLockedException) {
          // the lock ticket is no longer valid -- reset it.
          _lockTicket = 0;
        }
        return super.handleException(e);
      }
    };
  }

  /**
   * Asynchronously updates the object in the State Server with the given object and buffer data.
   *
   * @param obj The object to be updated and stored in the cache.
   * @param buffer A byte buffer which contains the serialized object data.
   * @param offset The offset within the buffer at which the data begins.
   * @param count The number of bytes that comprise the serialized object data.
   * @param unlockObject Indicates whether the object should be unlocked as part of the update operation.
   * @return A Future which forwards exceptions that are thrown by the operation would propagate when Future.get() or Future.getUninterruptibly() is called.
   * @throws com.gallenia.soss.client.StateServerException if a state server error occurs while sending the update.
   */
  public StateServerFuture<?> updateAsync(final Object obj, byte[] buffer, int offset, final int count, final boolean unlockObject) throws StateServerException {
    if (obj == null) {
      throw new NullPointerException("obj must not be null.");
    }
    ClientConnectionChannel channel = getConnectionChannel();
    UpdateObjectRequest request = getUpdateRequest(buffer, offset, count, unlockObject);
    ListenableFuture future = channel.sendAsync(request);

    return new ExceptionHandlingTransformingFuture<Object, UpdateObjectReply>(future) {
      @Override
      protected Object transform(UpdateObjectReply reply) {
        if (unlockObject) {
          _lockTicket = 0;
        }
        if (allowCaching()) {
          objectCache.add(getKey(), obj, reply.getObjectVersion(), count);
        }
        return null;
      }

      @Override
      protected Object handleException(StateServerException e) throws StateServerException {
        if (e instanceof ObjectLockedException) {
          // the lock ticket is no longer valid -- reset it.
          _lockTicket = 0;
        }
        return super.handleException(e);
      }
    };
  }

  private UpdateObjectRequest getUpdateRequest(byte[] buffer, int bufferOffset, int count, boolean unlockObject) {
    if (count > 1073741824) {
      throw new IllegalArgumentException("object is larger than maximum size (1073741824 bytes).");
    }
    if (bufferOffset < 0) {
      throw new IllegalArgumentException("offset must not be less than zero.");
    }
    if (count < 0) {
      throw new IllegalArgumentException("count must not be less than zero.");
    }
    if (count > 0 && buffer == null) {
      throw new NullPointerException("bytes must not be null if count is greater than zero.");
    }
    if (count > 0) {
      if ((buffer.length - bufferOffset) < count) {
        throw new IllegalArgumentException("offset and length were out of bounds for the array or count is " +
            "greater than the number of elements from index to the end of the source collection.");
      }
    }
    UpdateObjectRequest request;
    if (isLocked()) {
      request = new UpdateObjectRequest(getKey(), buffer, bufferOffset, count, getLockTicket(), unlockObject);
    } else {
      request = new UpdateObjectRequest(getKey(), buffer, bufferOffset, count);
    }
    return request;
  }

  /**
   * Deletes the object in the State Server. If the object is not present or could not be deleted, an exception is thrown.
   *
   * @throws StateServerException if the object does not exist in the state server or another error has occurred.
   */
  public void delete() throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    DeleteObjectRequest request = getDeleteRequest();
    channel.send(request);
    _lockTicket = 0;
    objectCache.remove(getKey());
  }

  /**
   * Asynchronously deletes the object in the State Server. If the object is not present or could not be deleted, an exception is thrown.
   *
   * @throws StateServerException if the object does not exist in the state server or another error has occurred.
   */
  public StateServerFuture<?> deleteAsync() throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    DeleteObjectRequest request = getDeleteRequest();
    ListenableFuture future = channel.sendAsync(request);

    return new ExceptionHandlingTransformingFuture<Object, DeleteObjectReply>(future) {
      @Override
      protected Object transform(DeleteObjectReply reply) {
        _lockTicket = 0;
        objectCache.remove(getKey());
        return null;
      }
    };
  }

  private DeleteObjectRequest getDeleteRequest() {
    DeleteObjectRequest request;
    if (isLocked()) {
      request = new DeleteObjectRequest(getKey(), getLockTicket());
    } else {
      request = new DeleteObjectRequest(getKey());
    }
    return request;
  }
  
  /**
   * Reads the metadata and other system information about the object.
   * @param options A larger mask of flags that affect the interpretation of metadata values, etc.
   * @return An object representing the metadata and status of the read operation.
   * @throws StateServerException if the operation can't be performed due to a communication, lock, eviction problem.
   */
  public ReadMetadataResult readMetadata(Set<ReadOptions> options) throws StateServerException {
    if(options == null) throw new NullPointerException("options must not be null.");
    boolean locking = options.contains(ReadOptions.LockObject) || isLockedWhenReading() || isLocked();
    ReadMetadataRequest request = new ReadMetadataRequest(getKey(), options, locking, getLockTicket());
    ReadMetadataReply reply = (ReadMetadataReply)getConnectionChannel().send(request);
    StateServerResult status = reply.getOperationStatus();
    if (status == StateServerResult.Success) {
      if (locking) {
        _lockTicket = reply.getLockTicket();
      }
      return new ReadMetadataResult(status, reply.getMetadata());
    } else {
      return new ReadMetadataResult(status);
    }
  }
  
  /**
   * Updates the metadata for the specified object. 
   * @param metadata An object containing the relevant metadata to be written.
   * @param locking Whether or not to unlock the object.
   * @throws StateServerException if the operation can't complete.
   */
  public void updateMetadata(ObjectMetadata metadata, boolean locking) throws StateServerException{
    if(metadata == null) throw new NullPointerException("metadata must not be null.");
    UpdateMetadataRequest request = new UpdateMetadataRequest(getKey(), metadata, getLockTicket(), locking);
    getConnectionChannel().send(request);
    if (locking){
       _lockTicket = 0;
    }
  }
  
  /**
   * Executes an associative query against all objects in the data grid and returns references to the matching objects.
   *
   * @param indexes A collection of integers which specify indexed values to match against the database.
   * @return the results of the query: a list of object keys representing the matching objects.
   * @throws StateServerException if a communication or key error occurs during execution.
   */
  public static QueryResult queryAllObjects(IndexCollection indexes) throws StateServerException {
    return query(-1, indexes);
  }

  /**
   * Executes an associative query against objects in the current application's data grid and returns references to the matching objects.
   *
   * @param indexes A collection of integers which specify indexed values to match against the database.
   * @return the results of the query: a list of object keys representing the matching objects.
   * @throws StateServerException if a communication or key error occurs during execution.
   */
  public static QueryResult query(IndexCollection indexes) throws StateServerException {
    return query(StateServerKey.getDefaultAppId(), indexes);
  }

  /**
   * Executes an associative query against the specified application's name using wildcards and returns references to the matching objects.
   * The query will return an exception if the application's name could not be hashed.
   * 
   * @param appName The application name to use for hashing.
   * @param indexes A collection of integers which specify indexed values to match against the database.
   * @return a list of object keys representing the matching objects.
   * @throws StateServerException if a key or communication error occurs during execution.
   */
  public static QueryResult query(String appName, IndexCollection indexes) throws StateServerException {
    int appId = StateServerKey.appNameToId(appName, false);
    return query(appId, indexes);
  }

  /**
   * Executes an associative query against the specified application ID and returns references to the matching objects.
   * 
   * @param appId The application ID to use for the query run.
   * @param indexes A collection of integers which specify indexed values to match against the database.
   * @return a list of object keys representing the matching objects.
   * @throws StateServerException if a key or communication error occurs during execution.
   */  
  public static QueryResult query(int appId, IndexCollection indexes) throws StateServerException {
    return query(appId, true, indexes);
  }

  /**
   * Executes an associative query against the specified application ID with the given filter and returns references to the matching objects.
   * 
   * @param appId The application ID to use for the query.
   * @param filter A filter which specifies the matching index and match options for the query.
   * @return a list of object keys representing the matching objects.
   * @throws StateServerException if a key or communication error occurs during execution.
   */  
  public static QueryResult query(int appId, Filter filter) throws StateServerException {
    return query(appId, filter.getMatchOptions(), filter.getIndexCollection());
  }

  /**
   * Executes an associative query against the specified application ID and associative query criteria and returns references to the matching objects.
   * 
   * @param appId The application ID to use for the query run.
   * @param exactMatch A boolean which indicates whether the query should treat indexed values as exact matches.
   * @param indexes A collection of integers which specify indexed values to match against the database.
   * @return a list of object keys representing the matching objects.
   * @throws StateServerException if a key or communication error occurs during execution.
   */  
  public static QueryResult query(int appId, boolean exactMatch, IndexCollection indexes) throws StateServerException {
    if (indexes == null) {
      indexes = new IndexCollection();
    }
    QueryRequest request = new QueryRequest(appId, exactMatch, indexes, false);
    QueryReply reply = (QueryReply) getConnectionChannel().send(request);
    return new QueryResult(reply.getKeys());
  }

  /**
   * Executes a count query against the cache.  The count returned is the exact, 
   * atomic count at the moment the query was executed.  The cache may be 
   * changing at all times while the query is running and results will correctly 
   * reflect the contents of the cache at the moment the query executed.
   * 
   * @param appId The application ID to use for the query run.
   * @param exactMatch A boolean which indicates whether the query should treat indexed values as exact matches.
   * @param indexes A collection of integers which specify indexed values to match against the database.
   * @return the number of matching objects stored in the cache that match the supplied criteria.
   * @throws StateServerException if a key or communication error occurs during execution.
   */  
  public static int count(int appId, boolean exactMatch, IndexCollection indexes)
          throws StateServerException {
    if (indexes == null) {
      indexes = new IndexCollection();
    }
    QueryRequest request = new QueryRequest(appId, exactMatch, indexes, true);
    QueryReply reply = (QueryReply) getConnectionChannel().send(request);
    return reply.getNumKeys();
  }

  /**
   * Invokes the specified operation on all objects in the cache that match the specified IndexCollection.
   *
   * @param appId           The application ID whose objects will be invoked upon.
   * @param indexes        A collection of integers which specify indexed values to match against the database.
   * @param invokable      A type that implements the Invokable interface, that will be applied to each object matching the collection of indexes.
   * @param parameter      A serializable object that is passed to every iteration of each object invoked.
   * @param timeoutSeconds the local timeout, in seconds, that the current thread will wait for the invocation to complete, or
   *                       {@link #InfiniteTimeout} if the thread will wait forever. If the operation fails to complete before the local timeout, a CommunicationException will be thrown.
   *                       Note that the operation may still succeed on the server it continues to execute despite the client exception.
   * @throws StateServerException if a key or communication error occurs during execution.
   */
  public static <S extends Serializable, P extends Serializable, R extends Serializable> InvokeResult<R> invoke(int appId,
                                                           Invokable<S, P, R> invokable, 
                                                           IndexCollection indexes, 
                                                           P parameter,
                                                           int timeoutSeconds) throws StateServerException {
    
    // the parameter is stored under a temporary key for the duration of the invocation
    StateServerKey invokeKey = new StateServerKey(0x30000000, 
                                                  new int[] { 0xbdbd2121, 0xbdbd1919, 0, 0 },  
                                                  UUID.randomUUID());
    DataAccessor parameterAccessor = new DataAccessor(invokeKey);
    parameterAccessor.create(0, parameter);
    long invokeId = InvokableList.add(invokable);
    
    ClientConnectionChannel channel = getConnectionChannel();
    InvokeRequest invokeRequest = new InvokeRequest(appId, indexes, invokeKey, invokeId, invokeId, timeoutSeconds, false);
    InvokeReply reply;
    try {
      reply = (InvokeReply)channel.send(invokeRequest);
    } catch (StateServerException e) {
      try {
        parameterAccessor.delete();
      } catch (StateServerException ignored) {
        // keep the original invocation failure
      }
      throw e;
    }
    parameterAccessor.delete();
     
    return new InvokeResult<R>(reply);
  }
  
  /**
   * Attempts to acquire a lock that is implied by the version number.
   * If the object version matches the current object’s version number, then the object is locked and then the current
   * version number for the object is returned. Otherwise, the current version number for the object is returned.
   * @param locking
   * @return the result of the operation
   * @throws StateServerException if there are errors sending the request.
   */
  public StateServerResult acquireOrUpdateLock(boolean locking) throws StateServerException {
    AcquireOrUpdateLockRequest acquireRequest = new AcquireOrUpdateLockRequest(getKey(),
                                                                               isLocked() ? getLockTicket() : 0,
                                                                               locking);
    AcquireOrUpdateLockReply acquireReply = (AcquireOrUpdateLockReply) getConnectionChannel().send(acquireRequest);
    if (acquireReply.getOperationStatus() == StateServerResult.Success) {
      _lockTicket = acquireReply.getLockTicket();
    }
    return acquireReply.getOperationStatus();
  }

  /**
   * Releases the lock for the object in the State Server. If the current lock ticket isn't locked, presumably locked but expired or an invalid ticket,
   * then the object remains locked, and a StateServerException thrown. You can determine if it was truly unlocked or not by checking isLocked().
   *
   * @throws StateServerException if the lock was invalid or the object could not be unlocked.
   */
  public void releaseLock() throws StateServerException {
    if (!isLocked()) {
      return; // no-op if we're not locked.
    }
    ClientConnectionChannel channel = getConnectionChannel();
    UnlockObjectRequest request = new UnlockObjectRequest(getKey(), getLockTicket());
    channel.send(request);
    _lockTicket = 0;
  }

  /**
   * Indicates whether objects are locked when they are read using this DataAccessor instance.
   *
   * @return true if objects should be locked when an object is read
   *         and false if objects should be unlocked when an object is read.
   * @see #setLockedWhenReading(boolean)
   */
  public boolean isLockedWhenReading() {
    return _lockedWhenReading;
  }

  public boolean allowCaching() {
    return _allowCaching;
  }

  /**
   * Sets whether this DataAccessor instance uses the client object cache.
   *
   * @param allowCaching true if write updates and reads should be placed in this client's cache,
   *          and false if writes and reads should not update the client's object cache.
   */
  public void setAllowCaching(boolean allowCaching) {
    _allowCaching = allowCaching;
  }

   /**
   * Gets the maximum cache size for the client cache.
   *
   * @return the maximum cache size in kilobytes.
   */
  public static int getMaxCacheKB() {
    return (int)(objectCache.getMaxCacheSize() / 1024L);
  }

  /**
   * Sets the maximum cache size for the client cache.
   * @param maxCacheKB the maximum cache size in kilobytes.
   * @throws IllegalArgumentException if the cache size is less than zero.
   */
  public static void setMaxCacheKB(int maxCacheKB) {
    if (maxCacheKB < 0) {
      throw new IllegalArgumentException("maxCacheKB must not be less than zero.");
    }
    objectCache.setMaxCacheSize((long)maxCacheKB * 1024L);
  }


  /**
   * Specifies whether the object is locked after data is read from the State Server.
   *
   * @param value
   */
  public void setLockedWhenReading(boolean value) {
    _lockedWhenReading = value;
  }

  /**
   * Disposes of the dataAccessor instance, and attempts to release the object if locked.
   * This method does not throws any exceptions if the lock cannot be released.
   * After calling this method, the lock will be assumed to be unlocked, and calls to isLocked() will return false.
   */
  public void dispose() {
    if (isLocked()) {
      try {
        releaseLock();
      } catch (StateServerException e) {
        // ignore lock release failure
      }
      _lockTicket = 0;
    }
  }

  /**
   * Clears all of the objects in the state server with the specified app name.
   * @param appName the name of the application to clear
   * @throws StateServerException if the state server is unable to clear cache.
   */
  public static void clearObjects(String appName) throws StateServerException {
    clearObjects(StateServerKey.appNameToId(appName));
  }

  /**
   * Clears all of the objects in the state server, regardless of their app id.
   * @throws StateServerException if the state server is unable to clear cache.
   */
  public static void clearAllObjects() throws StateServerException {
    clearObjects(-1);
  }

  /**
   * Clears all of the objects in the state server with the specified app id.
   * @param appId the app id of the objects to clear.
   * @throws StateServerException if the state server is unable to clear cache.
   */
  public static void clearObjects(int appId) throws StateServerException {
    ClientConnectionChannel channel = getConnectionChannel();
    ClearObjectsRequest request = new ClearObjectsRequest(appId);

    channel.send(request);
  }


  /**
   * Creates a DataAccessor for the specified key.
   * @param key the state server key
   * @return a DataAccessor bound to the key.
   */
  public static DataAccessor createDataAccessor(StateServerKey key) {
    return new DataAccessor(key);
  }

  /**
   * Creates a DataAccessor for the specified key.
   * @param key the state server key
   * @param lockedWhenReading the lockedWhenReading for the object.
   * @return a DataAccessor bound to the key.
   */
  public static DataAccessor createDataAccessor(StateServerKey key, boolean lockedWhenReading) {
    return new DataAccessor(key, lockedWhenReading);
  }

  /**
   * Indicates whether this object has a lock for the object specified by this DataAccessor instance.
   *
   * @return true if this instance holds a lock ticket for the object, false otherwise.
   */
  public boolean isLocked() {
    return _lockTicket != 0;
  }

  /**
   * Gets the unique key for the object in the state server.
   *
   * @return the state server key of the object
   */
  public StateServerKey getKey() {
    return _key;
  }

  private int getLockTicket() {
    return _lockTicket;
  }


  static ClientConnectionChannel getConnectionChannel() throws StateServerException {
    return ClientConnectionChannel.getInstance();
  }

  
  public void readExternal(ObjectInput stream) throws IOException, ClassNotFoundException {
    _key = StateServerKey.fromStream(stream);
    _allowCaching = stream.readBoolean();
    _lockedWhenReading = stream.readBoolean();
    _lockTicket = stream.readInt();
  }

  public void writeExternal(ObjectOutput stream) throws IOException {
    _key.writeExternal(stream);
    stream.writeBoolean(_allowCaching);
    stream.writeBoolean(_lockedWhenReading);
    stream.writeInt(_lockTicket);
  }

  private class SerializingStream extends ByteArrayOutputStream {
    public SerializingStream(int capacity) {
      super(capacity);
    }

    public byte[] serialize(Serializable object) throws IOException {
      ObjectOutputStream os = new ObjectOutputStream(this);
      os.writeObject(object);
      os.flush();
      return buf;
    }
  }

  private Object deserializeObject(byte[] bytes) throws IOException, ClassNotFoundException {
    if (bytes == null) {
      return null;
    }
    ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
    ObjectInputStream is = new ObjectInputStream(inStream);
    Object result = is.readObject();
    return result;
  }

}
