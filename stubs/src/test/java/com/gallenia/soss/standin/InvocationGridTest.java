// Stand-in for the store server: tests of parallel invoke and worker signals through the client library.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.InvokeFilter;
import com.gallenia.soss.client.InvokeResult;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheInvokeTimeoutException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.StateServerEventCode;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.pmi.GridAction;
import com.gallenia.soss.client.pmi.InvocationGridMetadataChangeListener;
import com.gallenia.soss.client.pmi.InvocationGridStartMessageRecordListener;
import com.gallenia.soss.client.pmi.InvocationGridStopMessageRecordListener;
import com.gallenia.soss.client.pmi.InvocationWorker;
import com.gallenia.soss.client.pmi.StartMessageRecordingArgs;
import com.gallenia.soss.client.pmi.StopMessageRecordingArgs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/**
 * One grid, a worker per core, over a cache holding the values 1..10.
 */
public class InvocationGridTest extends StandIn {
    private static InvocationGrid grid;
    private static NamedCache cache;
    private static File dir;

    public static class Sum implements Invokable<Integer, Integer, Integer> {
        @Override
        public Integer eval(Integer value, Integer factor, EvalArgs<Integer> args) throws InvokeException {
            if (value == 3 && factor < 0) {
                throw new InvokeException("no 3");
            }
            return value * Math.abs(factor);
        }

        @Override
        public Integer merge(Integer a, Integer b) {
            return a + b;
        }
    }

    /**
     * Sleeps 3 seconds, then leaves a file named slept in the folder it is given.
     */
    public static class Slow implements Invokable<Integer, String, Integer> {
        @Override
        public Integer eval(Integer value, String folder, EvalArgs<Integer> args) throws InterruptedException {
            Thread.sleep(3000);
            GridLoadTest.mark(folder, "slept");
            return value;
        }

        @Override
        public Integer merge(Integer a, Integer b) {
            return a + b;
        }
    }

    public static class Even implements InvokeFilter<Integer, Integer> {
        @Override
        public boolean filter(Integer value, Integer divisor) {
            return value % divisor == 0;
        }
    }

    /**
     * Startup action: each worker signal leaves a file named after it in dir.
     */
    public static class Listeners extends GridAction {
        private final String dir;

        public Listeners(String dir) {
            this.dir = dir;
        }

        @Override
        public int execute() {
            InvocationWorker.registerMetadataChangeListener(new InvocationGridMetadataChangeListener() {
                @Override
                public void metadataChanged(StateServerKey key, StateServerEventCode code) {
                    // a listener registered while a signal is delivered gets the next one
                    InvocationWorker.registerMetadataChangeListener(new InvocationGridMetadataChangeListener() {
                        @Override
                        public void metadataChanged(StateServerKey key, StateServerEventCode code) {
                            GridLoadTest.mark(dir, "metadata-added");
                        }
                    });
                    GridLoadTest.mark(dir, "metadata");
                }
            });
            InvocationWorker.registerRunSimulationListener(e -> GridLoadTest.mark(dir, "run" + e.getCurSimulationTime()));
            InvocationWorker.registerRekeySimulationListener(e -> GridLoadTest.mark(dir, "rekey"));
            InvocationWorker.registerStartMessageRecordListener(new InvocationGridStartMessageRecordListener() {
                @Override
                public void startMessageRecording(StartMessageRecordingArgs args) {
                    GridLoadTest.mark(dir, "start");
                }
            });
            InvocationWorker.registerStopMessageRecordListener(new InvocationGridStopMessageRecordListener() {
                @Override
                public void stopMessageRecording(StopMessageRecordingArgs args) {
                    GridLoadTest.mark(dir, "stop");
                }
            });
            return 5;
        }
    }

    @BeforeClass
    public static void loadGrid() throws Exception {
        dir = Files.createTempDirectory("grid").toFile();
        grid = new InvocationGridBuilder("invoke-test").addClass(InvocationGridTest.class).setOneWorkerPerCore(true)
                .addStartupAction(new Listeners(dir.getPath())).load();
        cache = CacheFactory.getCache("invoke-test");
        cache.setInvocationGrid(grid);
        for (int i = 1; i <= 10; i++) {
            cache.put("k" + i, i);
        }
    }

    @Test
    public void invokeRunsEvalInTheWorkersAndMerges() throws Exception {
        InvokeResult<Integer> all = cache.invoke(Sum.class, null, 2, TimeSpan.fromSeconds(20));
        assertEquals(10, all.getNumSuccessful());
        assertEquals(110, (int) all.getResult());
        InvokeResult<Integer> one = cache.singleObjectInvoke(Sum.class, "k4", 3, TimeSpan.fromSeconds(20));
        assertEquals(12, (int) one.getResult());
        Set<CachedObjectId> even = cache.invokeFilter(null, Integer.class, Integer.class, 2, Even.class, TimeSpan.fromSeconds(20));
        assertEquals(5, even.size());
        // the same workers filter again with the next call's parameter
        assertEquals(3, cache.invokeFilter(null, Integer.class, Integer.class, 3, Even.class, TimeSpan.fromSeconds(20)).size());
    }

    @Test
    public void exceptionOfEvalComesBackInTheResult() throws Exception {
        InvokeResult<Integer> r = cache.invoke(Sum.class, null, -1, TimeSpan.fromSeconds(20));
        assertEquals(9, r.getNumSuccessful());
        assertEquals(1, r.getNumFailed());
        assertEquals(52, (int) r.getResult());
        assertEquals(1, r.getErrors().size());
    }

    @Test
    public void invokeOnNoObjects() throws Exception {
        NamedCache empty = CacheFactory.getCache("invoke-test-empty");
        empty.setInvocationGrid(grid);
        InvokeResult<Integer> r = empty.invoke(Sum.class, null, 2, TimeSpan.fromSeconds(20));
        assertEquals(0, r.getNumSuccessful());
        assertNull(r.getResult());
    }

    @Test
    public void invokeTimesOut() throws Exception {
        try {
            cache.singleObjectInvoke(Slow.class, "k1", dir.getPath(), TimeSpan.fromSeconds(1));
            fail("timeout expected");
        } catch (NamedCacheInvokeTimeoutException expected) {
        }
        // the worker's cleanup cancels the eval that timed out, so it never gets past its sleep
        Thread.sleep(4000);
        assertFalse(new File(dir, "slept").exists());
    }

    @Test
    public void signalsReachTheListenersOfTheWorkers() throws Exception {
        // a key whose object id carries the simulation's next time (7), iteration size and flags
        byte[] key = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 1).putLong(24, 7).putInt(32, 1).array();
        for (int type : new int[]{GridManager.METADATA, GridManager.RUN_SIMULATION, GridManager.REKEY_SIMULATION,
                GridManager.START_RECORDING, GridManager.STOP_RECORDING}) {
            GridManager.of(server).signal(grid.getId(), type, key);
        }
        for (String name : new String[]{"metadata", "run7", "rekey", "start", "stop"}) {
            GridLoadTest.await(new File(dir, name));
        }
        GridManager.of(server).signal(grid.getId(), GridManager.METADATA, key);
        GridLoadTest.await(new File(dir, "metadata-added"));
    }
}
