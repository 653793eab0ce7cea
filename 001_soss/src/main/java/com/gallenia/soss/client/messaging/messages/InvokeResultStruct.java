package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.util.SossStruct;

import java.nio.ByteBuffer;

/**
 * Four 32-bit ints, then the results and exceptions keys. Any bytes beyond size() are an inline
 * SMI result.
 */
class InvokeResultStruct extends SossStruct {
    Signed32 reserved = new Signed32();
    Signed32 num_successful = new Signed32();
    Signed32 num_failed = new Signed32();
    Signed32 reserved1 = new Signed32();
    SossObjKey results_key = inner(new SossObjKey());
    SossObjKey exceptions_key = inner(new SossObjKey());
    byte[] bytes;

    private InvokeResultStruct(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        deserialize(buf);
        // Keeps the whole array so getResult can read past the fixed fields.
        this.bytes = bytes;
    }

    static InvokeResultStruct deserialize(byte[] bytes) {
        return new InvokeResultStruct(bytes);
    }

    public int getNumSuccessful() {
        return num_successful.get();
    }

    public int getNumFailed() {
        return num_failed.get();
    }

    public StateServerKey getResultsKey() throws StateServerException {
        // A null results key maps to null. The exceptions key is wrapped without that check.
        if (results_key.isNullKey()) return null;
        return new StateServerKey(results_key);
    }

    public StateServerKey getExceptionsKey() throws StateServerException {
        return new StateServerKey(exceptions_key);
    }

    public boolean isSMIResult() {
        return reserved.get() == 3; //If this is an SMI result, the reserved will be set to 3.
    }

    /**
     * Returns the result carried by an SMI reply, or null if there is none or it can't be deserialized.
     *
     * @param customSerializer serializer used for the result
     * @return the result object or null
     */
    public Object getResult(CustomSerializer customSerializer) {
        // Example: 20 bytes beyond size(), a null results key and reserved == 3 means those 20
        // bytes are deserialized. If any condition fails, or deserialization throws, the result is
        // null.
        if (bytes.length > size() && results_key.isNullKey() && isSMIResult()) { // if we have bytes and results key is null, the remaining bytes are the result data.
            try {
                return ObjectArray.deserialize(bytes, size(), bytes.length - size(), customSerializer);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
