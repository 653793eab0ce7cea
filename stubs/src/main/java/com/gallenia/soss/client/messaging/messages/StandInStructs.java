// Stand-in for the store server: builds reply structs from the client's package-private struct classes.
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.standin.ObjectStore;
import com.gallenia.soss.client.util.SossStruct;

import java.nio.ByteBuffer;

/**
 * Lives in the client's package so the stand-in can fill SossObjMetadata and SossGwyInfo.
 */
public final class StandInStructs {
    private StandInStructs() {
    }

    /**
     * One gateway at ip:port that owns all 1024 partitions.
     */
    public static byte[] gatewayInfo(int ip, int port) {
        SossGwyInfo g = SossGwyInfo.get();
        g.ip.set(ip);
        g.port.set(port);
        for (SossStruct.Int32 m : g.mastmap) {
            m.set(-1);
        }
        byte[] bytes = g.array().clone();
        g.recycle();
        return bytes;
    }

    /**
     * The object's metadata: its stored index slots plus what the server keeps for it.
     */
    public static byte[] metadata(ObjectStore.Obj o) {
        SossObjMetadata m = SossObjMetadata.get(new ObjectMetadata());
        m.deserialize(ByteBuffer.wrap(o.meta));
        int f = o.flags;
        m.size.set(o.value.length);
        m.timeout.set(o.timeoutSeconds);
        m.absolute_timeout.set((short) ((f & 0x40) != 0 ? 1 : (f & 0x100000) != 0 ? 2 : 0));
        m.allow_lru.set((f & 0x80) != 0);
        m.allow_repl.set((f & 0x100) != 0);
        m.backstore_mode.set((short) (f & 3));
        m.backstore_timeout.set(o.backingStoreSeconds);
        m.num_parents.set(o.parents.length);
        m.coherency_policy.set((short) ((f & 0x20000) != 0 ? 2 : (f & 0x10000) != 0 ? 1 : 0));
        m.coherency_timeout.set(o.pollSeconds);
        m.allow_remote.set((f & 0x80000) != 0);
        m.create_tm.set(o.created / 1000);
        m.update_tm.set(o.updated / 1000);
        byte[] bytes = m.array().clone();
        m.recycle();
        // parent_list (private in SossObjMetadata) holds two 40-byte keys from offset 352
        for (int i = 0; i < o.parents.length; i++) {
            System.arraycopy(new SossObjKey(o.parents[i]).array(), 0, bytes, 352 + 40 * i, 40);
        }
        return bytes;
    }
}
