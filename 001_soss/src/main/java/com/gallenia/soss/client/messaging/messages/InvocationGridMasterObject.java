/*
 * Packs an invocation grid into a master-object byte array and unpacks it again. The public
 * constructor fills the fixed header fields from the grid and the options. getBytes writes that
 * header followed by the grid serialized as an ObjectArray. getInvocationGrid reverses this by
 * reading the header and then deserializing the rest of the array as the grid.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.util.SossStruct;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Master object structure:
 * ---------------------------------------------------------------------------------------------------------------
 * |Name(256 bytes)|id(4 bytes)|flags(4 bytes)|jvm options(1024 bytes)|hServer lib path(128 bytes)|# of dependencies|
 * ---------------------------------------------------------------------------------------------------------------
 *
 */
public class InvocationGridMasterObject extends SossStruct {
    static Logger logger = LogManager.getLogger(InvocationGridMasterObject.class);

    public static final int GRID_NAME_LENGTH = 256;
    public static final int DEPENDENCY_NAME_LENGTH = GRID_NAME_LENGTH;
    public static final int JVM_PARAMS_LENGTH = 1024;
    public static final int HSLIB_PATH_LENGTH = 128;

    UTF8String name = new UTF8String(GRID_NAME_LENGTH);
    Signed32 ig_id = new Signed32();
    Unsigned32 flags = new Unsigned32();
    UTF8String jvmParams = new UTF8String(JVM_PARAMS_LENGTH);
    UTF8String hServerLibPath = new UTF8String(HSLIB_PATH_LENGTH);
    Signed32 numberOfDependencies = new Signed32();
    InvocationGrid invocationGrid;

    byte[] _bytes;

    /**
     * Parses the header first so that buf.position() marks where the serialized grid begins;
     * anything other than an InvocationGrid found there is reported as a corrupted master object.
     */
    private InvocationGridMasterObject(byte[] bytes) throws IOException, ClassNotFoundException {
        _bytes = bytes;
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        deserialize(buf);
        Object o = ObjectArray.deserialize(_bytes, buf.position(), _bytes.length - buf.position(), null);
        if(!(o instanceof InvocationGrid)){
            throw new IOException("Corrupted master object." + o);
        }
        this.invocationGrid = (InvocationGrid) o;
    }

    public static InvocationGrid getInvocationGrid(byte[] bytes) throws IOException, ClassNotFoundException {
        InvocationGridMasterObject instance = new InvocationGridMasterObject(bytes);
        return instance.invocationGrid;
    }

    public InvocationGridMasterObject(InvocationGrid ig, int id, String jvmParams, String hServerLibPath, long opt){
        name.set(ig.getGridName());
        ig_id.set(id);
        flags.set(opt);
        this.jvmParams.set(jvmParams);
        this.hServerLibPath.set(hServerLibPath);
        // The header records only the number of the grid's dependencies.
        numberOfDependencies.set(ig.getDependencies().size());
        invocationGrid = ig;
    }

    public byte[] getBytes(){
        ObjectArray oa = new ObjectArray(invocationGrid, null);
        // The array is exactly the header size plus the serialized grid length, so a header of H
        // bytes and a grid of N bytes gives H + N bytes, with the grid copied in at offset H right
        // after the header.
        byte[] contents = new byte[super.size() + oa.count];
        ByteBuffer buf = ByteBuffer.wrap(contents);
        super.serialize(buf);
        System.arraycopy(oa.bytes, 0, contents, super.size(), oa.count);
        return contents;
    }

}
