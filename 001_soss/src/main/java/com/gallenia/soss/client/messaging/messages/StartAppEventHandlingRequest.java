/*
 * Builds the request that registers for events of one application id. The given cookie is stored
 * in the header and kept for later lookup. When the id belongs to an invocation worker, the header
 * also carries a worker flag, the node's worker count, this worker's index and a key built from
 * the app id. getReplyMessage parses the response header into a StartAppEventHandlingReply.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;
import com.gallenia.soss.client.pmi.InvocationWorker;

import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A request to the state server to register the current instance to receive notifications of all
 * events related to a specific application id.
 */
public final class StartAppEventHandlingRequest extends RequestBase<StartAppEventHandlingReply> {

    private long _stateServerEventCookie;

    private static Logger logger = LogManager.getLogger(StartAppEventHandlingRequest.class);

    public StartAppEventHandlingRequest(long stateServerEventCookie,
                                        int appId) throws StateServerException {
        // No key is given to the base; a key is set on the header only in the invocation-worker
        // branch below.
        super(null);
        _stateServerEventCookie = stateServerEventCookie;
        MessageHeader header = MessageHeader.get(MessageTypes.CLMSG_STARTEV_REQ_MSG, appId);
        header.setCookie(stateServerEventCookie);

        if(InvocationWorker.isInvocationWorkerId(appId)){
            logger.debug("Registering for IG event {} {}", InvocationWorker.isInvocationWorkerId(appId), appId);
        }

        // Worker ids need the extra header parameters and key; for any other id the header carries
        // only the message type, app id and cookie.
        if(InvocationWorker.isInvocationWorkerId(appId)){
            header.setParam3(1);//this is an IG worker
            header.setParam4(InvocationWorker.getNumberOfWorkers());//number of IG workers in the node
            header.setParam5(InvocationWorker.getIgWorkerIndex());//index of current worker
            // The first key int is the app id, so each worker id gets its own key; the remaining
            // ints are fixed.
            int[] objId = new int[]{appId, 2, -1111673547, 0x0};
            StateServerKey key = new StateServerKey(805306373, objId, null);

            header.setKey(key);
        }

        setMessageHeader(header);
    }

    @Override
    public StartAppEventHandlingReply getReplyMessage(RequestHandler handler,  ByteBuffer in)
        throws StateServerException {
        // Parses the header from the incoming buffer; the reply constructor then validates it.
        return new StartAppEventHandlingReply(this, MessageHeader.get(in));
    }

    long getStateServerEventCookie() {
        return _stateServerEventCookie;
    }
}
