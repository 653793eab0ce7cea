/*
 * Decodes a key-list message: a header holding a reserved word and a key count, followed by packed
 * object keys. The constructor records where the keys begin. Each iterator call wraps the array
 * anew from that position, so separate iterations do not disturb each other. Iteration stops when
 * the array is exhausted, not after num_keys keys.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.util.SossStruct;

import java.nio.ByteBuffer;
import java.util.Iterator;

public class SossKeyList extends SossStruct implements Iterable<StateServerKey> {
    private final Int32 reserved = new Int32();
    private final Int32 num_keys = new Int32();

    byte[] _bytes;
    int _initialObjKeyPosition;

    private SossKeyList(byte[] bytes) {
        _bytes = bytes;
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        deserialize(buf);
        _initialObjKeyPosition = buf.position();
    }

    public Iterator<StateServerKey> iterator() {
        ByteBuffer buf = ByteBuffer.wrap(_bytes);
        buf.position(_initialObjKeyPosition);
        return SossObjKey.getIterator(buf);
    }

    public int getKeyCount(){
        return num_keys.get();
    }

    public static SossKeyList deserialize(byte[] bytes) {
         return new SossKeyList(bytes);
    }

}
