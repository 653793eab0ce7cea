/*
 * Builds the wire message that stores one object. The constructor folds the caller's options into
 * a bit mask sent as header param1. It also fills in the timeout, the version or refresh interval,
 * the parent keys, the coherency interval, and the lock and auth tickets on a MessageHeader, then
 * records the object buffer as the request body. Optional metadata and an extended block (key
 * string and index values) travel with the body, so getMessageBodySize and serializeBody must
 * agree on which of them are present. getSerializedBody returns the caller's buffer untouched when
 * neither is present, and the reply is built from the incoming header plus the put and locking
 * flags fixed here.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.BackingStoreAsyncPolicy;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.CoherencyPolicy;
import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.NotifyCoherencyPolicy;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.ObjectPreemptionPriority;
import com.gallenia.soss.client.PollingCoherencyPolicy;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.ClientConfiguration;
import com.gallenia.soss.client.messaging.RequestHandler;
import com.gallenia.soss.client.query.TypedIndexCollection;
import com.gallenia.soss.client.util.BitConverter;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.UUID;

/**
 * Represents a single put request message sent to a client gateway.
 */
public final class PutObjectRequest extends RequestWithBody<PutObjectReply> {
    /**
     * Set only when metadata is passed; when present it adds flag 0x10, adds its size to the body
     * size and writes its bytes ahead of the object.
     */
    SossObjMetadata objMetadata;
    /**
     * Created when the key carries a string or index values exist; its header part is written
     * before the metadata and its body part after the object.
     */
    ExtendedDataBlock extBlock;
    /**
     * True only for a plain put that neither requires nor forbids an existing object; handed to
     * the reply.
     */
    boolean isPutReq = false;
    /**
     * True when the request takes a lock, which covers updating a locked object without unlocking
     * and creating with a lock; it decides whether a lock ticket is generated and is handed to the
     * reply.
     */
    boolean isLockingRequest = false;
    /**
     * Kept so getSerializedBody can return the caller's buffer directly when no metadata or
     * extended block has to be written.
     */
    ByteBuffer immediateBody;
    CreatePolicy createPolicy;

