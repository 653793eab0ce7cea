package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.da.StateServerKey;

import java.io.Closeable;

public abstract class ObjectReader implements Closeable {
    protected byte[] reusableBuffer;
    protected int length;

    /*
    * Reads the object into the reusable buffer
    * */

    public abstract void read(StateServerKey key) throws StateServerException;

    /*
    * Returns the reusable buffer
    * */

    public byte[] getBuffer(){
        return reusableBuffer;
    }

    /*
    * Returns length of the byte array returned by the StateServer.
    * */

    public int getLength(){
        return length;
    }
}
