// Stand-in for the store server: evaluates the queries and counts of INVOKE requests.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.messaging.messages.GridStructs;
import com.gallenia.soss.client.messaging.messages.MessageTypes;
import com.gallenia.soss.client.messaging.messages.SossObjKey;
import com.gallenia.soss.client.query.QueryContext;
import com.gallenia.soss.client.query.SparseBitmap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Evaluates a SossIndexList query body (index specs, or a Blob of property query code built by
 * QueryContext) against the index values and property blob of each stored object, and builds the
 * SossKeyList reply.
 */
public final class QueryEngine {
    private static final Logger logger = LogManager.getLogger(QueryEngine.class);

    /**
     * The index specs or the query blob follow the SossIndexList header. A spec (SossIndexSpec,
     * also the first 8 slots of SossObjMetadata) is 40 bytes: index, flags, value at +8.
     */
    static final int HEADER_SIZE = GridStructs.INDEX_HEADER_SIZE;
    static final int SPEC_SIZE = 40;

    private final ObjectStore store;

    QueryEngine(StandInServer server) {
        store = server.store;
        server.on(MessageTypes.CLMSG_INVOKE_REQ_MSG, this::invoke);
    }

    /**
     * Takes the query (reserved 1) and count (reserved 4) forms of INVOKE; the reply body is a
     * SossKeyList.
     */
    private boolean invoke(Request r) throws Exception {
        ByteBuffer b = le(r.body);
        int kind = b.getInt(0), appId = b.getInt(4);
        if (kind != 1 && kind != 4) {
            return false;
        }
        List<ObjectStore.Obj> found = new ArrayList<ObjectStore.Obj>();
        synchronized (store) {
            for (ObjectStore.Obj o : store.all()) {
                if (o.key.getAppId() == appId && matches(r.body, o.meta, o.props)) {
                    found.add(o);
                }
            }
        }
        logger.debug("query of app {} matched {} objects", appId, found.size());
        r.send(0, keyList(found, kind == 1));
        return true;
    }

