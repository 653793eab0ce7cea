/*
 * Builds the request sent for grid invocations. Each constructor picks a SossIndexList factory for
 * one kind of call: invoke-once, PMI over an index collection or a typed index collection,
 * null-merge PMI, SMI on a single key, post event, or invoke filter. It then fills a
 * CLMSG_INVOKE_REQ_MSG header whose data and total lengths equal the list's variable size and
 * whose param3 is the list's parameter data size. serializeBody writes that same list,
 * releaseResources frees it, and the reply is built with the stored app id.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.RequestHandler;
import com.gallenia.soss.client.query.TypedIndexCollection;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Also used for invokeFilter.
 */
public final class InvokeRequest extends RequestBase<InvokeReply> {

    /**
     * Holds the whole request body; it is null after releaseResources, and the header sizes, body
     * writing and release all depend on it being set first.
     */
    SossIndexList sossIndexList;
    /**
     * Passed on to InvokeReply, where it selects the custom serializer for an SMI result.
     */
    int appId;

    public InvokeRequest(int igId, Serializable param, Class<? extends Invokable> inv, int timeout, boolean sosts) throws StateServerException {
        super((StateServerKey) null);
        // The sosts flag only selects which invoke-once list factory is used; both paths share the
        // same header setup.
        if (sosts) {
            sossIndexList = SossIndexList.getForSostsInvokeOnce(igId, param, inv, timeout);
        } else {
            sossIndexList = SossIndexList.getForInvokeOnce(igId, param, inv, timeout);
        }
        // Invoke-once uses this fixed app id instead of a caller-supplied one.
        setUpMessageHeader(1073741825);
    }

    public InvokeRequest(int igId, int appId, boolean matchAll, IndexCollection indexCollection, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        super((StateServerKey) null);
        sossIndexList = SossIndexList.getForPMI(igId, appId, matchAll, indexCollection, param, inv, timeout);
        setUpMessageHeader(appId);
    }
    public InvokeRequest(int igId, int appId, TypedIndexCollection tic, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        super((StateServerKey) null);
        sossIndexList = SossIndexList.getForPMI(igId, appId, tic, param, inv, timeout);
        setUpMessageHeader(appId);
    }

    /**
     * These overloads take the invokable as a long instead of a Class and otherwise match the
     * Class-based PMI constructors.
     */
    public InvokeRequest(int igId, int appId, boolean matchAll, IndexCollection indexCollection, Serializable param, long inv, int timeout) throws StateServerException {
        super((StateServerKey) null);
        sossIndexList = SossIndexList.getForPMI(igId, appId, matchAll, indexCollection, param, inv, timeout);
        setUpMessageHeader(appId);
    }

    public InvokeRequest(int igId, int appId, TypedIndexCollection tic, Serializable param, long inv, int timeout) throws StateServerException {
        super((StateServerKey) null);
        sossIndexList = SossIndexList.getForPMI(igId, appId, tic, param, inv, timeout);
        setUpMessageHeader(appId);
    }

    public InvokeRequest(int igId, int appId, boolean matchAll, IndexCollection indexCollection, Serializable param, long inv, int timeout, boolean nullMerge) throws StateServerException {
        super((StateServerKey) null);
        sossIndexList = SossIndexList.getForPMINullMerge(igId, appId, matchAll, indexCollection, param, inv, timeout, nullMerge);
        setUpMessageHeader(appId);
    }

    public InvokeRequest(int igId, int appId, StateServerKey key, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        // Key-based constructors pass the key to the base class and create the header before the
        // list, because the list factory takes the header as an argument; the sizes are then set
        // from the finished list.
        super(key);
        MessageHeader msgHeader = MessageHeader.get(MessageTypes.CLMSG_INVOKE_REQ_MSG, appId);
        sossIndexList = SossIndexList.getForSMI(igId, appId, key, param, inv, timeout, msgHeader);
        msgHeader.setDataLength(sossIndexList.getVariableSize());
        msgHeader.setTotalLength(sossIndexList.getVariableSize());
        msgHeader.setParam3(sossIndexList.getParamDataSize());
        this.appId = appId;
        super.setMessageHeader(msgHeader);
    }

    public InvokeRequest(int igId, int appId, StateServerKey key, Serializable param, long inv, int timeout) throws StateServerException {
        super(key);
        MessageHeader msgHeader = MessageHeader.get(MessageTypes.CLMSG_INVOKE_REQ_MSG, appId);
        sossIndexList = SossIndexList.getForSMI(igId, appId, key, param, inv, timeout, msgHeader);
        msgHeader.setDataLength(sossIndexList.getVariableSize());
        msgHeader.setTotalLength(sossIndexList.getVariableSize());
        msgHeader.setParam3(sossIndexList.getParamDataSize());
        this.appId = appId;
        super.setMessageHeader(msgHeader);
    }

    /**
     * The post-event form takes no invokable, only a parameter and the key.
     */
    public InvokeRequest(int igId, int appId, StateServerKey key, Serializable param, int timeout) throws StateServerException {
        super(key);
        MessageHeader msgHeader = MessageHeader.get(MessageTypes.CLMSG_INVOKE_REQ_MSG, appId);
        sossIndexList = SossIndexList.getForPostEvent(igId, appId, key, param, timeout, msgHeader);
        msgHeader.setDataLength(sossIndexList.getVariableSize());
        msgHeader.setTotalLength(sossIndexList.getVariableSize());
        msgHeader.setParam3(sossIndexList.getParamDataSize());
        this.appId = appId;
        super.setMessageHeader(msgHeader);
    }

    /**
     * Filter invocation over an index collection, built with the same header setup as PMI.
     */
    public InvokeRequest(int igId, int appId, boolean useQueryFilter, boolean matchAll, IndexCollection indexCollection, Serializable param, Class<? extends Invokable> inv, int timeout) throws StateServerException {
        super((StateServerKey) null);
        sossIndexList = SossIndexList.getForInvokeFilter(igId, appId, matchAll, indexCollection, param, inv, timeout);
        setUpMessageHeader(appId);
    }

    /**
     * Must run after sossIndexList is assigned, since the header lengths and param3 are read from
     * it; it also records appId for the reply.
     */
    private void setUpMessageHeader(int appId) {
        MessageHeader msgHeader = MessageHeader.get(MessageTypes.CLMSG_INVOKE_REQ_MSG, appId);
        msgHeader.setDataLength(sossIndexList.getVariableSize());
        msgHeader.setTotalLength(sossIndexList.getVariableSize());
        msgHeader.setParam3(sossIndexList.getParamDataSize());
        this.appId = appId;
        super.setMessageHeader(msgHeader);
    }

    @Override
    protected void serializeBody(ByteBuffer buf) {
        sossIndexList.serialize(buf);
    }


    @Override
    protected int getMessageBodySize() {
        // Kept equal to the data length written in the header, so the declared and serialized body
        // sizes agree.
        return sossIndexList.getVariableSize();
    }

    @Override
    public void releaseResources() {
        if (sossIndexList != null) {
            try {
                // A failure to delete the parameter object is ignored, so the list is still
                // recycled and released.
                sossIndexList.deleteParamObject();
            } catch (StateServerException e) {
            }
            sossIndexList.recycle();
            // Clearing the field makes a second call skip this cleanup.
            sossIndexList = null;
        }
        super.releaseResources();
    }

    @Override
    public InvokeReply getReplyMessage(RequestHandler handler, ByteBuffer replyBuffer) throws StateServerException {
        return new InvokeReply(this, MessageHeader.get(replyBuffer), appId);
    }
}
