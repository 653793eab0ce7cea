/*
 * Builds, reads and pools the fixed-layout binary header that comes before each client message;
 * its fields are struct members laid out in declaration order at the byte offsets that Test
 * asserts. Headers come from a shared recycler through the get overloads, which set the message
 * type and, optionally, the key, data length, lock ticket or param1. Each caller owns a header
 * until it hands it back with recycle. get(ByteBuffer) deserializes a header, checks the magic
 * number and protocol version, and recycles the header on any failure. Most setters OR bit flags
 * into param2 or msg_flags, and a static initializer fixes the process id and client id that new
 * headers and lock tickets carry.
 */
package com.gallenia.soss.client.messaging.messages;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.MessageDeserializationException;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.RecyclableResource;
import com.gallenia.soss.client.util.ResourceFactory;
import com.gallenia.soss.client.util.SossStruct;
import com.gallenia.soss.client.util.SossUnion;
import com.gallenia.soss.client.util.Struct;
import com.gallenia.soss.client.util.StructRecycler;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;

public class MessageHeader extends SossStruct implements RecyclableResource {

    /**
     * Second argument to the shared recycler, which builds headers through the private
     * constructor.
     */
    private static final int MAX_RECYCLED_HEADER_COUNT = 32;
    private static final StructRecycler<MessageHeader> recycledHeaders = new StructRecycler<MessageHeader>(new ResourceFactory<MessageHeader>() {
        @Override
        public MessageHeader getNewResource() {
            return new MessageHeader();
        }
    }, MAX_RECYCLED_HEADER_COUNT);

    /**
     * Union that lets one 32-bit slot be read either as a whole value or as three boolean flags
     * followed by an extension byte.
     */
    private static class BoolParams extends SossUnion {
        public Struct.Signed32 ulong_val = new Struct.Signed32();
        public BoolParamValues bool_vals = inner(new BoolParamValues());

        class BoolParamValues extends SossStruct {
            public Struct.Bool absolute_timeout = new Struct.Bool();
            public Struct.Bool allow_lru = new Struct.Bool();
            public Struct.Bool allow_repl = new Struct.Bool();
            public Struct.Unsigned8 ext_flags = new Struct.Unsigned8();
        }
    }

    //Struct fields
    private final Int32 code = new Int32();
    private final Int32 ver = new Int32();
    private final Int32 reserved0 = new Int32();
    private final Int32 reserved1 = new Int32();
    private final Int32 pid = new Int32();
    private final Int32 init_count = new Int32();
    private final SossStruct.EnumWithInt32Value<MessageTypes> msg_type = new EnumWithInt32Value<MessageTypes>(MessageTypes.class);
    private final SossStruct.UInt32 param1 = new UInt32();
    private final SossStruct.UInt32 param2 = new UInt32();
    private final Int32 param3 = new Int32();
    private final Int32 param4 = new Int32();
    private final Int32 param5 = new Int32();
    /**
     * Each key is a 40-byte inner struct, so key1 starts at 88 and key2 at 128.
     */
    private final SossObjKey key = inner(new SossObjKey());
    private final SossObjKey key1 = inner(new SossObjKey());
    private final SossObjKey key2 = inner(new SossObjKey());
    private final Int32 total_len = new Int32();
    private final Int32 data_len = new Int32();   /// number of object bytes that follow the message.
    private final Int32 ret_code = new Int32();  /// generic field for various message specific return data
    private final Int32 lock_tkt = new Int32();
    private final Int32 auth_tkt = new Int32();
    private final Int32 reserved2 = new Int32();
    private final Int32 msg_flags = new Int32();
    private final Int16 client_version = new Int16();
    private final Int16 reserved4 = new Int16();
    private final Int32 cookie_lower = new Int32();
    private final Int32 cookie_upper = new Int32();

    /**
     * Cache of the decoded msg_type, so it is read from the struct only once; setMessageType,
     * recycle and conditionResource keep it in step or clear it.
     */
    private MessageTypes _messageType = null;

