// Stand-in for the store server: event sessions (REGEV, STARTEV, STOPEV, ASYNC long polls) and the events they carry.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.MessageTypes;
import com.gallenia.soss.client.messaging.messages.SossObjKey;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A client process registers an event connection (REGEV) and gets an epoch and a cookie; its other
 * connections join with the same cookie (REGEV message flag 8). STARTEV / STOPEV add and drop the
 * app ids (or grid ids) it handles. Each event connection keeps one ASYNC request held; an event
 * is the reply to it, and the next ASYNC on that connection carries the event's disposition. The
 * store's expirations, dependencies and backing-store timers become events here; other parts
 * queue their own with {@link #send}.
 */
public final class EventHub {
    private static final Logger logger = LogManager.getLogger(EventHub.class);
    /**
     * Async reply types (key2 app id of an ASYNC reply).
     */
    public static final int NONE = 0, EXPIRED = 1, DEPENDENCY = 3, REFRESH_AHEAD = 7, WRITE_BEHIND = 8,
            ERASE_BEHIND = 9, WRONG_CLIENT = -5;
    /**
     * Dispositions an ASYNC request carries (AsyncEventResponse); LOST when the client went away.
     */
    public static final int LOST = -1, SAVE = 1, REMOVE = 2, NOT_HANDLED = 3, INVOKE_STARTED = 4;
    private static final int PID = 16, COOKIE = 200, OBJ_READING = -9;
    /**
     * A held poll is answered with an empty event after this long; the client's limit is an hour.
     */
    static final long KEEP_ALIVE_MILLIS = 300000, READ_THROUGH_MILLIS = 20000;

    private static final class Event {
        final int type;
        final byte[] key, body, trailing;
        final IntConsumer done;

        Event(int type, byte[] key, byte[] body, byte[] trailing, IntConsumer done) {
            this.type = type;
            this.key = key == null ? new byte[40] : key;
            this.body = body == null ? new byte[0] : body;
            this.trailing = trailing == null ? new byte[0] : trailing;
            this.done = done;
        }
    }

    /**
     * One registered client process.
     */
    private static final class Client {
        final long cookie;
        final int pid;
        int index;
        final Set<Integer> appIds = new HashSet<Integer>();
        final Deque<Event> queue = new ArrayDeque<Event>();
        final List<Poll> polls = new ArrayList<Poll>();

        Client(long cookie, int pid) {
            this.cookie = cookie;
            this.pid = pid;
        }
    }

    /**
     * One event connection: its held ASYNC request, or the event it was answered with.
     */
    private static final class Poll {
        final Client client;
        Request held;
        long heldSince;
        Event sent;

        Poll(Client client) {
            this.client = client;
        }
    }

    private final ObjectStore store;
    private final Random random = new Random();
    private final int epoch = random.nextInt(Integer.MAX_VALUE - 1) + 1;
    private final Map<Long, Client> clients = new LinkedHashMap<Long, Client>();
    private final Map<StandInServer.Session, Poll> polls = new HashMap<StandInServer.Session, Poll>();
    /**
     * Guarded by the store: objects held for a disposition, the last backing-store event of each
     * object, and read-throughs in progress (key -> deadline).
     */
    private final Set<ObjectStore.Obj> held = new HashSet<ObjectStore.Obj>();
    private final Map<ObjectStore.Obj, Long> lastBackingStoreEvent = new HashMap<ObjectStore.Obj, Long>();
    private final Map<StateServerKey, Long> readThrough = new HashMap<StateServerKey, Long>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "StandInEvents");
        t.setDaemon(true);
        return t;
    });

    public EventHub(StandInServer server) {
        store = server.store;
        server.on(MessageTypes.CLMSG_REGEV_REQ_MSG, this::register);
        server.on(MessageTypes.CLMSG_STARTEV_REQ_MSG, this::start);
        server.on(MessageTypes.CLMSG_STOPEV_REQ_MSG, this::stop);
        server.on(MessageTypes.CLMSG_ASYNC_REQ_MSG, this::poll);
        server.on(MessageTypes.CLMSG_READ_REQ_MSG, this::read);
        server.on(MessageTypes.CLMSG_LK_READ_REQ_MSG, this::read);
        server.on(MessageTypes.CLMSG_REMOVE_REQ_MSG, this::remove);
        server.on(MessageTypes.CLMSG_UNLK_REMOVE_REQ_MSG, this::remove);
        store.onExpire = o -> hold(o, EXPIRED);
        store.onDependency = o -> hold(o, DEPENDENCY);
        store.addListener((o, cause) -> {
            lastBackingStoreEvent.remove(o);
            readThrough.remove(o.key);
            if (cause == ObjectStore.REMOVED && (o.flags & 2) != 0) {
                post(o.key, ERASE_BEHIND, d -> { });
            }
        });
        executor.scheduleWithFixedDelay(this::tick, 200, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * The clients that started event handling for an app id (or grid id), by worker index.
     */
    public synchronized List<Object> sessions(int appId) {
        List<Client> list = new ArrayList<Client>();
        for (Client c : clients.values()) {
            if (c.appIds.contains(appId)) {
                list.add(c);
            }
        }
        list.sort(Comparator.comparingInt(c -> c.index));
        return new ArrayList<Object>(list);
    }

    /**
     * Queues an event for a client of {@link #sessions}: async reply type, 40-byte key (null = null
     * key), body (data_len) and bytes written after it; done gets the disposition, or LOST.
     */
    public void send(Object client, int type, byte[] key, byte[] body, byte[] trailing, IntConsumer done) {
        Event e = new Event(type, key, body, trailing, done);
        synchronized (this) {
            Client c = (Client) client;
            if (clients.get(c.cookie) == c) {
                c.queue.add(e);
                deliver(c);
                return;
            }
        }
        settle(e, LOST);
    }

    /**
     * Sends an event about a stored object to the first client handling its app id; false if none.
     */
    boolean post(StateServerKey key, int type, IntConsumer done) {
        List<Object> handlers = sessions(key.getAppId());
        if (!handlers.isEmpty()) {
            send(handlers.get(0), type, new SossObjKey(key).array(), null, null, done);
        }
        return !handlers.isEmpty();
    }

    /**
     * Store hook (store monitor held): keeps an expired object, or a dependent of a removed one,
     * until a client's disposition: save keeps it (its timeout restarts, gone parents are
     * dropped), anything else removes it.
     */
    private boolean hold(ObjectStore.Obj o, int cause) {
        o.expiresAt = cause == EXPIRED ? Long.MAX_VALUE : o.expiresAt;
        return held.contains(o) || post(o.key, cause, d -> {
            synchronized (store) {
                held.remove(o);
                if (d != SAVE) {
                    store.remove(o, cause);
                    return;
                }
                ObjectStore.restartTimeout(o, System.currentTimeMillis());
                o.parents = Arrays.stream(o.parents).filter(p -> store.get(p) != null).toArray(StateServerKey[]::new);
            }
        }) && held.add(o);
    }

    private void settle(Event e, int disposition) {
        executor.execute(() -> e.done.accept(disposition));
    }

    private boolean register(Request r) throws IOException {
        long cookie = r.header.getLong(COOKIE);
        int ret = 0;
        synchronized (this) {
            Client c = clients.get(cookie);
            if ((r.get(Request.MSG_FLAGS) & 8) == 0) {
                cookie = random.nextLong() & Long.MAX_VALUE | 1;
                c = new Client(cookie, r.get(PID));
                clients.put(cookie, c);
            } else if (c == null || r.get(Request.PARAM1) != epoch) {
                // a connection of a client this server does not know (or an earlier server's)
                ret = WRONG_CLIENT;
            }
            if (ret == 0) {
                Poll p = new Poll(c);
                c.polls.add(p);
                polls.put(r.session, p);
                r.session.onClose(() -> closed(p));
            }
        }
        r.set(Request.PARAM1, epoch);
        r.reply.putLong(COOKIE, cookie);
        r.send(ret, null);
        return true;
    }

    /**
     * STARTEV comes on a plain connection with the cookie; a grid worker adds its index in param5.
     */
    private boolean start(Request r) throws IOException {
        Client c;
        synchronized (this) {
            c = clients.get(r.header.getLong(COOKIE));
            if (c != null) {
                c.appIds.add(r.get(Request.PARAM1));
                c.index = r.get(Request.PARAM5);
            }
        }
        r.set(Request.PARAM1, epoch);
        r.send(c == null ? WRONG_CLIENT : 0, null);
        return true;
    }

    /**
     * STOPEV carries no cookie: the app id is dropped for the clients of the sender's process.
     */
    private boolean stop(Request r) throws IOException {
        synchronized (this) {
            for (Client c : clients.values()) {
                if (c.pid == r.get(PID)) {
                    c.appIds.remove(r.get(Request.PARAM1));
                }
            }
        }
        r.set(Request.PARAM1, epoch);
        r.send(0, null);
        return true;
    }

    /**
     * ASYNC: settles the event last sent on this connection with param1 and holds the request
     * until there is an event (or a keep-alive is due).
     */
    private boolean poll(Request r) throws IOException {
        Event answered;
        synchronized (this) {
            Poll p = polls.get(r.session);
            if (p == null) {
                reply(r, new Event(WRONG_CLIENT, null, null, null, null));
                return true;
            }
            answered = p.sent;
            p.sent = null;
            p.held = r;
            p.heldSince = System.currentTimeMillis();
            deliver(p.client);
        }
        if (answered != null) {
            settle(answered, r.get(Request.PARAM1));
        }
        return true;
    }

    private void deliver(Client c) {
        for (Poll p : c.polls) {
            if (p.held != null && !c.queue.isEmpty()) {
                p.sent = c.queue.poll();
                reply(p.held, p.sent);
                p.held = null;
            }
        }
    }

    private void reply(Request r, Event e) {
        r.set(Request.PARAM1, epoch);
        System.arraycopy(e.key, 0, r.reply.array(), Request.KEY, 40);
        r.set(Request.KEY2, e.type);
        r.set(Request.DATA_LEN, e.body.length);
        r.set(Request.TOTAL_LEN, e.body.length + e.trailing.length);
        byte[] bytes = Arrays.copyOf(e.body, e.body.length + e.trailing.length);
        System.arraycopy(e.trailing, 0, bytes, e.body.length, e.trailing.length);
        try {
            r.write(bytes);
        } catch (IOException ex) {
            // the connection's close settles the event
            logger.debug("Event not sent: {}", ex.toString());
        }
    }

    private void closed(Poll p) {
        List<Event> lost = new ArrayList<Event>();
        synchronized (this) {
            Client c = p.client;
            c.polls.remove(p);
            polls.values().remove(p);
            if (p.sent != null) {
                lost.add(p.sent);
            }
            if (c.polls.isEmpty()) {
                clients.remove(c.cookie);
                lost.addAll(c.queue);
            }
        }
        for (Event e : lost) {
            settle(e, LOST);
        }
    }

    /**
     * A read of a missing object with read-through (param2 0x2): the first reader loads it (0x4:
     * a registered client loads it with a refresh-ahead event) while the others, and the polls
     * (0x20), get OBJ_READING until it is stored or removed or the deadline passes.
     */
    private boolean read(Request r) throws IOException {
        int p2 = r.get(Request.PARAM2);
        StateServerKey key = r.key(Request.KEY);
        long now = System.currentTimeMillis();
        synchronized (store) {
            if ((p2 & 2) == 0 || store.get(key) != null) {
                return false;
            }
            boolean pending = readThrough.getOrDefault(key, 0L) > now;
            if (!pending && (p2 & 0x20) == 0) {
                if ((p2 & 4) == 0 || post(key, REFRESH_AHEAD, d -> remove(key))) {
                    readThrough.put(key, now + READ_THROUGH_MILLIS);
                    pending = (p2 & 4) != 0;
                }
            }
            if (!pending) {
                return false;
            }
        }
        r.send(OBJ_READING, null);
        return true;
    }

    private boolean remove(Request r) {
        remove(r.key(Request.KEY));
        return false;
    }

    private void remove(StateServerKey key) {
        synchronized (store) {
            readThrough.remove(key);
        }
    }

    /**
     * Keep-alives, and the backing-store events of objects put with refresh-ahead (flag 1: every
     * interval) or write-behind (flag 2: an interval after each change); interval 0 is infinite.
     */
    private void tick() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            for (Poll p : polls.values()) {
                if (p.held != null && now - p.heldSince >= KEEP_ALIVE_MILLIS) {
                    reply(p.held, new Event(NONE, null, null, null, null));
                    p.held = null;
                }
            }
        }
        for (ObjectStore.Obj o : store.all()) {
            synchronized (store) {
                Long last = lastBackingStoreEvent.get(o);
                long interval = o.backingStoreSeconds * 1000L;
                boolean due = (o.flags & 1) != 0 ? now >= (last == null ? o.created : last) + interval
                        : (last == null || o.updated > last) && now >= o.updated + interval;
                if ((o.flags & 3) != 0 && interval > 0 && due && store.get(o.key) == o) {
                    lastBackingStoreEvent.put(o, now);
                    post(o.key, (o.flags & 1) != 0 ? REFRESH_AHEAD : WRITE_BEHIND, d -> { });
                }
            }
        }
    }
}
