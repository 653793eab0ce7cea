package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.ClientConnectionChannel;
import com.gallenia.soss.client.messaging.RequestHandler;
import com.gallenia.soss.client.pmi.InvocationWorker;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Two forms. One adds counts to a completed invoke; the other reports a single invocation (SMI)
 * and carries its result bytes.
 */
final public class InvokeCompleteRequest extends RequestBase<InvokeCompleteReply> {
    private SossInvokeParams params;
    private ObjectArray result = null;
    boolean isSMIRequest = false;
    int resultLength = 0;

    /**
     * Informs the host that the invoke is done on the client side.
     *
     * @param num_successful    number added to the successful count
     * @param num_failed        number added to the failed count
     * @param sossInvokeParams  invoke parameters of the request
     * @throws StateServerException
     */
    public InvokeCompleteRequest(int num_successful, int num_failed, Object sossInvokeParams) throws StateServerException {
        super((StateServerKey) null);
        // The caller's params object is modified in place, so counts accumulate across requests
        // built from the same params. A non-SossInvokeParams argument fails this cast.
        this.params = (SossInvokeParams) sossInvokeParams;

        /* increment the successful count to account for the results key */
        params.setNumSuccessful(params.getNumSuccessful() + num_successful);

        /* setNumFailed doesn't actually increment the failed count, so we increment that here.*/
        params.setNumFailed(params.getNumFailed() + num_failed);

        /* customize the header for this request */
        MessageHeader msgHeader;

        msgHeader = MessageHeader.get(MessageTypes.CLMSG_INVDONE_REQ_MSG);

        /* point the request key at the results key */
        msgHeader.setKey(new StateServerKey(params.results_key));
        // This form carries no result and resultLength is still 0, so data and total length are
        // both just the params size.
        msgHeader.setDataLength(getMessageBodySize());
        msgHeader.setTotalLength(getMessageBodySize());
        // param4 gets the worker count only inside an invocation worker. Otherwise it keeps the
        // value MessageHeader.get gave it.
        if (InvocationWorker.isInvocationWorker())
            msgHeader.setParam4(InvocationWorker.getNumberOfWorkers());
        super.setMessageHeader(msgHeader);
    }

    /**
     * Informs the host that a single method invocation is done, carrying its result.
     */
    public InvokeCompleteRequest(boolean failed, ObjectArray result, Object sossInvokeParams) throws StateServerException {
        super((StateServerKey) null);
        // Must be set before getMessageBodySize runs below. A null result gives a body of params
        // only.
        resultLength = result == null ? 0 : result.count;
        this.params = (SossInvokeParams) sossInvokeParams;
        // These overwrite the counts instead of adding to them, so each message reports exactly
        // one success or one failure.
        params.setNumSuccessful(failed ? 0 : 1);
        params.setNumFailed(failed ? 1 : 0);

        MessageHeader msgHeader;

        /* use the cl msg type for SMI */
        msgHeader = MessageHeader.get(MessageTypes.CLMSG_SMIDONE_REQ_MSG);

        /* point the request key at the results key */
        msgHeader.setKey(new StateServerKey(params.results_key));
        msgHeader.setDataLength(getMessageBodySize());
        // Marks the request so getPreferredHost routes it to the async connect address.
        isSMIRequest = true;
        this.result = result;
        super.setMessageHeader(msgHeader);
    }

    @Override
    protected void serializeBody(ByteBuffer buf) {
        // Body order is params, then the raw result bytes, matching getMessageBodySize.
        params.serialize(buf);
        if (result != null) {
            buf.put(result.bytes, result.offset, result.count);
        }
    }


    @Override
    protected int getMessageBodySize() {
        return params.size() + resultLength;
    }

    @Override
    public void releaseResources() {
        if (params != null) {
            params = null;
        }
        result = null;
        super.releaseResources();
    }

    @Override
    public InvokeCompleteReply getReplyMessage(RequestHandler handler, ByteBuffer replyBuffer) throws StateServerException {
        return new InvokeCompleteReply(this, MessageHeader.get(replyBuffer));
    }

    /**
     * Only the SMI form prefers a host. Null means no preference, and it is also returned when the
     * async address can't be obtained.
     */
    @Override
    public SocketAddress getPreferredHost() {
        if (isSMIRequest) {
            try {
                return ClientConnectionChannel.getInstance().getAsyncConnectAddress();
            } catch (StateServerException e) {
                return null;
            }
        }
        return null;
    }
}