    private final static int MAGIC_NUMBER = 0xA5A50701;
    private final static int PROTOCOL_VERSION = 200;
    /**
     * Random per-process value set once in the static block and written into pid by initialize.
     */
    private static int _processId;
    /**
     * Low byte of the host hash in bits 8-15 and low byte of the process id in bits 0-7; it forms
     * the low 16 bits of each new lock ticket.
     */
    private static int _clientId;
    /**
     * Zero means "not measured yet"; getHeaderSize fills it in on first use.
     */
    private static int _headerSize;
    /**
     * Rolling request counter for lock tickets; after the first increment it yields values from 2
     * up to 255, then restarts at 1.
     */
    static AtomicInteger req_id = new AtomicInteger(1);

    static {
        // Seeded with the clock so that separate processes on one host get different ids; the same
        // generator supplies the host id fallback and the process id.
        final Random r = new Random(System.nanoTime());
        int hostId = r.nextInt();
        try {
            InetAddress addr = InetAddress.getLocalHost();
            // A hash of the local address string takes the place of the random host id; if the
            // local host cannot be resolved, the random value is kept.
            hostId = BitConverter.hashStringOneInt(addr.getHostAddress());
        } catch (UnknownHostException ex) {
            // keep the random host id
        }

        _processId = r.nextInt();

        // Zero is replaced by 1, so pid is never zero.
        if (_processId == 0) _processId = 1;
        // Example: a host hash ending in 0xAB and a process id ending in 0xCD give a client id of
        // 0xABCD.
        _clientId = ((hostId & 0x0ff) << 8) | (_processId & 0x0ff);
        _headerSize = 0;
    }

    /**
     * Private so that headers come only from the recycler factory and the static get methods.
     */
    private MessageHeader() {
    }

    @Override
    public void initialize() {
        code.set(MAGIC_NUMBER);
        ver.set(PROTOCOL_VERSION);
        reserved0.set(0);
        reserved1.set(0);
        pid.set(_processId);
        init_count.set(getInitCount());
        setMessageType(MessageTypes.CLMSG_NULL_MSG);
        param1.set(0L);
        param2.set(0L);
        param3.set(0);
        param4.set(0);
        param5.set(0);
        total_len.set(0);
        data_len.set(0);
        ret_code.set(0);
        lock_tkt.set(0);
        auth_tkt.set(0);
        reserved2.set(0);
        msg_flags.set(2); // first message in packet
        reserved4.set((short) 0);
        client_version.set((short) 0x0175);
        cookie_lower.set(0);
        cookie_upper.set(0);
    }

    @Override
    public void conditionResource() {
        // Clears the cached type after initialize so the next getMessageType reads msg_type
        // afresh.
        this.initialize();
        this._messageType = null;
    }

    @Override
    public void recycle() {
        // Clears the cache before the header goes back to the pool, so a later deserialize is not
        // shadowed by a stale type.
        _messageType = null;
        recycledHeaders.releaseResource(this);
    }

    /**
     * The caller must recycle the returned header when done; the other get overloads build on this
     * one.
     */
    public static MessageHeader get(MessageTypes messageType) {
        MessageHeader h = recycledHeaders.getResource();
        h.setMessageType(messageType);
        return h;
    }

    public static MessageHeader get(MessageTypes messageType, int param1) {
        MessageHeader h = MessageHeader.get(messageType);
        h.param1.set(param1);
        return h;
    }

    public static MessageHeader get(MessageTypes messageType, StateServerKey key, int dataLength, int lockTicket) {
        MessageHeader h = MessageHeader.get(messageType);
        h.key.set(key);
        // Zero arguments leave data_len and lock_tkt as they were, so 0 means "not given".
        if (dataLength != 0) h.data_len.set(dataLength);
        if (lockTicket != 0) h.lock_tkt.set(lockTicket);
        return h;
    }

