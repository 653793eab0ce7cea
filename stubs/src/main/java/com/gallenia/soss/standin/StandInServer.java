// Stand-in for the store server: main class; listens on loopback and answers the client's wire protocol from memory.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.SossServerParameters;
import com.gallenia.soss.client.messaging.messages.Constants;
import com.gallenia.soss.client.messaging.messages.MessageHeader;
import com.gallenia.soss.client.messaging.messages.MessageTypes;
import com.gallenia.soss.client.messaging.messages.StandInStructs;
import com.gallenia.soss.client.util.BitConverter;
import com.gallenia.soss.client.util.NetUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stand-in for the store server. Each connection gets a thread that reads one request at a time (a
 * 208-byte MessageHeader, then max(total_len, data_len) body bytes) and offers it to the handlers
 * registered for its message type, newest first, until one returns true. Objects live in
 * {@link ObjectStore}. There is no licence logic.
 */
public class StandInServer {
    private static final Logger logger = LogManager.getLogger(StandInServer.class);
    /**
     * Sent in param2 of every reply; the client treats a change as a new gateway list.
     */
    public static final int GATEWAY_VERSION = 1;
    /**
     * MessageReplyStatusCodes values the core handlers answer with.
     */
    public static final int OBJ_LOCKED = -2, OBJ_NOT_FOUND = -4, VERSION_MISMATCH = -10, OBJECT_EXIST = -11,
            NOT_AUTHORIZED = -14, NO_ACTIVE_REMOTE_STORE = -16, NOT_IMPLEMENTED = -19, OP_FAILED = -21;

    public interface Handler {
        /**
         * Replies now (r.send), or keeps r and replies later, and returns true; returns false to
         * pass r on to the next handler for its type.
         */
        boolean handle(Request r) throws Exception;
    }

    public final ObjectStore store = new ObjectStore();
    private final EventHub events;
    private final Map<MessageTypes, List<Handler>> handlers = new ConcurrentHashMap<MessageTypes, List<Handler>>();
    final Map<Integer, Integer> authTickets = new ConcurrentHashMap<Integer, Integer>();
    private final Random random = new Random();
    private final ServerSocket serverSocket;
    private final int clientCacheKB;

