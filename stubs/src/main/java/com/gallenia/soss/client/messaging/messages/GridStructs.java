// Stand-in for the store server: reads and builds the invoke structs of the invocation grids.
package com.gallenia.soss.client.messaging.messages;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Lives in the client's package so the stand-in (GridManager, QueryEngine) can use the package-private
 * SossIndexList header, SossInvokeParams and InvokeResultStruct.
 */
public final class GridStructs {
    /**
     * Size of the SossInvokeParams that starts an invoke event body and an INVDONE/SMIDONE body.
     */
    public static final int PARAMS_SIZE = SossInvokeParams.deserialize(new byte[4096]).size();
    /**
     * Size of the SossIndexList header that starts an INVOKE body; index specs or a query blob follow it.
     */
    public static final int INDEX_HEADER_SIZE = new SossIndexList.SossIndexHeader().size();
    private static final SossInvokeParams LAYOUT = SossInvokeParams.deserialize(new byte[PARAMS_SIZE]);
    private static final int RESULTS_KEY = LAYOUT.results_key.getByteBufferPosition();

    private GridStructs() {
    }

    /**
     * The invoke header at the start of an INVOKE body: {reserved (2 invoke, 3 single object),
     * app id, timeout in seconds, grid id}.
     */
    public static int[] header(byte[] body) {
        SossIndexList.SossIndexHeader h = new SossIndexList.SossIndexHeader();
        h.deserialize(ByteBuffer.wrap(body));
        return new int[]{h.reserved.get(), h.app_id.get(), h.invoke_timeout.get(), h.invgrid_id.get()};
    }

    /**
     * Body of an invoke event: SossInvokeParams holding the request's invoke header, the number of
     * keys and the result keys, followed by the request's trailing parameter bytes.
     */
    public static byte[] event(byte[] body, int paramBytes, int numKeys, byte[] resultsKey, byte[] exceptionsKey) {
        SossInvokeParams p = SossInvokeParams.deserialize(new byte[PARAMS_SIZE]);
        p.num_keys.set(numKeys);
        byte[] out = Arrays.copyOf(p.array(), PARAMS_SIZE + paramBytes);
        System.arraycopy(resultsKey, 0, out, RESULTS_KEY, 40);
        System.arraycopy(exceptionsKey, 0, out, p.exceptions_key.getByteBufferPosition(), 40);
        System.arraycopy(body, 0, out, p.req_hdr.getByteBufferPosition(), p.req_hdr.size());
        System.arraycopy(body, body.length - paramBytes, out, PARAMS_SIZE, paramBytes);
        return out;
    }

    /**
     * The results key of an INVDONE/SMIDONE body, which names the invoke it completes.
     */
    public static byte[] resultsKey(byte[] body) {
        return Arrays.copyOfRange(body, RESULTS_KEY, RESULTS_KEY + 40);
    }

    /**
     * {num_successful, num_failed} of an INVDONE/SMIDONE body.
     */
    public static int[] counts(byte[] body) {
        SossInvokeParams p = SossInvokeParams.deserialize(body);
        return new int[]{p.getNumSuccessful(), p.getNumFailed()};
    }

    /**
     * Body of the INVOKE reply: InvokeResultStruct, then the result bytes of a single-object
     * invoke (reserved 3, null results key).
     */
    public static byte[] result(boolean single, int successful, int failed, byte[] resultsKey, byte[] exceptionsKey, byte[] smiResult) {
        InvokeResultStruct r = InvokeResultStruct.deserialize(new byte[256]);
        r.reserved.set(single ? 3 : 0);
        r.num_successful.set(successful);
        r.num_failed.set(failed);
        byte[] out = Arrays.copyOf(r.array(), r.size() + smiResult.length);
        System.arraycopy(resultsKey, 0, out, r.results_key.getByteBufferPosition(), 40);
        System.arraycopy(exceptionsKey, 0, out, r.exceptions_key.getByteBufferPosition(), 40);
        System.arraycopy(smiResult, 0, out, r.size(), smiResult.length);
        return out;
    }
}