    public static MessageHeader get(ByteBuffer buf) throws MessageDeserializationException {
        // The header is taken from the pool before parsing, so each failure path below recycles it
        // before rethrowing and the pool does not lose it.
        MessageHeader h = recycledHeaders.getResource();
        try {
            h.deserialize(buf);
            if (h.code.get() != MAGIC_NUMBER) {
                throw new MessageDeserializationException("MessageHeader code(" + h.code.get() + ") doesn't match expected magic number(" + MAGIC_NUMBER + ")");
            }
            if (h.ver.get() != PROTOCOL_VERSION) {
                throw new MessageDeserializationException("Message version (" + h.ver.get() + ") does not match expected version (" + PROTOCOL_VERSION + ")");
            }
            return h;
        } catch (RuntimeException re) {
            h.recycle();
            throw re;
        } catch (MessageDeserializationException e) {
            h.recycle();
            throw e;
        }
    }

    public static int getHeaderSize() {
        // The size is measured once through the recycler and then cached; MessageInfo.HEADER_SIZE
        // takes its value from here.
        if (MessageHeader._headerSize == 0) {
            MessageHeader._headerSize = recycledHeaders.getResourceSize();
        }
        return MessageHeader._headerSize;
    }

    private static int getInitCount() {
        return 1;
    }

    public MessageTypes getMessageType() {
        if (_messageType == null) {
            _messageType = msg_type.get();
        }
        return _messageType;
    }

    public void setMessageType(MessageTypes messageType) {
        msg_type.set(messageType);
        _messageType = messageType;
    }

    public int getDataLength() {
        return data_len.get();
    }

    public void setDataLength(int length) {
        data_len.set(length);
    }

    public void setTotalLength(int length) {
        total_len.set(length);
    }

    public int getParam1() {
        // param1 is unsigned 32-bit, so values above Integer.MAX_VALUE come back as negative ints.
        return (int) param1.get();
    }

    public void setParam1(int param1) {
        this.param1.set(param1);
    }

    public void setReserved0(int reserved0) {
        this.reserved0.set(reserved0);
    }

    public void setParam2(int param2) {
        this.param2.set(param2);
    }

    public int getParam2() {
        return (int) param2.get();
    }

    public void setParam3(int param3) {
        this.param3.set(param3);
    }

    public void setParam4(int param4) {
        this.param4.set(param4);
    }

    public void setParam5(int param5) {
        this.param5.set(param5);
    }

    public int getPid() {
        return pid.get();
    }

    public int getReturnCode() {
        return ret_code.get();
    }

    public int getReturnedObjectVersion() {
        return (int) param1.get();
    }

    public void setObjectVersion(int objectVersion) {
        // Marks param2 bit 0x1 so the version in param1 is used; like the other flag setters, this
        // only ORs bits in and never clears any.
        long value = param2.get();
        value |= 0x1L; // set version
        param2.set(value);
        param1.set(objectVersion);
    }

    public void enableReadThrough(boolean synchronous) {
        long value = param2.get();
        value |= 0x2L; // read through
        // Bit 0x2 always turns on read-through; bit 0x4 is added only for the asynchronous form.
        if (synchronous == false) {
            value |= 0x4L; // asynchronous
        }
        param2.set(value);
    }

    public void enableRemoteStore(boolean syncOnly) {
        long value = param2.get();
        // Remote store and read-through both use param2, so this call fails if read-through is
        // already on; enableReadThrough makes no matching check, so the order of the two calls
        // matters.
        if ((value & 0x2L) != 0) {
            throw new IllegalArgumentException("Can not do read through from both remote and backing stores");
        }
        value |= 0x40L; // remote store
        if (syncOnly) {
            value |= 0x200L; // remote store, synchronous only
        }
        param2.set(value);
    }

