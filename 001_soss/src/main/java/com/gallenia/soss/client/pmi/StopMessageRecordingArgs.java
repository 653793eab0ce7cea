/*
 * Holds the key and event code for the end of message recording; both are set once in the
 * constructor and are only read afterwards.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerKey;

public class StopMessageRecordingArgs {
    private StateServerKey _key;
    private StateServerEventCode _code;

    public StopMessageRecordingArgs(StateServerKey key, StateServerEventCode code) {
        _key = key;
        _code = code;
    }

    public StateServerKey getStateServerKey(){
        return _key;
    }

    public StateServerEventCode getStateServerEventCode(){
        return _code;
    }
}
