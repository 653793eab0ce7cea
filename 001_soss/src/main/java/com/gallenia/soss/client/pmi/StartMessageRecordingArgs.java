/*
 * Holds the key and event code for the start of message recording; both are set once in the
 * constructor and are only read afterwards.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerKey;

public class StartMessageRecordingArgs {
    private StateServerKey _key;
    private StateServerEventCode _code;

    public StartMessageRecordingArgs(StateServerKey key, StateServerEventCode code) {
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
