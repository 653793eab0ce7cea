// Stand-in for the store server: named map chunk objects (READ with chunk keys 0xAB/0xAC/0xAD, PUT of a chunk 0xAA),
// and the grid-side collections of MapReduce jobs (PUT 0xA7 appends values to a key's entry, READ 0xA8 keys, 0xA9 chunks).
package com.gallenia.soss.standin;

import com.gallenia.soss.client.map.impl.Structures;
import com.gallenia.soss.client.messaging.messages.MessageTypes;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps each named map as per-partition entries (key bytes, value bytes, version). A partition is
 * addressed by app id and the partition number in the chunk key; the key suffix picks the
 * operation. An entry's slot in its partition is the key id handed out by the key list.
 */
public class NamedMapStore {
    static final int GET_OP = 0xAB, KEYS_OP = 0xAC, CHUNK_OP = 0xAD, APPEND_OP = 0xA7, GROUPED_KEYS_OP = 0xA8, GROUPED_CHUNK_OP = 0xA9;
    /** Version sent back for a write the version rules reject. */
    static final int BAD_VERNO = 0x00ffffff;
    static final int ANY_VERNO = 0, NEW_VERNO = 1, EXISTING_VERNO = 2, LOW_VERNO = 6, HIGH_VERNO = 0x00fffffd;
    static final int FLAG_FIXED_VALLEN = 0x01, FLAG_REMOVE = 0x10, FLAG_OMIT_KEYS = 0x20;
    private static final Logger _logger = LogManager.getLogger(NamedMapStore.class);

    static class Entry {
        final byte[] key;
        final int id;
        byte[] value;
        int version;

        Entry(byte[] key, int id) {
            this.key = key;
            this.id = id;
        }
    }

    static class Partition {
        final Map<ByteBuffer, Entry> byKey = new HashMap<ByteBuffer, Entry>();
        // removed entries leave a null slot, so key ids stay valid between a key list and a chunk read
        final List<Entry> byId = new ArrayList<Entry>();
        int fixedValueLength;
        int nextVersion = LOW_VERNO;
    }

    private final Map<Long, Partition> partitions = new ConcurrentHashMap<Long, Partition>();

    NamedMapStore(StandInServer server) {
        server.on(MessageTypes.CLMSG_READ_REQ_MSG, this::read);
        server.on(MessageTypes.CLMSG_PUT_REQ_MSG, this::put);
        // the core clears the app's objects after this
        server.on(MessageTypes.CLMSG_CLEAR_REQ_MSG, r -> {
            clear(r.get(Request.PARAM1));
            return false;
        });
    }

    private static long id(int appId, int partition) {
        return ((long) appId << 32) | (partition & 0xffffffffL);
    }

    /**
     * A chunk key (SossObjKey flag 0x40) carries the partition in obj_id int 0 and the operation
     * in the low byte of int 1; other keys go on to the core.
     */
    private static boolean isChunk(Request r) {
        return (r.header.getShort(Request.KEY + 4) & 0x40) != 0;
    }

    private boolean read(Request r) throws IOException {
        if (!isChunk(r)) {
            return false;
        }
        int op = r.get(Request.KEY + 28) & 0xff;
        // a grouped collection reads like a map: its entries hold each key's values one after another
        op = op == GROUPED_KEYS_OP ? KEYS_OP : op == GROUPED_CHUNK_OP ? CHUNK_OP : op;
        byte[] body = read(r.get(Request.KEY), r.get(Request.KEY + 24), op, ByteBuffer.wrap(r.body));
        // param3 bit 0 would offer a memory-mapped file; the client then falls back to heap buffers
        r.set(Request.PARAM3, 0);
        r.send(body == null ? StandInServer.OBJ_NOT_FOUND : 0, body);
        return true;
    }

    private boolean put(Request r) throws IOException {
        if (!isChunk(r)) {
            return false;
        }
        r.set(Request.PARAM1, put(r.get(Request.KEY), r.get(Request.KEY + 24), ByteBuffer.wrap(r.body, 0, r.get(Request.DATA_LEN)),
                (r.get(Request.KEY + 28) & 0xff) == APPEND_OP));
        r.send(3, null);
        return true;
    }

