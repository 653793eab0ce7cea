// Stand-in for the store server: invocation grids (worker JVMs, invoke fan-out to them, INVDONE/SMIDONE).
package com.gallenia.soss.standin;

import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.messaging.messages.GridStructs;
import com.gallenia.soss.client.messaging.messages.MessageTypes;
import com.gallenia.soss.client.messaging.messages.SossObjKey;
import com.gallenia.soss.client.pmi.InvocationWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Does the server's part of the invocation grids on this machine. A grid's workers
 * (InvocationWorker JVMs) are started on the first invoke for its id once its descriptor object
 * (written by InvocationGridBuilder) is in the store, restarted when the descriptor changes and
 * stopped when it is removed; a worker is ready once it starts event handling for the grid id.
 * An invoke reaches the workers as invoke events carrying the selected keys, and the caller's
 * reply is held until every event is reported done (INVDONE / SMIDONE) or refused, or the
 * invoke's timeout passes. Workers merge their results into the results object themselves.
 */
public class GridManager implements ObjectStore.RemovalListener {
    private static final Logger logger = LogManager.getLogger(GridManager.class);
    static final int GRID_APP_ID = 0x30000005, DESCRIPTOR_ID = -1111673547, INVOKE_ONCE_APP_ID = 0x40000001,
            RESULT_APP_ID = 0x30000000, NOT_READY = -7, TIME_OUT = -8;
    /**
     * Async reply types of the events sent to workers.
     */
    public static final int INVOKE = 4, SINGLE_INVOKE = 6, STOP = 11, RELOAD = 12, METADATA = 15, RUN_SIMULATION = 16,
            REKEY_SIMULATION = 17, START_RECORDING = 18, STOP_RECORDING = 19;
    private static final int INVOKE_STARTED = 4;
    private static final byte[] NULL_KEY = new byte[40];

    static final class Grid {
        final int id;
        final byte[] descriptor;
        final List<Process> workers = new ArrayList<Process>();

        Grid(int id, byte[] descriptor) {
            this.id = id;
            this.descriptor = descriptor;
        }
    }

    /**
     * An invoke whose reply waits for its events.
     */
    static final class Invoke {
        final Request request;
        final boolean single;
        final byte[] resultsKey = newKey(), exceptionsKey = newKey();
        int pending, successful, failed;
        byte[] smiResult = new byte[0];

        Invoke(Request request, boolean single) {
            this.request = request;
            this.single = single;
        }
    }

    private final ObjectStore store;
    private final EventHub events;
    private final Map<Integer, Grid> grids = new HashMap<Integer, Grid>();
    private final Map<ByteBuffer, Invoke> invokes = new HashMap<ByteBuffer, Invoke>();
    private final Timer timer = new Timer("StandInGrids", true);
    private static final Map<StandInServer, GridManager> managers = new ConcurrentHashMap<StandInServer, GridManager>();

    public GridManager(StandInServer server, EventHub events) {
        this.store = server.store;
        this.events = events;
        store.addListener(this);
        managers.put(server, this);
        server.on(MessageTypes.CLMSG_INVOKE_REQ_MSG, this::invoke);
        server.on(MessageTypes.CLMSG_INVDONE_REQ_MSG, this::done);
        server.on(MessageTypes.CLMSG_SMIDONE_REQ_MSG, this::done);
        Runtime.getRuntime().addShutdownHook(new Thread(this::destroyWorkers));
    }

    /**
     * The grid manager of a stand-in, for the calls a management request makes on the real server.
     */
    public static GridManager of(StandInServer server) {
        return managers.get(server);
    }