    public PutObjectRequest(StateServerKey key,
                            CreatePolicy createInfo,
                            ByteBuffer object,
                            ObjectMetadata metadata,
                            boolean enableAsyncWriteThrough,
                            boolean objectMustExist,
                            boolean updateLockedObject,
                            boolean unlockOnUpdate,
                            boolean updateIfSameVersion,
                            boolean objectMustNotExist,
                            boolean putLockOnCreate,
                            boolean isHServerRequest,
                            boolean  enableReplication,
                            int numberOfKeys,
                            int serverChunkSize,
                            final int lock_ticket,
                            boolean hasVersion,
                            int version,
                            TypedIndexCollection tic)
            throws StateServerException {
        this._key = key;
        this.createPolicy = createInfo;
        MessageTypes requestCode = MessageTypes.CLMSG_PUT_REQ_MSG;

        // The header starts with the caller's lock ticket; zero means none, and a new one is
        // generated further down only for locking requests.
        MessageHeader header = MessageHeader.get(requestCode, key, 0, lock_ticket);
        // request option flags, sent in param1
        int ulong_value = 0;
        if (enableAsyncWriteThrough) {
            ulong_value |= 0x20;
        }
        // The three existence modes are exclusive: must-exist sets 0x200 plus optional lock and
        // version bits, neither sets 8 and marks a plain put, and must-not-exist sets neither bit,
        // only 0x400 when locking on create. Example: must exist, update locked, no unlock,
        // metadata and no create policy give 0x200|0x800|0x10|0x100 = 0xB10.
        if(objectMustExist){
            ulong_value |= 0x200;
            if(updateLockedObject){
                ulong_value |= 0x800;
                isLockingRequest = true;
                // Unlocking on update releases the lock, so the request no longer counts as
                // locking even though 0x800 stays set.
                if(unlockOnUpdate){
                    ulong_value |= 0x1000;
                    isLockingRequest = false;
                }
            }
            if(updateIfSameVersion){
                ulong_value |= 0x2000;
            }
        }
        else if(!objectMustNotExist){
            ulong_value |= 8;
            isPutReq = true;
        }
        else {
            if(putLockOnCreate) {
                ulong_value |= 0x400;
                isLockingRequest = true;
            }
        }

        if (metadata != null) {
            objMetadata = SossObjMetadata.get(metadata);
            ulong_value |= 0x10;
        }

        // Param2 defaults to zero and is overwritten either by the version (no create policy) or
        // by the backing store interval.
        header.setParam2(0);
        // Without a create policy the object gets an infinite timeout and bit 0x100; the version
        // goes into param2 only when hasVersion is set.
        if(createInfo == null) {
            header.setTimeoutSeconds(TimeSpan.INFINITE_TIMEOUT.getSeconds());
            ulong_value |= 0x100;
            if(hasVersion) {
                header.setParam2(version);
            }
        }else {
            ulong_value |= 0x8000;
            header.setTimeoutSeconds(createInfo.getTimeout().getSeconds());

            // Absolute timeout takes precedence over absolute-on-read, so at most one of 0x40 and
            // 0x100000 is set.
            if (createInfo.getAbsoluteTimeout())
                ulong_value |= 0x40;
            else if (createInfo.getAbsoluteTimeoutOnRead()) {
                ulong_value |= 0x100000;
            }

            if (createInfo.getPreemptionPriority() != ObjectPreemptionPriority.NotRemovable)
                ulong_value |= 0x80;

            if (createInfo.getAllowReplication()) {
                ulong_value |= 0x100;
            }

            // RefreshAhead and WriteBehind are tested separately; each puts the backing store
            // interval, in seconds, into param2.
            if (createInfo.getBackingStoreAsyncPolicy() == BackingStoreAsyncPolicy.RefreshAhead) {
                ulong_value |= 1;
                header.setParam2(createInfo.getBackingStoreInterval().getSeconds());
            }
            if (createInfo.getBackingStoreAsyncPolicy() == BackingStoreAsyncPolicy.WriteBehind) {
                ulong_value |= 2;
                header.setParam2(createInfo.getBackingStoreInterval().getSeconds());
            }

            // Only the first two parents fit in the header, as key1 and key2; any further
            // converted keys are not placed in it.
            StateServerKey[] parents = getParentKeys(createInfo.getParents(), key.getAppId());

            if (parents != null && parents.length > 0) {
                header.setKey1(parents[0]);
                if (parents.length > 1)
                    header.setKey2(parents[1]);
            }

            CoherencyPolicy coherencyPolicy = createInfo.getDefaultCoherencyPolicy();
            // Flag 0x80000 is set when the policy allows remote access or the app id is registered
            // for notify override; the override also forces 0x20000 whatever the coherency policy,
            // while a polling policy puts its interval, in seconds, into param4.
            if (createInfo.getAllowRemoteAccess() || ClientConfiguration.appIdRegisteredForNotifyOverride(key.getAppId())) {
                ulong_value |= 0x80000;

                if (coherencyPolicy instanceof NotifyCoherencyPolicy || ClientConfiguration.appIdRegisteredForNotifyOverride(key.getAppId()))//registration based notifications
                {
                    ulong_value |= 0x20000; //register the client
                } else if (coherencyPolicy instanceof PollingCoherencyPolicy) //polling based coherency for any client is configured
                {
                    ulong_value |= 0x10000;
                    header.setParam4(((PollingCoherencyPolicy) coherencyPolicy).getPollingInterval().getSeconds());
                }
            }
        }

        // A key string or index values trigger flag 0x4000 and the extended block that
        // serializeBody writes.
        if(key.hasKeyString()|| tic != null) {
            ulong_value |= 0x4000;
            extBlock = new ExtendedDataBlock(key.getKeyString(), tic);
        }

        // A nonzero ticket from the caller is kept; only a locking request without one gets a
        // fresh ticket.
        if(isLockingRequest && lock_ticket == 0) {
            header.setupNewLockTicket();
        }

        if(isHServerRequest) {
            header.setHServerRequest(true);
            header.setParam3(numberOfKeys);
        }

        // Replication is on by default; bit 0x200000 marks it disabled.
        if(!enableReplication)
            ulong_value |= 0x200000;

        // Param1 is written only after every flag above has been folded in.
        header.setParam1(ulong_value);

        header.setReserved0(serverChunkSize);
        header.setUpAuthTicket(key.getAppId());

        super.setMessageHeader(header);
        // Uses the buffer's backing array, so object must be array-backed and not read-only or
        // array() throws; position is taken as the array offset, which holds for
        // ByteBuffer.wrap(bytes, offset, count), e.g. wrap(b, 16, 100) gives offset 16 and length
        // 100.
        super.setRequestMessageBody(object.array(), object.position(), object.remaining());

        // Total length is computed only after the body, metadata and extended block are all set,
        // since getMessageBodySize sums them; data length counts the object bytes alone.
        header.setTotalLength(getMessageBodySize());
        header.setDataLength(object.remaining());
        immediateBody = object;
    }