    public StandInServer(int port, int clientCacheKB) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.clientCacheKB = clientCacheKB;
        on(MessageTypes.CLMSG_REPL_GWY_REQ_MSG, this::gatewayList);
        on(MessageTypes.CLMSG_PUT_REQ_MSG, this::put);
        on(MessageTypes.CLMSG_READ_REQ_MSG, this::read);
        on(MessageTypes.CLMSG_LK_READ_REQ_MSG, this::read);
        on(MessageTypes.CLMSG_REMOVE_REQ_MSG, this::remove);
        on(MessageTypes.CLMSG_UNLK_REMOVE_REQ_MSG, this::remove);
        on(MessageTypes.CLMSG_LOCK_REQ_MSG, this::lock);
        on(MessageTypes.CLMSG_UNLOCK_REQ_MSG, this::unlock);
        on(MessageTypes.CLMSG_READMETA_REQ_MSG, this::readMetadata);
        on(MessageTypes.CLMSG_UPDATEMETA_REQ_MSG, this::updateMetadata);
        on(MessageTypes.CLMSG_CLEAR_REQ_MSG, this::clear);
        on(MessageTypes.CLMSG_CCACHE_SZ_REQ_MSG, this::cacheSize);
        on(MessageTypes.CLMSG_LOGIN_REQ_MSG, this::login);
        on(MessageTypes.CLMSG_LOGOUT_REQ_MSG, this::logout);
        new QueryEngine(this); // hook: queries
        new NamedMapStore(this); // hook: named maps
        events = new EventHub(this); // hook: events
        new GridManager(this, events); // hook: grids
        new HServerBuckets(this); // hook: hServer bucket store reads
    }

    /**
     * Starts a stand-in on svr_port of SOSS_HOME/soss_params.txt (system property or environment).
     */
    public static void main(String[] args) throws IOException {
        String home = System.getProperty("SOSS_HOME", System.getenv("SOSS_HOME"));
        if (home == null) {
            throw new IllegalArgumentException("Set SOSS_HOME to the folder holding soss_params.txt");
        }
        SossServerParameters params = new SossServerParameters(new File(home, "soss_params.txt"));
        new StandInServer(params.serverPort, params.maxClientCacheKB).start();
    }

    /**
     * Registers a handler for a message type; it is asked before the ones registered earlier.
     */
    public void on(MessageTypes type, Handler handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<Handler>()).add(0, handler);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public StandInServer start() {
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    socket.setTcpNoDelay(true);
                    Thread t = new Thread(new Session(socket), "StandIn-" + socket.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    logger.debug("accept: {}", e.toString());
                }
            }
        }, "StandInServer").start();
        logger.info("Stand-in store server listening on 127.0.0.1:{}", getPort());
        return this;
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * One client connection.
     */
    public final class Session implements Runnable {
        private final Socket socket;
        private final List<Runnable> closeListeners = new CopyOnWriteArrayList<Runnable>();

        Session(Socket socket) {
            this.socket = socket;
        }

        /**
         * Runs r once the connection is closed (by either side).
         */
        public void onClose(Runnable r) {
            closeListeners.add(r);
        }

        public void close() {
            try {
                socket.close();
            } catch (IOException e) {
                logger.debug("close: {}", e.toString());
            }
        }

        synchronized void write(byte[] header, byte[] body) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(header);
            if (body != null) {
                out.write(body);
            }
            out.flush();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    byte[] header = new byte[MessageHeader.getHeaderSize()];
                    try {
                        in.readFully(header);
                    } catch (EOFException e) {
                        break;
                    }
                    // MessageHeader checks the magic number and protocol version
                    MessageHeader mh = MessageHeader.get(ByteBuffer.wrap(header));
                    MessageTypes type = mh.getMessageType();
                    mh.recycle();
                    ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                    byte[] body = new byte[Math.max(h.getInt(Request.TOTAL_LEN), h.getInt(Request.DATA_LEN))];
                    in.readFully(body);
                    if (type == null) {
                        throw new IOException("Unknown message type " + h.getInt(24));
                    }
                    dispatch(new Request(this, type, header, body));
                }
            } catch (Exception e) {
                logger.debug("Connection ended: {}", e.toString());
            } finally {
                close();
                for (Runnable r : closeListeners) {
                    r.run();
                }
            }
        }
    }

    private void dispatch(Request r) throws IOException {
        logger.debug("{} key app id {}", r.type, r.get(Request.KEY));
        try {
            // a ticket from LoginManager must be one this server issued for the request's app id
            int ticket = r.get(Request.AUTH_TKT);
            int appId = r.type.requiresKey() ? r.get(Request.KEY) : r.type.isAppIdInParam1() ? r.get(Request.PARAM1) : 0;
            if (r.type.isAuthRequired() && ticket != 0 && !Integer.valueOf(ticket).equals(authTickets.get(appId))) {
                r.send(NOT_AUTHORIZED, null);
                return;
            }
            for (Handler handler : handlers.getOrDefault(r.type, new ArrayList<Handler>())) {
                if (handler.handle(r)) {
                    return;
                }
            }
            logger.warn("No handler for {}", r.type);
            r.send(NOT_IMPLEMENTED, null);
        } catch (Exception e) {
            logger.error("Failed to handle " + r.type, e);
            r.send(OP_FAILED, null);
        }
    }

    private boolean gatewayList(Request r) throws IOException {
        r.set(Request.PARAM1, 1);
        r.send(0, StandInStructs.gatewayInfo(NetUtils.iPAddressToUInt(serverSocket.getInetAddress()), getPort()));
        return true;
    }

    /**
     * Body: extended block header (0x4000), 448-byte metadata (0x10), data_len object bytes, then
     * the extended blocks (property blob, key string). ret_code holds the timeout.
     */
    private boolean put(Request r) throws IOException {
        int f = r.get(Request.PARAM1), ticket = r.get(Request.LOCK_TKT), ret;
        ByteBuffer b = ByteBuffer.wrap(r.body).order(ByteOrder.LITTLE_ENDIAN);
        int[] blocks = new int[5]; // num_blocks, buflen0, block_type0, buflen1, block_type1
        if ((f & 0x4000) != 0) {
            b.position(12);
            for (int i = 0; i < 5; i++) {
                blocks[i] = b.getInt();
            }
        }
        byte[] meta = (f & 0x10) != 0 ? take(b, 448) : null;
        byte[] value = take(b, r.get(Request.DATA_LEN));
        byte[] props = null;
        String keyString = null;
        for (int i = 0; i < blocks[0]; i++) {
            byte[] block = take(b, blocks[1 + 2 * i]);
            if (blocks[2 + 2 * i] == Constants.CLMSG_EXTDATA_PROPERTIES) {
                props = block;
            } else {
                keyString = BitConverter.getStringFromUnicode(block);
            }
        }
        StateServerKey key = r.key(Request.KEY);
        List<StateServerKey> parents = new ArrayList<StateServerKey>();
        for (int offset : new int[]{Request.KEY1, Request.KEY2}) {
            if ((f & 0x8000) != 0 && r.key(offset) != null) {
                parents.add(r.key(offset));
            }
        }
        synchronized (store) {
            ObjectStore.Obj o = store.get(key);
            ret = o == null ? ((f & 0x200) != 0 ? OBJ_NOT_FOUND : 2)
                    : (f & 0x208) == 0 ? OBJECT_EXIST
                    : o.lock != 0 && o.lock != ticket ? OBJ_LOCKED
                    : (f & 0x2000) != 0 && o.version != r.get(Request.PARAM2) ? VERSION_MISMATCH : 3;
            for (StateServerKey parent : parents) {
                if (store.get(parent) == null) {
                    ret = OBJ_NOT_FOUND;
                }
            }
            if (ret > 0) {
                if (o == null) {
                    o = store.create(key);
                }
                o.value = value;
                o.version = store.nextVersion();
                o.updated = System.currentTimeMillis();
                o.meta = meta != null ? meta : o.meta;
                o.props = props != null ? props : o.props;
                o.keyString = keyString != null ? keyString : o.keyString;
                if ((f & 0x8000) != 0 || ret == 2) {
                    int t = r.get(Request.RET_CODE);
                    o.flags = f;
                    o.timeoutSeconds = (t & 0x10000000) != 0 ? t & 0x0FFFFFFF : t * 60;
                    o.backingStoreSeconds = (f & 3) != 0 ? r.get(Request.PARAM2) : 0;
                    o.pollSeconds = r.get(Request.PARAM4);
                    o.parents = parents.toArray(new StateServerKey[0]);
                    ObjectStore.restartTimeout(o, o.updated);
                } else {
                    store.touch(o, false);
                }
                if (ret == 3) {
                    // an update releases the objects depending on this one
                    store.removeDependents(o);
                }
                o.lock = (f & 0x1000) != 0 ? 0 : (f & 0x400) != 0 ? ticket : o.lock;
                r.set(Request.PARAM1, o.version);
                if ((f & 0x20) != 0) {
                    // write-through asked of the store: the client handling the app id writes it
                    events.post(key, EventHub.WRITE_BEHIND, d -> { });
                }
                // a locking put (lock on create, locked update kept locked) returns the ticket
                ret = (f & 0x400) != 0 || (f & 0x1800) == 0x800 ? ticket : ret;
            }
        }
        r.send(ret, null);
        return true;
    }

    private static byte[] take(ByteBuffer b, int n) {
        byte[] bytes = new byte[n];
        b.get(bytes);
        return bytes;
    }

    /**
     * 0 when no lock is asked for, the request's ticket once the lock is held, or OBJ_LOCKED.
     */
    private static int lock(Request r, ObjectStore.Obj o, boolean wanted) {
        int ticket = r.get(Request.LOCK_TKT);
        return !wanted ? 0 : o.lock != 0 && o.lock != ticket ? OBJ_LOCKED : (o.lock = ticket);
    }

    /**
     * 0 when the object exists and is unlocked or locked with the request's ticket.
     */
    private static int check(Request r, ObjectStore.Obj o) {
        return o == null ? OBJ_NOT_FOUND : o.lock != 0 && o.lock != r.get(Request.LOCK_TKT) ? OBJ_LOCKED : 0;
    }

    /**
     * READ and LK_READ (param2 0x10 locks). With param2 bit 0x1 and param1 equal to the stored
     * version the reply carries no bytes. App ids 0x5xxxxxxx read the key string of an object. A
     * synchronous remote read (0x40 and 0x200) of a missing object finds no remote store active.
     */
    private boolean read(Request r) throws Exception {
        StateServerKey key = r.key(Request.KEY);
        byte[] out = null;
        int ret;
        synchronized (store) {
            ObjectStore.Obj o = store.get(key);
            ObjectStore.Obj owner = o != null || key.getAppId() >>> 28 != 5 ? null
                    : store.get(new StateServerKey(key.getAppId() & 0x0FFFFFFF, key.toByteArray(), null));
            ret = o == null ? ((r.get(Request.PARAM2) & 0x240) == 0x240 ? NO_ACTIVE_REMOTE_STORE : OBJ_NOT_FOUND)
                    : lock(r, o, (r.get(Request.PARAM2) & 0x10) != 0);
            if (owner != null && owner.keyString != null) {
                ret = 0;
                out = BitConverter.getBytesUnicode(owner.keyString);
            } else if (ret >= 0) {
                store.touch(o, true);
                r.set(Request.PARAM1, o.version);
                boolean cached = (r.get(Request.PARAM2) & 1) != 0 && r.get(Request.PARAM1) == o.version;
                out = cached ? null : o.value;
            }
        }
        r.send(ret, out);
        return true;
    }

    private boolean remove(Request r) throws IOException {
        int ret;
        synchronized (store) {
            ObjectStore.Obj o = store.get(r.key(Request.KEY));
            ret = check(r, o);
            if (ret == 0) {
                store.remove(o, ObjectStore.REMOVED);
                // write-through asked of the store (an object put with write-behind gets its erase-behind already)
                if ((r.get(Request.PARAM1) & 0x20) != 0 && (o.flags & 2) == 0) {
                    events.post(o.key, EventHub.ERASE_BEHIND, d -> { });
                }
            }
        }
        r.send(ret, null);
        return true;
    }

    private boolean lock(Request r) throws IOException {
        int ret;
        synchronized (store) {
            ObjectStore.Obj o = store.get(r.key(Request.KEY));
            ret = o == null ? OBJ_NOT_FOUND : lock(r, o, true);
            if (ret > 0) {
                store.touch(o, true);
            }
        }
        r.send(ret, null);
        return true;
    }

    private boolean unlock(Request r) throws IOException {
        int ret;
        synchronized (store) {
            ObjectStore.Obj o = store.get(r.key(Request.KEY));
            ret = check(r, o);
            if (ret == 0) {
                o.lock = 0;
            }
        }
        r.send(ret, null);
        return true;
    }

    private boolean readMetadata(Request r) throws IOException {
        byte[] out = null;
        int ret;
        synchronized (store) {
            ObjectStore.Obj o = store.get(r.key(Request.KEY));
            ret = o == null ? OBJ_NOT_FOUND : lock(r, o, (r.get(Request.PARAM2) & 0x10) != 0);
            if (ret >= 0) {
                store.touch(o, true);
                out = StandInStructs.metadata(o);
            }
        }
        r.send(ret, out);
        return true;
    }

    /**
     * Stores the index slots the client sent; param1 0x1000 unlocks.
     */
    private boolean updateMetadata(Request r) throws IOException {
        int ret;
        synchronized (store) {
            ObjectStore.Obj o = store.get(r.key(Request.KEY));
            ret = check(r, o);
            if (ret == 0) {
                o.meta = r.body;
                o.lock = (r.get(Request.PARAM1) & 0x1000) != 0 ? 0 : o.lock;
                r.set(Request.PARAM1, o.version);
            }
        }
        r.send(ret, null);
        return true;
    }

    private boolean clear(Request r) throws IOException {
        store.clear(r.get(Request.PARAM1));
        r.send(0, null);
        return true;
    }

    private boolean cacheSize(Request r) throws IOException {
        r.set(Request.PARAM1, clientCacheKB);
        r.send(0, null);
        return true;
    }

    /**
     * Issues one ticket per app id; credentials are taken as given.
     */
    private boolean login(Request r) throws IOException {
        r.set(Request.AUTH_TKT, authTickets.computeIfAbsent(r.get(Request.PARAM1), a -> random.nextInt(Integer.MAX_VALUE - 1) + 1));
        r.send(0, null);
        return true;
    }

    private boolean logout(Request r) throws IOException {
        boolean known = authTickets.remove(r.get(Request.PARAM1), r.get(Request.AUTH_TKT));
        r.send(known ? 0 : NOT_AUTHORIZED, null);
        return true;
    }
}
