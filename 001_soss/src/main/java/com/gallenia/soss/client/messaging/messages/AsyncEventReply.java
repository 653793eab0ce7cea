/*
 * Decodes the server's reply to an async event poll and, for invocation events, turns it into a
 * scheduled invocation. The constructor reads the epoch, event code, key and any simulation
 * parameters from the reply header, and sizes a byte array for the event body.
 * readKeysAndScheduleInvocation then deserializes that body into invocation parameters, builds an
 * InvokeContext, passes it with the key stream to the Scheduler, and records in invokeResponse the
 * disposition to report.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.StatusCodes;
import com.gallenia.soss.client.pmi.InvokeContext;
import com.gallenia.soss.client.pmi.Scheduler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class AsyncEventReply extends ReplyBase<AsyncEventRequest> {

    private static Logger logger = LogManager.getLogger(AsyncEventReply.class);

    private int _stateServerEpoch;
    private StateServerKey _key;
    private StateServerEventCode _eventCode;
    private Object[] _simulationParams = null;

    private byte[] _bytes = null;

    SossInvokeParams _list = null;
    /**
     * Stays null until readKeysAndScheduleInvocation runs.
     */
    AsyncEventResponse invokeResponse = null;


    public AsyncEventReply(AsyncEventRequest request, MessageHeader replyHeader) throws StateServerException {
        super(request, replyHeader);
        validateReplyHeader();

        _stateServerEpoch = replyHeader.getParam1();
        // Unknown reply types throw; type 0 gives a null event code.
        _eventCode = getEventCodeFromAsyncReplyType(replyHeader.getAsyncReplyType());

        // A null header key normally means no key, but worker signal and stop events still take
        // the header's key. For example, type 12 with a null key skips this branch and, not being
        // type 16, reaches the final else.
        if (replyHeader.isNullKey() &&
            _eventCode != StateServerEventCode.InvocationWorkerSignal &&
            _eventCode != StateServerEventCode.InvocationWorkerStop) {
            _key = null;
        } else if (_eventCode == StateServerEventCode.InvocationWorkerSignalSimulationRun) {
            // Simulation run events also carry next time, iteration size and flags, stored boxed
            // in that order.
            long curSimulationTime = replyHeader.getSimulationNextTime();
            long iterationSize = replyHeader.getSimulationIterationSize();
            long simulationFlags = replyHeader.getSimulationFlags();
            _simulationParams = new Object[] {curSimulationTime, iterationSize, simulationFlags};
            _key = replyHeader.getKey();
        } else {
            _key = replyHeader.getKey();
        }

        int dataLength = replyHeader.getDataLength();
        // The body array is only allocated here, not filled, and only when there is data and the
        // header key is not null; otherwise _bytes stays null.
        if (dataLength > 0 && !replyHeader.isNullKey()) {
            _bytes = new byte[dataLength];
        }
    }

    /**
     * Maps the header's numeric async reply type to an event code; values with no case, such as
     * 10, 13 or 14, throw OP_FAILED.
     */
    private static StateServerEventCode getEventCodeFromAsyncReplyType(int asyncReplyType) throws StateServerException {
        switch (asyncReplyType) {
            case -5: return StateServerEventCode.WrongClient;
            case 0: return null;
            case 1: return StateServerEventCode.ObjectTimeout;
            case 2: return StateServerEventCode.LowMemory;
            case 3: return StateServerEventCode.Dependency;
            case 4: return StateServerEventCode.Invoke;
            case 5: return StateServerEventCode.Merge;
            case 6: return StateServerEventCode.SingleInvoke;
            case 7: return StateServerEventCode.RefreshAhead;
            case 8: return StateServerEventCode.WriteBehind;
            case 9: return StateServerEventCode.EraseBehind;
            case 11: return StateServerEventCode.InvocationWorkerStop;
            case 12: return StateServerEventCode.InvocationWorkerSignal;
            case 15: return StateServerEventCode.InvocationWorkerSignalMeta;
            case 16: return StateServerEventCode.InvocationWorkerSignalSimulationRun;
            case 17: return StateServerEventCode.InvocationWorkerSignalSimulationRekey;
            case 18: return StateServerEventCode.InvocationWorkerSignalStartMessageRecording;
            case 19: return StateServerEventCode.InvocationWorkerSignalStopMessageRecording;
            default:
                throw new StateServerException(StatusCodes.OP_FAILED, "Invalid async reply type in message header: " + asyncReplyType);
        }
    }

    public int getStateServerEpoch() {
        return _stateServerEpoch;
    }

    public StateServerKey getKey() {
        return _key;
    }

    public StateServerEventCode getEventCode() {
        return _eventCode;
    }

    @Override
    public byte[] getBytes() {
        return _bytes;
    }

    public AsyncEventResponse getInvokeResponse() { return invokeResponse; }

    public Object[] simulationParams() { return _simulationParams; }

    public void readKeysAndScheduleInvocation(InputStream keyStream) throws IOException {
        try {
            // With no key there is nothing to invoke, so a null response is recorded and nothing
            // is scheduled.
            if (getKey() == null) {
                logger.debug("Sending back null event");
                invokeResponse = AsyncEventResponse.CLMSG_ASYNC_NULL;
            } else {
                _list = SossInvokeParams.deserialize(_bytes);
                InvokeContext invokeContext;
                // A single invoke targets just this event's key, so that key is passed with a
                // count of one and the merge and invoke-once flags off.
                if (_eventCode == StateServerEventCode.SingleInvoke) {
                    invokeContext = new InvokeContext(_list.getAppId(), _list.getInvokeOp(), _list.getParamsKey(), _list.getResultsKey(), _list.getExceptionsKey(),
                            getKey(), 1, false, false, _list, (int)_list.getInvokeTimeout(), _list.getHostId(), _list.req_hdr.req_verno.get());
                }
                else {
                    boolean isMerge = _eventCode == StateServerEventCode.Merge;
                    // True only when the request header's app id equals this exact constant.
                    boolean isInvokeOnce = _list.req_hdr.app_id.get() == 0x40000001;
                    // Merge events use the event key as the parameter key; other events use the
                    // parameter key carried in the deserialized list.
                    StateServerKey param = isMerge ? getKey() : _list.getParamsKey();
                    invokeContext = new InvokeContext(_list.getAppId(), _list.getInvokeOp(), param, _list.getResultsKey(), _list.getExceptionsKey(), null,
                            (int)_list.getNumKeys(), isMerge, isInvokeOnce, _list, (int)_list.getInvokeTimeout(), _list.getHostId(), _list.req_hdr.req_verno.get());
                }
                Scheduler.scheduleInvocation(invokeContext, keyStream);
                invokeResponse = AsyncEventResponse.CLMSG_ASYNC_INVOKESTARTED;
            }
        }
        catch (StateServerException ssex) {
            invokeResponse = AsyncEventResponse.CLMSG_ASYNC_NOTHANDLED;
            throw new IOException("Cannot schedule invocation", ssex);
        }
    }
}