    @Override
    public PutObjectReply getReplyMessage(RequestHandler handler, ByteBuffer in)
            throws StateServerException {
        return new PutObjectReply(this,
                MessageHeader.get(in), isPutReq,isLockingRequest);
    }

    @Override
    protected int getMessageBodySize() {
        // Adds the metadata and extended block sizes to the base body size; this must match
        // exactly what serializeBody writes.
        int size = super.getMessageBodySize();
        if (objMetadata != null) {
            size += objMetadata.size();
        }

        if(extBlock != null) {
            size += extBlock.getSize();
        }
        return size;
    }


    @Override
    public ByteBuffer getSerializedBody() {

        // When only the object has to be sent, the caller's buffer is returned as is; otherwise
        // the base class builds the body.
        if(extBlock == null && objMetadata == null && immediateBody != null)
            return immediateBody;

        return super.getSerializedBody();
    }

    @Override
    public void serializeBody(ByteBuffer buf) {
        // Write order is extended block header, metadata, object body, then extended block body;
        // getMessageBodySize counts the same pieces.
        if(extBlock != null)
            extBlock.serialize(buf);

        if (objMetadata != null)
            objMetadata.serialize(buf);

        super.serializeBody(buf);

        if(extBlock != null) {
            extBlock.serializeBody(buf);
        }
    }

    /**
     * Converts each parent identifier to a StateServerKey under the child's app id; a null
     * collection yields null, and any unsupported type throws IllegalArgumentException out of the
     * constructor.
     */
    StateServerKey[] getParentKeys(Collection<?> parentKeys, int appId) throws StateServerException {
        if (parentKeys == null)
            return null;

        StateServerKey[] parentStateServerKeys = new StateServerKey[parentKeys.size()];
        int i = 0;
        for (Object parentKey : parentKeys) {
                //construct a SS key for a parent key
                if (parentKey instanceof String) {
                    // Strings are hashed to form the key bytes and keep the string itself.
                    parentStateServerKeys[i] = new StateServerKey(appId, BitConverter.hashString((String) parentKey), (String) parentKey);
                    parentStateServerKeys[i].setKeyString((String) parentKey);
                } else if (parentKey instanceof UUID) {
                    parentStateServerKeys[i] = new StateServerKey(appId, BitConverter.getBytes((UUID) parentKey), null);
                } else if (parentKey instanceof byte[]) {
                    parentStateServerKeys[i] = new StateServerKey(appId, (byte[]) parentKey, null);
                } else if (parentKey instanceof CachedObjectId) {
                    CachedObjectId key1 = (CachedObjectId) parentKey;
                    // A CachedObjectId supplies its own key unchanged, so its app id is not
                    // replaced by appId.
                    parentStateServerKeys[i] = key1.getKey();
                } else if (parentKey instanceof StateServerKey) {
                    StateServerKey key1 = (StateServerKey) parentKey;
                    // A StateServerKey is rebuilt under appId, keeping its bytes, its string form
                    // and its hashing setting.
                    parentStateServerKeys[i] = new StateServerKey(appId, key1.toByteArray(), key1.toString());
                    parentStateServerKeys[i].setUseKeyHashing(key1.useKeyHashing());
                } else
                    throw new IllegalArgumentException("Types in the parents parameter must be of type string, UUID, byte[], CachedObjectId or StateServerKey");
                i++;
        }

        return parentStateServerKeys;
    }

    @Override
    public String toString() {
        String parent =  super.toString();
        return parent + "PutObjectRequest{" +
                "objMetadata=" + objMetadata +
                "createPolicy= " + createPolicy +
                '}';
    }
}