    public void enableReadPartition(boolean readPartition) {
        long value = param2.get();
        // Passing false leaves param2 unchanged rather than clearing the bit; the two
        // memory-mapped-file setters below behave the same way.
        if (readPartition) {
            value |= 0x400L;
        }
        param2.set(value);
    }

    public void returnMemoryMappedFile(boolean memoryMappedFile) {
        long value = param2.get();
        if (memoryMappedFile) {
            value |= 0x1000L;
        }
        param2.set(value);
    }

    public void reuseMemoryMappedFile(boolean reuseMemoryMappedFile) {
        long value = param2.get();
        if (reuseMemoryMappedFile) {
            value |= 0x4000L;
        }
        param2.set(value);
    }

    public boolean isMemoryMappedFile() {
        // Read from param3 bit 0x01, which is separate from the param2 request flags.
        return (param3.get() & 0x01) != 0;
    }

    public void lockAfterRead() {
        long value = param2.get();
        value |= 0x10L;
        param2.set(value);
    }

    public void setTimeoutSeconds(int timeoutValue) {
        // The value is stored in ret_code, in minutes when it divides evenly: 120 becomes 2, 90
        // becomes 0x1000005A, and 0 stays 0.
        if (timeoutValue == 0) {
            ret_code.set(0);
        } else if (timeoutValue % 60 == 0) {
            ret_code.set(timeoutValue / 60);
        } else {
            // flag marks the value as given in seconds
            ret_code.set(0x10000000 | timeoutValue);
        }
    }

    public boolean keyEqualsKeyOf(MessageHeader otherHeader) {
        if (otherHeader == null) throw new NullPointerException("otherHeader must not be null.");
        return key.equals(otherHeader.key);
    }

    int getOffsetOf(String fieldName) {
        try {
            // Looks up the named field declared on this class and calls its offset method by
            // reflection; an unknown name or any other failure gives -1.
            Field f = getClass().getDeclaredField(fieldName);
            Object o = f.get(this);
            return (Integer) o.getClass().getMethod("offset").invoke(o);
        } catch (Exception e) {
            return -1;
        }
    }

    public String getKeyAsString() {
        return key.toString();
    }

    public StateServerKey getKey() {
        return key.toStateServerKey();
    }

    public void setKey(StateServerKey key) {
        this.key.set(key);
    }

    public void setKey1(StateServerKey key) {
        key1.set(key);
    }

    public void setKey2(StateServerKey key) {
        key2.set(key);
    }

    public void setHServerRequest(boolean hServer) {
        if (hServer) {
            // Sets bit 1 only; false leaves msg_flags as it is, and setLocalHostPresent works the
            // same way with bit 4.
            msg_flags.set(msg_flags.get() | 1);
        }
    }

    public void setMessageFlags(int flags) {
        // ORs the given bits into the flags, including the default 2 set by initialize; no bits
        // are cleared.
        msg_flags.set(msg_flags.get() | flags);
    }

    public void setLocalHostPresent(boolean localHostPresent) {
        if (localHostPresent) {
            msg_flags.set(msg_flags.get() | 4);
        }
    }

    public boolean isNullKey() {
        return key.isNullKey();
    }

    public int getAsyncReplyType() {
        // Gives -1 for any other message type.
        if (getMessageType() == MessageTypes.CLMSG_ASYNC_RPY_MSG) {
            return key2.getAppId(); // reply type is stored in the key2 structure
        }
        return -1;
    }

    public void enableReadThroughPoll() {
        long value = param2.get();
        value |= 0x20L;
        param2.set(value);
    }

    public int getPreferredPartionNumber() {
        // Gives -1 for message types that do not need a key.
        if (this.getMessageType().requiresKey()) {
            return key.getPartitionNumber();
        }
        return -1;
    }

    @Override
    public String toString() {
        try {
            return this.getMessageType().toString() + "," + (key.isNullKey() ? "null" : key.toString()) +
                    "," + this.param1.get() + "," + this.param2.get() + "," + this.param3.get() + "," + this.msg_flags.get();
        } catch (NullPointerException e) {
            return "NULL MESSAGE";
        }
    }

