/*
 * Collects put options through fluent setters, checks their combinations in verify, and turns them
 * plus a byte range into a PutObjectRequest. The type parameter lets subclasses such as
 * PutRequestParameters chain setters and get their own type back. Building also reads the object's
 * indexed properties when an object instance comes with the bytes. Every option is passed
 * unchanged to the PutObjectRequest constructor, which encodes them into header fields and flags.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.query.ClassStructureParsingException;
import com.gallenia.soss.client.query.IndexPropertyManager;
import com.gallenia.soss.client.query.TypedIndexCollection;

import java.nio.ByteBuffer;

public class PutObjectRequestBuilder<T extends PutObjectRequestBuilder> {

    /**
     * Key of the object to store; fixed at construction.
     */
    private final StateServerKey key;

    /**
     * Stays null unless withCreatePolicy is called; a null policy makes the request use an
     * infinite timeout and allows a version in param2.
     */
    private CreatePolicy createPolicy;
    private ObjectMetadata metadata;
    private boolean enableAsyncWriteThrough = false;
    private boolean objectMustExist = false;
    private boolean updateLockedObject = false;
    private boolean unlockOnUpdate = false;
    private boolean updateIfSameVersion = false;
    private boolean objectMustNotExist = false;
    private boolean putLockOnCreate = false;
    private boolean isHServerRequest = false;
    /**
     * Defaults to true; false adds the replication-disabled flag.
     */
    private boolean enableReplication = true;
    private int numberOfKeys = 0;
    private int serverChunkSize = 0;
    /**
     * Zero means no ticket; a locking request then gets a new ticket from the header.
     */
    private int lockTicket = 0;
    private boolean hasVersion = false;
    private int version = 0;

    /**
     * Index values read from the object during a build; not read when the array carries no object
     * instance.
     */
    private TypedIndexCollection tic;

    public PutObjectRequestBuilder(StateServerKey key){
        this.key = key;
    }


    /**
     * Unchecked cast to the subclass type; it is valid when T is the concrete builder class, as in
     * PutRequestParameters.
     */
    private T itself() {
        return (T) this;
    }

    public T enableReplication(boolean enableReplication){
        this.enableReplication = enableReplication;
        return itself();
    }

    /**
     * Rejects null, so the only way to have no create policy is to never call this method.
     */
    public T withCreatePolicy(CreatePolicy createPolicy) {
        if (createPolicy == null)
            throw new NullPointerException("CreatePolicy cannot be null");

        this.createPolicy = createPolicy;
        return itself();
    }

    public T withMetadata(ObjectMetadata metadata) {
        this.metadata = metadata;
        return itself();
    }

    public T enableAsyncWriteThrough(boolean enableAsyncWriteThrough){
        this.enableAsyncWriteThrough = enableAsyncWriteThrough;
        return itself();
    }

    public T objectMustExist(boolean objectMustExist){
        this.objectMustExist = objectMustExist;
        return itself();
    }

    public T updateLockedObject(boolean updateLockedObject){
        this.updateLockedObject = updateLockedObject;
        return itself();
    }

    public T unlockOnUpdate(boolean unlockOnUpdate){
        this.unlockOnUpdate = unlockOnUpdate;
        return itself();
    }

    public T updateIfSameVersion(boolean updateIfSameVersion){
        this.updateIfSameVersion = updateIfSameVersion;
        return itself();
    }

    public T objectMustNotExist(boolean objectMustNotExist){
        this.objectMustNotExist = objectMustNotExist;
        return itself();
    }

    public T putLockOnCreate(boolean putLockOnCreate){
        this.putLockOnCreate = putLockOnCreate;
        return itself();
    }

    public T withLockTicket(int lockTicket){
        this.lockTicket = lockTicket;
        return itself();
    }

    public T hasVersion(boolean hasVersion){
        this.hasVersion = hasVersion;
        return itself();
    }

    public T withVersion(int version){
        this.version = version;
        return itself();
    }

    /**
     * Marks the request as a key-value chunk request; numberOfKeys goes to header param3 and
     * serverChunkSize to reserved0.
     */
    public T withKeyValueChunk(int numberOfKeys, int serverChunkSize){
        this.isHServerRequest = true;
        this.numberOfKeys = numberOfKeys;
        this.serverChunkSize = serverChunkSize;
        return itself();
    }
    /**
     * Same as above, but keeps any chunk size set earlier, which is zero by default.
     */
    public T withKeyValueChunk(int numberOfKeys) {
        this.isHServerRequest = true;
        this.numberOfKeys = numberOfKeys;
        return itself();
    }


    /**
     * Options are checked first, so invalid combinations throw IllegalArgumentException before any
     * index parsing.
     */
    public PutObjectRequest buildPutObjectRequest(ObjectArray objArr) throws StateServerException {
        verify();

        try {
            // Index parsing failures are rethrown as a StateServerException with OP_FAILED status.
            if(objArr.obj != null)
                tic = IndexPropertyManager.getInstance(objArr.obj.getClass()).getIndexedProperties(objArr.obj);
        }catch (ClassStructureParsingException e){
            throw new StateServerException(StatusCodes.OP_FAILED, "Object has incorrect index value(s)", e);
        }

        // Wraps the caller's array without copying; offset becomes the position and count the
        // remaining length.
        return new PutObjectRequest(key,
                createPolicy,
                ByteBuffer.wrap(objArr.bytes, objArr.offset, objArr.count),
                metadata,
                enableAsyncWriteThrough,
                objectMustExist,
                updateLockedObject,
                unlockOnUpdate,
                updateIfSameVersion,
                objectMustNotExist,
                putLockOnCreate,
                isHServerRequest,
                enableReplication,
                numberOfKeys,
                serverChunkSize,
                lockTicket,
                hasVersion,
                version,
                tic);
    }

    public PutObjectRequest buildPutObjectRequest(byte[] bytes, int offset, int count)
            throws StateServerException {
        return buildPutObjectRequest(new ObjectArray(bytes, offset, count));
    }

    /**
     * Rules enforced: must-exist and must-not-exist exclude each other; updating a locked object
     * needs must-exist and a positive lock ticket; lock-on-create needs must-not-exist and
     * excludes unlock-on-update; update-if-same-version needs both hasVersion and must-exist.
     * Example: putLockOnCreate set alone throws, because must-not-exist is false.
     */
    private void verify(){
        if(this.objectMustExist && this.objectMustNotExist)
            throw  new IllegalArgumentException("ObjectMustExist and ObjectMustNotExist can not be set simultaneously");

        if(this.updateLockedObject){
            if(!this.objectMustExist)
                throw new IllegalArgumentException("ObjectMustExist must be set to TRUE for UpdateLockedObject request");
            if(this.lockTicket <= 0)
                throw new IllegalArgumentException("Lock ticket must be provided for UpdateLockedObject request");
        }

        if(this.putLockOnCreate && !this.objectMustNotExist)
            throw new IllegalArgumentException("PutLockOnCreate option can be used only if object is created but not updated, so " +
                    "ObjectMustNotExist option must be set to TRUE in this case");

        if(this.unlockOnUpdate && this.putLockOnCreate)
            throw new IllegalArgumentException("UnlockOnUpdate and PutLockOnCreate can not be set to TRUE both");

        if(this.updateIfSameVersion){
            if(!this.hasVersion)
                throw new IllegalArgumentException("HasVersion must be set to TRUE if UpdateIfSameVersion option is enabled");
            if(!this.objectMustExist)
                throw new IllegalArgumentException("ObjectMustExist must be set to TRUE for UpdateIfSameVersion request");
        }
    }

    /**
     * These getters overload the setters of the same name by arity and report the current lock
     * options.
     */
    public boolean unlockOnUpdate() { return unlockOnUpdate; }
    public boolean putLockOnCreate() { return putLockOnCreate;}

}