    /**
     * A SossKeyList of these objects: reserved, number of keys, then the 40-byte keys (none for a
     * count).
     */
    static byte[] keyList(List<ObjectStore.Obj> objects, boolean withKeys) {
        ByteBuffer out = ByteBuffer.allocate(8 + (withKeys ? objects.size() * 40 : 0)).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0).putInt(objects.size());
        if (withKeys) {
            for (ObjectStore.Obj o : objects) {
                new SossObjKey(o.key).serialize(out);
            }
        }
        return out.array();
    }

    /**
     * Does an object with these 448-byte metadata and property blob (either may be null) match the
     * query? Index specs match all or any of the object's index values (none given: every object);
     * a blob (reserved1 2) runs its query code on the object's properties.
     */
    public static boolean matches(byte[] body, byte[] metadata, byte[] properties) {
        ByteBuffer b = le(body);
        int count = b.getInt(8), mode = b.getInt(12);
        if (mode == 2) {
            if (properties == null) {
                return false;
            }
            ByteBuffer query = le(Arrays.copyOfRange(body, HEADER_SIZE, body.length));
            return new Evaluator(value(query, QueryContext.QUERY_EXPRESSION_SLOT), query, le(properties)).next();
        }
        for (int i = 0; i < count; i++) {
            int spec = HEADER_SIZE + i * SPEC_SIZE, slot = (b.getShort(spec) & 0xffff) * SPEC_SIZE;
            boolean hit = metadata != null && (metadata[slot + 2] & 1) != 0
                    && Arrays.equals(Arrays.copyOfRange(body, spec + 8, spec + SPEC_SIZE), Arrays.copyOfRange(metadata, slot + 8, slot + SPEC_SIZE));
            if (hit != (mode == 1)) {
                return hit;
            }
        }
        return count == 0 || mode == 1;
    }

    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Value bytes of a Blob slot (offsets at 24, each value: length, flags, type, reserved, bytes),
     * or null when the blob has no such slot.
     */
    private static byte[] value(ByteBuffer blob, int slot) {
        if (slot >= (blob.getShort(4) & 0xffff)) {
            return null;
        }
        int offset = blob.getInt(24 + 4 * slot);
        return Arrays.copyOfRange(blob.array(), offset + 8, offset + 8 + blob.getInt(offset));
    }

    private static int type(ByteBuffer blob, int slot) {
        return blob.get(blob.getInt(24 + 4 * slot) + 6) & 0xff;
    }

    /**
     * Runs the query code (QueryContext.OP_CODE) in prefix order: comparisons name a property slot
     * of the object's blob and a value slot of the query blob, as ByteQuery encodes them.
     */
    private static final class Evaluator {
        private final byte[] code;
        private final ByteBuffer query;
        private final ByteBuffer properties;
        private int pos;

        Evaluator(byte[] code, ByteBuffer query, ByteBuffer properties) {
            this.code = code;
            this.query = query;
            this.properties = properties;
        }

        private int slot() {
            pos += 2;
            return (code[pos - 2] & 0xff) | (code[pos - 1] & 0xff) << 8;
        }

        boolean next() {
            int op = code[pos++];
            switch (op) {
                case 1: // Compare
                case 9: // StringContains
                {
                    int spec = code[pos++], comparands = spec >> 4;
                    ByteBuffer first = comparands == 2 ? query : properties, second = comparands == 0 ? query : properties;
                    int firstSlot = slot(), secondSlot = slot();
                    byte[] a = value(first, firstSlot), b = value(second, secondSlot);
                    if (a == null || b == null) {
                        return false;
                    }
                    if (op == 9) {
                        return spec % 16 == 6 ? text(a).contains(text(b)) : text(a).toLowerCase().contains(text(b).toLowerCase());
                    }
                    return compare(type(first, firstSlot), type(second, secondSlot), spec % 16, a, b);
                }
                case 2: // Not
                    return !next();
                case 3: // And
                case 4: // Or
                case 5: // Equals
                {
                    boolean x = next(), y = next();
                    return op == 3 ? x && y : op == 4 ? x || y : x == y;
                }
                case 6: // HasAnyTag
                case 7: // HasAllTags
                {
                    byte[] tags = value(properties, slot()), wanted = value(query, slot());
                    if (tags == null || wanted == null) {
                        return false;
                    }
                    SparseBitmap has = new SparseBitmap(), want = new SparseBitmap();
                    has.init(tags);
                    want.init(wanted);
                    return op == 6 ? has.matchesAny(want) : has.matchesAll(want);
                }
                default:
                    throw new IllegalArgumentException("Unknown query op code " + op);
            }
        }

        /**
         * Numbers, dates, chars and strings are ordered; null (empty) values, other types and
         * values of two types compare for equality of their bytes only.
         */
        private static boolean compare(int type, int secondType, int op, byte[] a, byte[] b) {
            if (type != secondType || a.length == 0 || b.length == 0 || type == 3 || type > 100) {
                boolean equal = Arrays.equals(a, b);
                return op == 0 ? equal : op == 1 && !equal;
            }
            int c = type == 14 ? Double.compare(le(a).getDouble(0), le(b).getDouble(0))
                    : type == 18 ? text(a).compareTo(text(b)) : Long.compare(number(a), number(b));
            switch (op) {
                case 0: return c == 0;
                case 1: return c != 0;
                case 2: return c < 0;
                case 3: return c <= 0;
                case 4: return c >= 0;
                default: return c > 0;
            }
        }

        private static long number(byte[] bytes) {
            long v = 0;
            for (int i = bytes.length - 1; i >= 0; i--) {
                v = v << 8 | (bytes[i] & 0xff);
            }
            int unused = 64 - 8 * bytes.length;
            return v << unused >> unused;
        }

        private static String text(byte[] bytes) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }
}