    int getLockTicket() {
        return lock_tkt.get();
    }

    public long getCookie() {
        // The low word is masked so that its sign bit does not spread into the upper half: upper 0
        // and lower -1 give 4294967295, not -1.
        return (((long) cookie_upper.get()) << 32) | (cookie_lower.get() & 0xffffffffL);
    }

    public void setCookie(long stateServerCookie) {
        // The unsigned shift and int casts split the value into two 32-bit halves, which getCookie
        // joins back together.
        cookie_upper.set((int) (stateServerCookie >>> 32));
        cookie_lower.set((int) stateServerCookie);
    }

    public void setupNewLockTicket() {
        int r_id = req_id.incrementAndGet();
        // Wraps the counter back to 1 once it passes 255, so the id fits in the 8 bits it is given
        // below.
        if (r_id > 0xff) {
            req_id.set(1);
            r_id = 1;
        }
        // Example: client id 0x1234 with request id 5 gives lock ticket 0x00051234.
        lock_tkt.set((_clientId & 0xFFFF) | ((r_id & 0x00FF) << 16));

        long value = param2.get();
        // Flag bit 0x800 is set together with the ticket.
        value |= 0x800L; // use new ticket
        param2.set(value);
    }

    public void setUpAuthTicket(int appId) {
        // The ticket comes from the shared AuthTicketCache for the given app id.
        auth_tkt.set(AuthTicketCache.getInstance().getAuthTicket(appId));
    }

    public int getAuthTicket() {
        return auth_tkt.get();
    }

    public long getSimulationNextTime() {
        return key.getSimulationNextTime();
    }

    public long getSimulationIterationSize() {
        return key.getSimulationIterationSize();
    }

    public long getSimulationFlags() {
        return key.getSimulationFlags();
    }

    void Test() {
        // Checks the wire layout: 4-byte fields up to offset 48, three 40-byte keys, then 4-byte
        // fields except two 2-byte fields at 196 and 198, ending with the cookie halves at 200 and
        // 204.
        Assert.assertEquals("code", 0, code.position());
        Assert.assertEquals("ver", 4, ver.position());
        Assert.assertEquals("reserved0", 8, reserved0.position());
        Assert.assertEquals("reserved1", 12, reserved1.position());
        Assert.assertEquals("pid", 16, pid.position());
        Assert.assertEquals("init_count", 20, init_count.position());
        Assert.assertEquals("msg_type", 24, msg_type.position());
        Assert.assertEquals("param1", 28, param1.position());
        Assert.assertEquals("param2", 32, param2.position());
        Assert.assertEquals("param3", 36, param3.position());
        Assert.assertEquals("param4", 40, param4.position());
        Assert.assertEquals("param5", 44, param5.position());
        Assert.assertEquals("key", 48, key.getByteBufferPosition());
        Assert.assertEquals("key1", 88, key1.getByteBufferPosition());
        Assert.assertEquals("key2", 128, key2.getByteBufferPosition());
        Assert.assertEquals("total_len", 168, total_len.position());
        Assert.assertEquals("data_len", 172, data_len.position());
        Assert.assertEquals("ret_code", 176, ret_code.position());
        Assert.assertEquals("lock_tkt", 180, lock_tkt.position());
        Assert.assertEquals("auth_tkt", 184, auth_tkt.position());
        Assert.assertEquals("event_app_id", 188, reserved2.position());
        Assert.assertEquals("msg_flags", 192, msg_flags.position());
        Assert.assertEquals("client_version", 196, client_version.position());
        Assert.assertEquals("reserved4", 198, reserved4.position());
        Assert.assertEquals("cookie_lower", 200, cookie_lower.position());
        Assert.assertEquals("cookie_upper", 204, cookie_upper.position());
    }
}
