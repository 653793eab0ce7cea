/*
 * Decodes an invoke request from a byte array and exposes its values, many of them read from the
 * nested req_hdr index header. The results and exceptions keys come back as new StateServerKey
 * objects. Parameters are located by the header's immediate_params mode: 0 means they are stored
 * under params_key, 1 means their bytes sit in place of params_key, and 2 means they follow this
 * struct in the same array. The raw array is kept so that mode 2 can read past the struct's own
 * size.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.Struct;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SossInvokeParams extends SossStruct {

    Struct.Signed32 code = new Struct.Signed32();
    Struct.Signed32 host_index = new Struct.Signed32();
    Struct.Signed32 merge_mask = new Struct.Signed32();
    Struct.Signed32 merge_succ = new Struct.Signed32();
    Struct.Signed32 num_keys = new Struct.Signed32();
    Struct.Signed32 num_successful = new Struct.Signed32();
    Struct.Signed32 num_failed = new Struct.Signed32();
    Struct.Bool local_done = new Struct.Bool();

    Struct.Bool null_results = new Struct.Bool();
    Struct.Signed8 nhosts_done = new Struct.Signed8();
    Struct.Bool reserved1 = new Struct.Bool();
    Struct.Signed64 source0 = new Struct.Signed64();

    Struct.Signed64 source1 = new Struct.Signed64();

    SossObjKey results_key = inner(new SossObjKey());
    SossObjKey exceptions_key = inner(new SossObjKey());

    SossIndexList.SossIndexHeader req_hdr = inner(new SossIndexList.SossIndexHeader());   /* call format holds key to params */
    Struct.Signed64 smi_pdata = new Struct.Signed64();
    Struct.Signed32 smi_data_len = new Struct.Signed32();
    Int32[] stormap = array(new Int32[32]);
    Int32[] hostmap = array(new Int32[32]);

    private byte[] _bytes;

    private static Logger logger = LogManager.getLogger(SossInvokeParams.class);

    /**
     * Private, so instances come only from deserialize; the inherited deserialize fills the
     * declared fields from the wrapped array, and _bytes is kept for the trailing-parameter case.
     */
    private SossInvokeParams(byte[] bytes) {

        _bytes = bytes;
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        deserialize(buf);
    }

    static SossInvokeParams deserialize(byte[] bytes) {
        return new SossInvokeParams(bytes);

    }

    public int getAppId() {
        return req_hdr.app_id.get();
    }

    public long getInvokeOp() {
        return req_hdr.invoke_op.get();
    }

    public long getNumKeys() {
        return num_keys.get();
    }

    public long getInvokeTimeout() {
        return req_hdr.invoke_timeout.get();
    }

    public int getHostId() {
        return host_index.get();
    }

    // req_special value 2 marks an SMI event
    public boolean getIsSmiEvent() {
        return req_hdr.req_special.get() == 2;
    }

    // params are held under params_key only when not sent immediately (0)
    public StateServerKey getParamsKey() throws StateServerException {
        // Any nonzero mode yields null here, not just modes 1 and 2.
        return  getImmediateParams() == 0
                ? new StateServerKey(req_hdr.params_key)
                : null;
    }

    /**
     * A decode exception does not propagate: it is logged and turned into null, the same result as
     * an unrecognised mode.
     */
    public Object getImmediateParamValue(CustomSerializer paramSerializer) throws StateServerException {
        try {
            // 1: params stored in place of params_key; 2: params follow this struct
            if (getImmediateParams() == 1) {
                // Decodes from the backing array of params_key's buffer, starting at that struct's
                // position and spanning exactly its size.
                return ObjectArray.deserialize(req_hdr.params_key.getByteBuffer().array(),
                        req_hdr.params_key.getByteBufferPosition(),
                        req_hdr.params_key.size(),
                        paramSerializer);
            } else if (getImmediateParams() == 2) {
                // Example: if this.size() were 400 and the array 520 bytes long, the parameters
                // would be the 120 bytes starting at offset 400.
                return ObjectArray.deserialize(_bytes, this.size(),
                        _bytes.length - this.size(),
                        paramSerializer);
            } else {
                return null;
            }
        }
        catch (Exception e) {
            // This catch is reached only from modes 1 and 2, where getParamsKey returns null, so
            // the logged params key reads as null.
            logger.info("PMI parameter deserialization failed. Immediate = " + getImmediateParams() + "; Params key = " + getParamsKey() + ", Num keys = " + getNumKeys(), e);
            return null;
        }
    }

    /**
     * Each call builds a new StateServerKey from the embedded struct.
     */
    public StateServerKey getResultsKey() throws StateServerException {
        return new StateServerKey(results_key);
    }

    public StateServerKey getExceptionsKey() throws StateServerException {
        return new StateServerKey(exceptions_key);
    }

    public int getImmediateParams() {
        return req_hdr.immediate_params.get();
    }

    public void setNumSuccessful(int num_successful) {
        this.num_successful.set(num_successful);
    }

    public void setNumFailed(int num_failed) {
        this.num_failed.set(num_failed);
    }

    public int getNumSuccessful() {
        return this.num_successful.get();
    }

    public int getNumFailed() {
        return this.num_failed.get();
    }
}
