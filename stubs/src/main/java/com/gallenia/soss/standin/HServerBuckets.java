// Stand-in for the store server: the reads behind the hServer bucket store (bucket ids, dependency space, partitions).
package com.gallenia.soss.standin;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.MessageTypes;
import com.gallenia.soss.client.messaging.messages.SossObjKey;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Answers the reads that BucketStoreImpl makes of the store: a dataset's next bucket id, the
 * objects depending on an object (its key read with bit 29 set in the app id) and the objects of
 * one partition of an app id (ReadPartition). Other reads go on to the core.
 */
public final class HServerBuckets {
    /**
     * The bucket store's app id, the object id elements of a dataset's counter object and of its
     * next-bucket read, bit 29 over an app id (its dependency space; app ids have 28 bits) and param2
     * 0x400 (ReadPartition).
     */
    static final int BUCKET_APP_ID = 0xdd15ab5, COUNTER = 165, NEXT_BUCKET = 166, DEPENDENCY_SPACE = 0x20000000,
            READ_PARTITION = 0x400;
    private static final int OBJ_ID = Request.KEY + 24;

    private final ObjectStore store;

    HServerBuckets(StandInServer server) {
        store = server.store;
        server.on(MessageTypes.CLMSG_READ_REQ_MSG, this::read);
    }

    private boolean read(Request r) throws IOException {
        int appId = r.get(Request.KEY), element1 = r.get(OBJ_ID + 4);
        byte[] out;
        synchronized (store) {
            if ((r.get(Request.PARAM2) & READ_PARTITION) != 0) {
                out = partition(appId, r.get(OBJ_ID));
            } else if (appId == BUCKET_APP_ID && (element1 == COUNTER || element1 == NEXT_BUCKET)) {
                ObjectStore.Obj counter = counter(key(r, appId, COUNTER));
                if (element1 == COUNTER) {
                    return false;
                }
                r.set(Request.PARAM1, nextBucket(counter));
                out = null;
            } else if ((appId & 0xF0000000) == DEPENDENCY_SPACE && store.get(r.key(Request.KEY)) == null) {
                ObjectStore.Obj parent = store.get(key(r, appId & ~DEPENDENCY_SPACE, element1));
                if (parent == null) {
                    return false;
                }
                out = QueryEngine.keyList(store.dependents(parent), true);
            } else {
                return false;
            }
        }
        r.send(0, out);
        return true;
    }

    /**
     * The request's key with this app id and second object id element.
     */
    private static StateServerKey key(Request r, int appId, int element1) {
        byte[] bytes = Arrays.copyOfRange(r.header.array(), Request.KEY, Request.KEY + 40);
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(0, appId).putInt(28, element1);
        SossObjKey k = new SossObjKey();
        k.deserialize(ByteBuffer.wrap(bytes));
        return k.toStateServerKey();
    }

    /**
     * The dataset's counter object, created on first use; it holds the number of buckets given out.
     */
    private ObjectStore.Obj counter(StateServerKey key) {
        ObjectStore.Obj o = store.get(key);
        if (o == null) {
            o = store.create(key);
            o.value = new byte[4];
            o.version = store.nextVersion();
        }
        return o;
    }

    /**
     * A new bucket number of the dataset: its low 16 bits are a partition (all are on this host),
     * the bits above count the rounds over the 1024 partitions.
     */
    private int nextBucket(ObjectStore.Obj counter) {
        ByteBuffer count = ByteBuffer.wrap(counter.value).order(ByteOrder.LITTLE_ENDIAN);
        int n = count.getInt(0);
        count.putInt(0, n + 1);
        counter.version = store.nextVersion();
        return (n / 1024) << 16 | n % 1024;
    }

    /**
     * The keys of the app id's objects in this partition, as the client places keys.
     */
    private byte[] partition(int appId, int partition) {
        List<ObjectStore.Obj> found = new ArrayList<ObjectStore.Obj>();
        for (ObjectStore.Obj o : store.all()) {
            if (o.key.getAppId() == appId && new SossObjKey(o.key).getPartitionNumber() == partition) {
                found.add(o);
            }
        }
        return QueryEngine.keyList(found, true);
    }
}