    /**
     * INVOKE with an invoke header (reserved 2: parallel invoke or invoke-once; 3: single object);
     * queries and counts are left to the next handler.
     */
    boolean invoke(Request r) throws IOException {
        int[] h = GridStructs.header(r.body);
        if (h[0] != 2 && h[0] != 3) {
            return false;
        }
        Grid g = grid(h[3]);
        List<Object> workers = events.sessions(h[3]);
        if (g == null || workers.size() < g.workers.size()) {
            r.send(NOT_READY, null);
            return true;
        }
        Invoke inv = new Invoke(r, h[0] == 3);
        // an hServer invoke-once (message flag 1: MapReduce steps) runs in every worker of the grid
        boolean everyWorker = (r.get(Request.MSG_FLAGS) & 1) != 0;
        List<byte[]> keys = new ArrayList<byte[]>();
        synchronized (store) {
            if (inv.single) {
                keys.add(key(r.key(Request.KEY), store.get(r.key(Request.KEY))));
            } else if (h[1] == INVOKE_ONCE_APP_ID) {
                keys.addAll(Collections.nCopies(everyWorker ? workers.size() : 1, inv.resultsKey));
            } else {
                for (ObjectStore.Obj o : store.all()) {
                    if (o.key.getAppId() == h[1] && QueryEngine.matches(r.body, o.meta, o.props)) {
                        keys.add(key(o.key, o));
                    }
                }
            }
        }
        // a parallel invoke splits its keys over the workers; a single-object invoke (or posted event)
        // goes to the worker owning the key's partition, an invoke-once to the first worker
        int n = inv.single || h[1] == INVOKE_ONCE_APP_ID && !everyWorker ? 1 : Math.min(workers.size(), keys.size());
        int owner = inv.single ? Math.floorMod(new SossObjKey(r.key(Request.KEY)).getPartitionNumber(), workers.size()) : 0;
        inv.pending = n;
        synchronized (this) {
            invokes.put(ByteBuffer.wrap(inv.resultsKey), inv);
        }
        if (h[2] > 0) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish(inv, TIME_OUT);
                }
            }, h[2] * 1000L);
        }
        for (int i = 0; i < n; i++) {
            ByteBuffer chunk = ByteBuffer.allocate((keys.size() - i + n - 1) / n * 40);
            for (int k = i; k < keys.size(); k += n) {
                chunk.put(keys.get(k));
            }
            final int count = chunk.capacity() / 40;
            byte[] body = GridStructs.event(r.body, r.get(Request.PARAM3), count, inv.resultsKey, inv.exceptionsKey);
            byte[] key = inv.single ? Arrays.copyOfRange(r.header.array(), Request.KEY, Request.KEY + 40) : inv.resultsKey;
            events.send(workers.get(owner + i), inv.single ? SINGLE_INVOKE : INVOKE, key, body, chunk.array(), disposition -> {
                if (disposition != INVOKE_STARTED) {
                    reported(inv, 0, count);
                }
            });
        }
        if (n == 0) {
            finish(inv, 0);
        }
        return true;
    }

    /**
     * INVDONE / SMIDONE from a worker: its counts (and the result of a single-object invoke).
     */
    boolean done(Request r) throws IOException {
        Invoke inv;
        synchronized (this) {
            inv = invokes.get(ByteBuffer.wrap(GridStructs.resultsKey(r.body)));
        }
        r.send(0, null);
        if (inv != null) {
            if (inv.single) {
                inv.smiResult = Arrays.copyOfRange(r.body, GridStructs.PARAMS_SIZE, r.body.length);
            }
            int[] counts = GridStructs.counts(r.body);
            reported(inv, counts[0], counts[1]);
        }
        return true;
    }

    /**
     * Sends an event with this key to every worker of a grid: RELOAD, METADATA, RUN_SIMULATION
     * (the key's object id holds the next time, iteration size and flags), REKEY_SIMULATION,
     * START_RECORDING or STOP_RECORDING.
     */
    public void signal(int gridId, int type, byte[] key) {
        if (type == RELOAD) {
            removeBarriers(gridId);
        }
        for (Object worker : events.sessions(gridId)) {
            events.send(worker, type, key, null, null, disposition -> { });
        }
    }

    /**
     * A removed grid descriptor stops the grid's workers (unload, or its linger time passed).
     */
    @Override
    public void removed(ObjectStore.Obj o, int cause) {
        ByteBuffer k = ByteBuffer.wrap(o.key.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        if (o.key.getAppId() == GRID_APP_ID && k.getInt(4) == 2 && k.getInt(8) == DESCRIPTOR_ID) {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    grid(k.getInt(0));
                }
            }, 0);
        }
    }

    /**
     * Removes the grid's per-host barrier objects (InvocationWorker's {lowest local partition,
     * MGTI_OBJID_JAVA_DELEGATES, grid id, host IP}), as the store drops them with the grid, so that
     * the workers of the next load count from 0 again.
     */
    private void removeBarriers(int gridId) {
        synchronized (store) {
            for (ObjectStore.Obj o : store.all()) {
                ByteBuffer k = ByteBuffer.wrap(o.key.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                if (o.key.getAppId() == GRID_APP_ID && k.getInt(4) == 2 && k.getInt(8) == gridId) {
                    store.remove(o, ObjectStore.REMOVED);
                }
            }
        }
    }

    private void reported(Invoke inv, int successful, int failed) {
        synchronized (this) {
            inv.successful += successful;
            inv.failed += failed;
            if (--inv.pending > 0) {
                return;
            }
        }
        finish(inv, 0);
    }

    /**
     * Answers the caller once: the counts and result keys, or the error.
     */
    private void finish(Invoke inv, int ret) {
        synchronized (this) {
            if (invokes.remove(ByteBuffer.wrap(inv.resultsKey)) == null) {
                return;
            }
        }
        try {
            inv.request.send(ret, ret != 0 ? null : GridStructs.result(inv.single, inv.successful, inv.failed,
                    inv.single ? NULL_KEY : inv.resultsKey, inv.exceptionsKey, inv.smiResult));
        } catch (IOException e) {
            logger.warn("Cannot answer an invoke: {}", e.toString());
        }
    }

    /**
     * The grid with workers for its stored descriptor, or null: its workers are started on first
     * use (and restarted after the descriptor changed, a forced reload) and stopped once the
     * descriptor is gone.
     */
    private synchronized Grid grid(int id) {
        byte[] descriptor;
        synchronized (store) {
            ObjectStore.Obj d = store.get(new SossObjKey(descriptorKey(id)).toStateServerKey());
            descriptor = d == null ? null : d.value;
        }
        Grid g = grids.get(id);
        if (g != null && !Arrays.equals(descriptor, g.descriptor)) {
            grids.remove(id);
            stop(g);
            g = null;
        }
        if (g == null && descriptor != null) {
            // not ready yet: the new workers start now
            grids.put(id, start(id, descriptor));
        }
        return g;
    }

    /**
     * Starts the workers: one, or one per core with flag bit 1. Each runs with the grid's JVM
     * parameters, this JVM's class path plus the library named by the grid's library path
     * (a folder, relative to SOSS_HOME, with jars or classes), and SOSS_HOME set.
     */
    private Grid start(int id, byte[] descriptor) {
        Grid g = new Grid(id, descriptor);
        ByteBuffer d = ByteBuffer.wrap(descriptor).order(ByteOrder.LITTLE_ENDIAN);
        String home = System.getProperty("SOSS_HOME", System.getenv("SOSS_HOME"));
        String jvm = text(descriptor, 264, 1024).trim(), libPath = text(descriptor, 1288, 128);
        String classPath = System.getProperty("java.class.path");
        File lib = new File(libPath).isAbsolute() ? new File(libPath) : new File(home, libPath);
        if (!libPath.isEmpty() && lib.isDirectory()) {
            classPath += File.pathSeparator + lib + File.pathSeparator + lib + File.separator + "*";
        }
        int count = (d.getInt(260) & 1) != 0 ? Runtime.getRuntime().availableProcessors() : 1;
        for (int i = 0; i < count; i++) {
            List<String> command = new ArrayList<String>();
            command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            command.addAll(jvm.isEmpty() ? new ArrayList<String>() : Arrays.asList(jvm.split("\\s+")));
            command.addAll(Arrays.asList("-cp", classPath, InvocationWorker.class.getName(), "" + id, "" + count, "" + i));
            ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
            pb.environment().put("SOSS_HOME", home);
            try {
                Process p = pb.start();
                g.workers.add(p);
                Thread t = new Thread(() -> copy(p), "StandInGridWorker-" + id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                logger.error("Cannot start a worker of grid " + id, e);
            }
        }
        logger.info("Started {} worker(s) of invocation grid {} ({})", g.workers.size(), id, text(descriptor, 0, 256));
        return g;
    }

    /**
     * Asks the workers to stop and ends the ones still running 5 seconds later.
     */
    private void stop(Grid g) {
        removeBarriers(g.id);
        signal(g.id, STOP, NULL_KEY);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                for (Process p : g.workers) {
                    p.destroy();
                }
            }
        }, 5000);
        logger.info("Stopping the workers of invocation grid {}", g.id);
    }

    private synchronized void destroyWorkers() {
        for (Grid g : grids.values()) {
            for (Process p : g.workers) {
                p.destroy();
            }
        }
    }

    /**
     * A worker's console output goes to this JVM's standard output.
     */
    private static void copy(Process p) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println(line);
            }
        } catch (IOException e) {
            logger.debug("Worker output ended: {}", e.toString());
        }
    }

    private static String text(byte[] bytes, int offset, int length) {
        int n = 0;
        while (n < length && bytes[offset + n] != 0) {
            n++;
        }
        return new String(bytes, offset, n, StandardCharsets.UTF_8);
    }

    private static StateServerKey descriptorKey(int id) {
        try {
            return new StateServerKey(GRID_APP_ID, new int[]{id, 2, DESCRIPTOR_ID, 0}, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The 40-byte key sent to a worker, with the object's version in place of the app id.
     */
    private static byte[] key(StateServerKey key, ObjectStore.Obj o) {
        byte[] bytes = new SossObjKey(key).array().clone();
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(0, o == null ? 0 : o.version);
        return bytes;
    }

    /**
     * A new key for the results or exceptions object of an invoke.
     */
    private static byte[] newKey() {
        UUID u = UUID.randomUUID();
        ByteBuffer b = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(0, RESULT_APP_ID);
        return b.putLong(24, u.getMostSignificantBits()).putLong(32, u.getLeastSignificantBits()).array();
    }
}