    /**
     * Applies a chunk of entries (12-byte list header, then entries) to a partition with the
     * version rules: 0 any, 1 must be new, 2 must exist, else must match. Returns the version of
     * the last entry, BAD_VERNO when its rule failed. With append, a value is added after the
     * key's values already there (map output grouped by key).
     */
    int put(int appId, int partition, ByteBuffer chunk, boolean append) throws IOException {
        chunk.order(ByteOrder.LITTLE_ENDIAN);
        Structures.HSV_KVLIST_HDR listHeader = new Structures.HSV_KVLIST_HDR();
        Structures.read_HSV_KVLIST_HDR(chunk, listHeader);
        boolean fixed = (listHeader.flags & FLAG_FIXED_VALLEN) != 0;
        boolean remove = (listHeader.flags & FLAG_REMOVE) != 0;
        Structures.HSV_KVAL_HDR header = new Structures.HSV_KVAL_HDR();
        Structures.HSV_KVAL_FIXEDVAL_HDR fixedHeader = new Structures.HSV_KVAL_FIXEDVAL_HDR();
        Partition p = partitions.computeIfAbsent(id(appId, partition), k -> new Partition());
        int result = BAD_VERNO;
        synchronized (p) {
            for (int i = 0; i < listHeader.nkeys; i++) {
                int keyLength, version, valueLength;
                if (fixed) {
                    Structures.read_HSV_KVAL_FIXEDVAL_HDR(chunk, fixedHeader);
                    keyLength = fixedHeader.keylen;
                    version = fixedHeader.key_id;
                    valueLength = remove ? 0 : listHeader.vallen;
                } else {
                    Structures.read_HSV_KVAL_HDR(chunk, header);
                    keyLength = header.keylen;
                    version = header.key_id;
                    valueLength = header.vallen;
                }
                byte[] key = new byte[keyLength];
                chunk.get(key);
                byte[] value = new byte[valueLength];
                chunk.get(value);
                Entry e = p.byKey.get(ByteBuffer.wrap(key));
                boolean rejected = version == NEW_VERNO ? e != null
                        : version == ANY_VERNO ? remove && e == null
                        : e == null || (version != EXISTING_VERNO && version != e.version);
                if (rejected) {
                    result = BAD_VERNO;
                } else if (remove) {
                    p.byKey.remove(ByteBuffer.wrap(key));
                    p.byId.set(e.id, null);
                    result = e.version;
                } else {
                    if (e == null) {
                        e = new Entry(key, p.byId.size());
                        p.byId.add(e);
                        p.byKey.put(ByteBuffer.wrap(key), e);
                    }
                    e.value = append && e.value != null ? ByteBuffer.allocate(e.value.length + value.length).put(e.value).put(value).array() : value;
                    e.version = result = p.nextVersion;
                    p.nextVersion = p.nextVersion == HIGH_VERNO ? LOW_VERNO : p.nextVersion + 1;
                    p.fixedValueLength = fixed ? listHeader.vallen : 0;
                }
            }
        }
        _logger.debug("chunk put app {} partition {}: {} entries, version {}", appId, partition, listHeader.nkeys, result);
        return result;
    }

