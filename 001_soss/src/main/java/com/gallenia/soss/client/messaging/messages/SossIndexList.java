/*
 * Builds the variable part of index-query and invoke messages as a pooled struct, with up to eight
 * instances recycled. Each static factory takes an instance with its app id set, chains add steps
 * that fill header fields (operation in reserved, match mode in reserved1, index specs, invoke
 * ops, parameter placement, grid id, special flag), and ends with calculateSize. calculateSize
 * fixes how many bytes serialize writes: the struct prefix, then any blob, then any appended
 * parameter bytes. A parameter too large to sit inline or to append is stored as its own object,
 * and deleteParamObject removes it.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.IndexValue;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.DataAccessor;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.pmi.InvokableList;
import com.gallenia.soss.client.query.Blob;
import com.gallenia.soss.client.query.TypedIndexCollection;
import com.gallenia.soss.client.util.EventSerializer;
import com.gallenia.soss.client.util.RecyclableResource;
import com.gallenia.soss.client.util.ResourceFactory;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.Struct;
import com.gallenia.soss.client.util.StructRecycler;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.UUID;

final class SossIndexList extends SossStruct implements RecyclableResource {
    /**
     * Read once at class load; any value other than "true" turns off the appended-parameter path
     * for non-SMI requests.
     */
    private static final boolean immediateParamsForPMI = "true".equals(System.getProperty("soss.client.pmi.immediateparams", "true"));
    /**
     * Exclusive upper bound, in bytes, on a parameter that may be appended after the struct.
     */
    private static final int maxImmediateParamSize = 65536;

    private static final int MAX_RECYCLED_METADATA_COUNT = 8;
    private static final StructRecycler<SossIndexList> _metadataRecycler =
            new StructRecycler<SossIndexList>(
                    new ResourceFactory<SossIndexList>() {
                        public SossIndexList getNewResource() {
                            return new SossIndexList();
                        }
                    }, MAX_RECYCLED_METADATA_COUNT);

    // Layout of the index list message header
    static class SossIndexHeader extends SossStruct {
        Struct.Signed32 reserved = new Struct.Signed32();
        Struct.Signed32 app_id = new Struct.Signed32();
        Struct.Signed32 num_index = new Struct.Signed32();
        Struct.Signed32 reserved1 = new Struct.Signed32();
        Struct.Signed64 invoke_op = new Struct.Signed64();
        Struct.Signed64 merge_op = new Struct.Signed64();
        Struct.Signed32 invoke_timeout = new Struct.Signed32();
        Struct.Signed32 event_app_id = new Struct.Signed32();
        Struct.Signed8 immediate_params = new Struct.Signed8();
        Struct.Bool immediate_query_spec = new Struct.Bool();
        Struct.Signed16 num_result_objects = new Struct.Signed16();
        Struct.Signed32 reserved5 = new Struct.Signed32();
        /**
         * Meaning depends on immediate_params: with 1 it holds the parameter bytes, with 2 its app
         * id carries the appended parameter length, and with 0 it is the key of a stored parameter
         * object.
         */
        SossObjKey params_key = inner(new SossObjKey());
        Struct.Signed32 invgrid_id = new Struct.Signed32();

        Struct.Signed16 reserved3 = new Struct.Signed16();
        Struct.Signed16 reserved4 = new Struct.Signed16();

        Struct.Bool req_verno = new Struct.Bool();
        Struct.Unsigned8 req_special = new Struct.Unsigned8();

        Struct.Signed16 reserved7 = new Struct.Signed16();

    }

    private SossIndexHeader hdr = inner(new SossIndexHeader());
    private Blob blob;

    /**
     * Specs follow the header in the struct and are filled from slot 0. At most 8 non-null index
     * values can be copied, one per slot.
     */
    private SossIndexSpec[] specs = array(
            new SossIndexSpec[8],
            new Struct.InstanceFactory<SossIndexSpec>() {
                public SossIndexSpec createInstance() {
                    return new SossIndexSpec();
                }
            });
    private int _indexSpecCount = 0;
    private boolean isSMIInvoke = false;
    private DataAccessor paramDA = null;
    private ObjectArray SMIParamArray = null;
    /**
     * Set only by calculateSize. Until it runs they are 0, and serialize writes nothing from this
     * struct.
     */
    int structSize = 0;
    int blobSize = 0;
    int paramDataSize = 0;

    private SossIndexList() {
    }

    public void initialize() {
    }

    /**
     * Clears the builder state and the header's scalar fields so a reused instance does not carry
     * the previous request's operation, counts or parameter.
     */
    public void conditionResource() {
        _indexSpecCount = 0;
        blob = null;
        //Safe to initialize these pointers here-- 
        //we don't need the query data in DA requests
        paramDA = null;
        isSMIInvoke = false;
        SMIParamArray = null;
        structSize = 0;
        blobSize = 0;
        paramDataSize = 0;
        hdr.reserved.set(0);
        hdr.app_id.set(0);
        hdr.num_index.set(0);
        hdr.reserved1.set(0);
        hdr.invoke_op.set(0);
        hdr.merge_op.set(0);
        hdr.invoke_timeout.set(0);
        hdr.event_app_id.set(0);
        hdr.immediate_params.set((byte) 0);
        hdr.immediate_query_spec.set(false);
        hdr.num_result_objects.set((short) 0);
        hdr.reserved5.set(0);
        hdr.invgrid_id.set(0);
        hdr.reserved3.set((short) 0);
        hdr.reserved4.set((short) 0);
        hdr.req_verno.set(false);
        hdr.req_special.set((short) 0);
        hdr.reserved7.set((short) 0);

    }

    public void recycle() {
        _metadataRecycler.releaseResource(this);
    }

    /**
     * Every factory starts here. app_id is set before any add step because addInvoke reads it to
     * register the class.
     */
    private static SossIndexList getInstance(int appId) {
        SossIndexList indexList = _metadataRecycler.getResource();
        indexList.hdr.app_id.set(appId);
        return indexList;
    }

    //
    // Multi-step factory
    //
    private SossIndexList addQuery(boolean matchAll, IndexCollection indexCollection, boolean count) {
        hdr.reserved.set(count
                ? 4
                : 1);
        hdr.reserved1.set(matchAll
                ? 1
                : 0);

        int specCount = 0;
        byte[] structBytes = array();
        // Locks the collection so its size and entries stay consistent while they are copied.
        synchronized (indexCollection) {
            for (int i = 0; i < indexCollection.size(); i++) {
                IndexValue iv = indexCollection.get(i);
                if (iv != null) {
                    // Specs are packed densely but record their original position: values at
                    // positions 0 and 5 fill specs 0 and 1 with index 0 and 5, and the count
                    // becomes 2.
                    SossIndexSpec indexSpec = specs[specCount++];
                    indexSpec.flags.set(1);
                    indexSpec.index.set(i);
                    // Value bytes go straight into this struct's backing array at the spec's value
                    // offset.
                    iv.CopyTo(structBytes, indexSpec.value.getByteBufferPosition());
                }
            }
        }
        setIndexSpecCount(specCount);
        return this;
    }

    private SossIndexList addQuery(Blob blob, boolean count) {
        this.hdr.reserved.set(count
                ? 4
                : 1);
        // 2 marks the blob form, distinct from the 0 or 1 matchAll values written by the other
        // addQuery.
        this.hdr.reserved1.set(2);

        this.blob = blob;
        // setup runs before blob.size() is read for the spec count.
        this.blob.setup();

        setIndexSpecCount(blob.size());
        return this;
    }

    private SossIndexList addSMI(StateServerKey key, MessageHeader header) {
        // In the SMI factories this runs after addInvoke, so 3 replaces the 2 that addInvoke
        // wrote.
        this.hdr.reserved.set(3);

        // Process just this one object
        this.hdr.num_index.set(1);
        // Must be set before addParamObject, which forces the appended-parameter path for SMI.
        isSMIInvoke = true;

        // The target object's key travels in the message header, not in this struct.
        header.setKey(key);
        return this;
    }

    private SossIndexList addIG(int ig) {
        hdr.invgrid_id.set(ig);
        return this;
    }

    private SossIndexList addParamObject(Serializable param) throws StateServerException {
        ObjectArray oa = new ObjectArray(param,
                // Use our custom serializer for events
                (param instanceof Event) ? new EventSerializer() : null);
        // Three placements. A non-Event smaller than params_key is copied into it (flag 1). If
        // not, a parameter under 65536 bytes with the property on, or any SMI parameter, is
        // appended after the struct (flag 2). Otherwise it is stored as a new object and
        // referenced by key (flag 0). A 100000-byte non-SMI parameter takes the last path.
        if (oa.count < hdr.params_key.size() && !(param instanceof Event)) {
            // Put the param right here in this message
            hdr.params_key.set(oa);
            hdr.immediate_params.set((byte) 1);
        } else if ((immediateParamsForPMI && oa.count < maxImmediateParamSize) ||
                isSMIInvoke) {
            // we force the query to be immediate in the SMI case to ensure consistency between
            // operatino message and query.
            SMIParamArray = oa;
            // Put the param in a second message
            hdr.immediate_params.set((byte) 2);
            // the key's app ID carries the param size
            hdr.params_key.replaceAppId(oa.count);
        } else {
            // A fresh random key is tried until a put with objectMustNotExist succeeds. OBJ_EXISTS
            // means the key collided and triggers a retry; any other status is rethrown.
            boolean retry = true;
            while (retry) {
                StateServerKey paramKey = new StateServerKey(
                        805306368,
                        new int[]{-1111678687, -1111680743, 0, 0},
                        UUID.randomUUID());
                // Kept so deleteParamObject can remove the stored parameter later.
                paramDA = new DataAccessor(paramKey);

                PutObjectRequestBuilder request = new PutObjectRequestBuilder(paramKey);
                request.objectMustNotExist(true).withCreatePolicy(new CreatePolicy(TimeSpan.INFINITE_TIMEOUT));
                try {
                    paramDA.doPutObjectArrayRequest(oa, request);
                    retry = false;
                } catch (StateServerException e) {
                    if(StatusCodes.OBJ_EXISTS.equals(e.getStatusCode())) {
                        retry = true;
                    } else {
                        throw e;
                    }
                }
            }
            // Put this parameter object at the correct place in the message
            hdr.params_key.set(paramDA.getKey());
            hdr.immediate_params.set((byte) 0);
        }
        return this;
    }

    private SossIndexList addInvoke(Class<? extends Invokable> processingClass, int timeout)
            throws StateServerException {
        hdr.reserved.set(2);

        int appId = hdr.app_id.get();

        // Registers the class name under the app id that getInstance set. The returned op is used
        // as both the invoke and the merge op.
        long invokeOp = InvokableList.registerInvokable(appId, processingClass.getName());

        hdr.invoke_op.set(invokeOp);
        // addInvoke reads app_id here to register the class. This also overwrites the reserved
        // value written by an earlier addQuery with 2, while reserved1 and the specs are kept.
        hdr.merge_op.set(invokeOp);
        hdr.invoke_timeout.set(timeout);

        hdr.req_verno.set(true);

        return this;
    }

    private SossIndexList addInvoke(long invokeOp, int timeout)
            throws StateServerException {

        hdr.reserved.set(2);

        hdr.app_id.get();

        // Same as the class form, but the op is already known, so nothing is registered.
        hdr.invoke_op.set(invokeOp);
        hdr.merge_op.set(invokeOp);
        hdr.invoke_timeout.set(timeout);

        hdr.req_verno.set(true);

        return this;
    }

    private SossIndexList addInvokeNullMerge(long invokeOp, int timeout)
            throws StateServerException {

        hdr.reserved.set(2);

        hdr.app_id.get();

        hdr.invoke_op.set(invokeOp);
        // Merge op 0 where addInvoke would repeat the invoke op.
        hdr.merge_op.set(0);
        hdr.invoke_timeout.set(timeout);

        hdr.req_verno.set(true);

        return this;
    }

    /**
     * invoke_op and merge_op keep the 0 left by conditionResource.
     */
    private SossIndexList addInvokeNoOp(int timeout) {

        hdr.reserved.set(2);
        hdr.invoke_timeout.set(timeout);

        hdr.req_verno.set(true);

        return this;
    }

    private SossIndexList addRequestSpecial(byte special) throws StateServerException {
        // The byte is widened for the unsigned 8-bit field; the factories pass 1, 2 or 3.
        hdr.req_special.set((short) special);
        return this;
    }


    /**
     * Must run last in every chain, after the spec count and parameter path are fixed. With a
     * blob, only the header bytes up to specs[0] go out and the blob follows. With all 8 specs
     * used, the whole struct goes out. Otherwise the struct is cut at the first unused spec: 3
     * specs send the bytes before specs[3]. Invoke-once and SMI leave the spec count at 0, so only
     * the header bytes are sent.
     */
    private SossIndexList calculateSize() {
        structSize = 0;
        blobSize = 0;
        paramDataSize = 0;
        if (blob != null) {
            blobSize = blob.size();
            structSize = specs[0].getByteBufferPosition();
        } else if (getIndexSpecCount() == 8) {
            // Only case where we send the whole specs array is when all index specs are used
            structSize = size();
        } else {
            // trim the unused index specs off the message
            structSize = specs[getIndexSpecCount()].getByteBufferPosition();
        }
        // Set only on the appended path, so inline and stored parameters add no bytes.
        if (SMIParamArray != null) {
            paramDataSize = SMIParamArray.count;
        }
        return this;
    }

    //
    // Factories
    //
    public static SossIndexList getForQuery(int appId, boolean matchAll, IndexCollection indexCollection, boolean count) {
        return getInstance(appId).addQuery(matchAll, indexCollection, count).calculateSize();
    }

    public static SossIndexList getForQuery(int appId, Blob blob, boolean count) {
        return getInstance(appId).addQuery(blob, count).calculateSize();
    }

    public static SossIndexList getForInvokeOnce(int igId, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        // No query step runs, so the spec count stays 0 and the fixed app id is the one used for
        // registration.
        return getInstance(1073741825)
                .addInvoke(inv, timeout)
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForSostsInvokeOnce(int igId, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        // Same as getForInvokeOnce, with special flag 3.
        return getInstance(1073741825)
                .addInvoke(inv, timeout)
                .addParamObject(param)
                .addIG(igId)
                .addRequestSpecial((byte) 3)
                .calculateSize();
    }

    public static SossIndexList getForPMI(int igId, int appId, boolean matchAll, IndexCollection indexCollection, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        return getInstance(appId)
                .addQuery(matchAll, indexCollection, false)
                .addInvoke(inv, timeout)
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForPMI(int igId, int appId, boolean matchAll, IndexCollection indexCollection, Serializable param, long inv, int timeout) throws StateServerException {
        return getInstance(appId)
                .addQuery(matchAll, indexCollection, false)
                .addInvoke(inv, timeout)
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForInvokeFilter(int igId, int appId, boolean matchAll, IndexCollection indexCollection, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        // Same chain as getForPMI, with special flag 1.
        return getInstance(appId)
                .addQuery(matchAll, indexCollection, false)
                .addInvoke(inv, timeout)
                .addParamObject(param)
                .addIG(igId)
                .addRequestSpecial((byte) 1)
                .calculateSize();
    }

    public static SossIndexList getForPMI(int igId, int appId, TypedIndexCollection tic, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        // Query from a blob built from the typed collection, so specs[0] onward is replaced by the
        // blob bytes.
        return getInstance(appId)
                .addQuery(new Blob(tic), false)
                .addInvoke(inv, timeout)
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForPMI(int igId, int appId, TypedIndexCollection tic, Serializable param, long inv, int timeout) throws StateServerException {
        return getInstance(appId)
                .addQuery(new Blob(tic), false)
                .addInvoke(inv, timeout)
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForPMINullMerge(int igId, int appId, boolean matchAll, IndexCollection indexCollection, Serializable param, long inv, int timeout, boolean nullMerge) throws StateServerException {
        SossIndexList indexList = getInstance(appId).addQuery(matchAll, indexCollection, false);
        // nullMerge picks a merge op of 0 instead of repeating the invoke op.
        return (nullMerge ? indexList.addInvokeNullMerge(inv, timeout) : indexList.addInvoke(inv, timeout))
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForSMI(int igId, int appId, com.gallenia.soss.client.da.StateServerKey key, Serializable param, Class<? extends Invokable> inv, int timeout, MessageHeader header) throws StateServerException {
        // addSMI runs between addInvoke and addParamObject, so reserved ends at 3 and the
        // parameter is appended.
        return getInstance(appId)
                .addInvoke(inv, timeout)
                .addSMI(key, header)
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForSMI(int igId, int appId, com.gallenia.soss.client.da.StateServerKey key, Serializable param, long inv, int timeout, MessageHeader header) throws StateServerException {
        return getInstance(appId)
                .addInvoke(inv, timeout)
                .addSMI(key, header)
                .addParamObject(param)
                .addIG(igId)
                .calculateSize();
    }

    public static SossIndexList getForPostEvent(int igId, int appId, com.gallenia.soss.client.da.StateServerKey key, Serializable param, int timeout, MessageHeader header) throws StateServerException {
        // No invoke op is set; with special flag 2 and the SMI path, the parameter (Events via
        // EventSerializer) is appended after the struct.
        return getInstance(appId)
                .addInvokeNoOp(timeout)
                .addSMI(key, header)
                .addParamObject(param)
                .addIG(igId)
                .addRequestSpecial((byte) 2)
                .calculateSize();
    }

    int getIndexSpecCount() {
        return _indexSpecCount;
    }

    public void deleteParamObject() throws StateServerException {
        // Only the stored-object path sets paramDA. conditionResource clears it, so this must be
        // called before the instance is recycled.
        if (paramDA != null) {
            paramDA.delete();
        }
    }

    private void setIndexSpecCount(int indexSpecCount) {
        // Keeps the header count and local count equal. addSMI writes num_index directly, so for
        // SMI the header says 1 while the local count stays 0.
        hdr.num_index.set(indexSpecCount);
        this._indexSpecCount = indexSpecCount;
    }

    int getVariableSize() {
        // Exactly the number of bytes serialize writes.
        return structSize + blobSize + paramDataSize;
    }

    int getParamDataSize() {
        return paramDataSize;
    }

    @Override
    public void serialize(ByteBuffer buf) {
        // The buffer needs getVariableSize() bytes of room. The struct prefix is written first,
        // then the blob, then the appended parameter.
        buf.put(this.array(), 0, structSize);
        if (blob != null) {
            blob.serialize(buf);
        }
        if (SMIParamArray != null) {
            buf.put(this.SMIParamArray.bytes, 0, paramDataSize);
        }
    }
}