    /**
     * Chunk READ: GET_OP with a key gives that entry (header, key, value), without a key the
     * partition's entry count; KEYS_OP gives the key list; CHUNK_OP gives the entries of the key
     * ids asked for. Returns the reply body, or null when the entry or partition is not there.
     */
    byte[] read(int appId, int partition, int op, ByteBuffer request) throws IOException {
        request.order(ByteOrder.LITTLE_ENDIAN);
        Partition p = partitions.get(id(appId, partition));
        if (p == null) {
            if (op != CHUNK_OP) {
                return null;
            }
            p = new Partition();
        }
        synchronized (p) {
            if (op == GET_OP) {
                Structures.HSV_KVAL_FIXEDVAL_HDR h = new Structures.HSV_KVAL_FIXEDVAL_HDR();
                int headerLength = request.remaining();
                Structures.read_HSV_KVAL_FIXEDVAL_HDR(request, h);
                headerLength -= h.keylen;
                if (h.keylen == 0) {
                    return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(p.byKey.size()).array();
                }
                byte[] key = new byte[h.keylen];
                request.position(request.position() + headerLength - Structures.sizeof_HSV_KVAL_FIXEDVAL_HDR);
                request.get(key);
                Entry e = p.byKey.get(ByteBuffer.wrap(key));
                if (e == null) {
                    return null;
                }
                ByteBuffer reply = ByteBuffer.allocate(headerLength + e.key.length + e.value.length);
                writeEntry(reply, e, e.version, headerLength == Structures.sizeof_HSV_KVAL_FIXEDVAL_HDR);
                return reply.array();
            }
            if (op == KEYS_OP) {
                Structures.HSV_KVLIST_HDR h = new Structures.HSV_KVLIST_HDR();
                Structures.read_HSV_KVLIST_HDR(request, h);
                boolean withKeys = (h.flags & FLAG_OMIT_KEYS) == 0;
                int size = Structures.sizeof_HSV_KVLIST_HDR;
                for (Entry e : p.byKey.values()) {
                    size += (p.fixedValueLength > 0 ? Structures.sizeof_HSV_KVAL_FIXEDVAL_HDR : Structures.sizeof_HSV_KVAL_HDR) + (withKeys ? e.key.length : 0);
                }
                ByteBuffer reply = ByteBuffer.allocate(size);
                Structures.write_HSV_KVLIST_HDR(reply, (byte) h.flags, 0, p.byKey.size(), p.fixedValueLength);
                for (Entry e : p.byId) {
                    if (e == null) {
                        continue;
                    }
                    if (p.fixedValueLength > 0) {
                        Structures.write_HSV_KVAL_FIXEDVAL_HDR(reply, e.key.length, e.id);
                    } else {
                        Structures.write_HSV_KVAL_HDR(reply, e.key.length, e.id, e.value.length);
                    }
                    if (withKeys) {
                        reply.put(e.key);
                    }
                }
                return reply.array();
            }
            if (op != CHUNK_OP) {
                throw new IOException("Unknown named map operation " + op);
            }
            Structures.HSV_BUF_HDR h = new Structures.HSV_BUF_HDR();
            Structures.read_HSV_BUF_HDR(request, h);
            List<Entry> entries = new ArrayList<Entry>();
            int size = Structures.sizeof_HSV_BUF_HDR;
            for (int i = 0; i < h.nkeys; i++) {
                int keyId = request.getInt();
                // an entry removed since the key list was read is left out
                Entry e = keyId >= 0 && keyId < p.byId.size() ? p.byId.get(keyId) : null;
                if (e != null) {
                    entries.add(e);
                    size += (p.fixedValueLength > 0 ? Structures.sizeof_HSV_KVAL_FIXEDVAL_HDR : Structures.sizeof_HSV_KVAL_HDR) + e.key.length + e.value.length;
                }
            }
            ByteBuffer reply = ByteBuffer.allocate(size);
            Structures.write_HSV_BUF_HDR(reply, 0, entries.size(), size, h.hash_id);
            for (Entry e : entries) {
                writeEntry(reply, e, e.id, p.fixedValueLength > 0);
            }
            return reply.array();
        }
    }

    private static void writeEntry(ByteBuffer out, Entry e, int keyId, boolean fixed) {
        if (fixed) {
            Structures.write_HSV_KVAL_FIXEDVAL_HDR(out, e.key.length, keyId);
        } else {
            Structures.write_HSV_KVAL_HDR(out, e.key.length, keyId, e.value.length);
        }
        out.put(e.key);
        out.put(e.value);
    }

    /** Drops every partition of the app's named map, or of all maps for -1 (CLEAR). */
    void clear(int appId) {
        partitions.keySet().removeIf(k -> appId == -1 || (int) (k >>> 32) == appId);
    }
}
