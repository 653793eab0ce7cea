// Stand-in for the store server: tests of loading and unloading invocation grids through the client library.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.InvokeResult;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheInvokeTimeoutException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.pmi.GridAction;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GridLoadTest extends StandIn {

    /**
     * Startup action: leaves a file in dir when it runs in a worker and another when the worker exits.
     */
    public static class Marker extends GridAction {
        private final String dir;

        public Marker(String dir) {
            this.dir = dir;
        }

        @Override
        public int execute() {
            // the grid's JVM parameters and library path reach the worker
            mark(dir, "started" + System.getProperty("grid.jvm", "") + (ClassLoader.getSystemResource("lib.txt") != null ? "-lib" : ""));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> mark(dir, "stopped")));
            return 1;
        }
    }

    static void mark(String dir, String name) {
        try {
            new File(dir, name).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void await(File file) throws InterruptedException {
        for (int i = 0; i < 300 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(file + " expected", file.exists());
    }

    @Test
    public void loadRunsStartupActionsAndUnloadStopsTheWorkers() throws Exception {
        File dir = Files.createTempDirectory("grid").toFile();
        // the library path names a folder under SOSS_HOME
        new File(System.getProperty("SOSS_HOME"), "lib").mkdir();
        Files.write(new File(System.getProperty("SOSS_HOME"), "lib/lib.txt").toPath(), new byte[0]);
        InvocationGrid grid = new InvocationGridBuilder("load-test").addClass(Marker.class).addClass(GridLoadTest.class)
                .addClass(InvocationGridTest.Sum.class).setJVMParameters("-Dgrid.jvm=-jvm")
                .setLibraryPath("lib").addStartupAction(new Marker(dir.getPath())).load();
        await(new File(dir, "started-jvm-lib"));
        assertEquals("load-test", new InvocationGridBuilder("load-test").getIfExists().getGridName());
        grid.unload();
        await(new File(dir, "stopped"));
        assertNull(new InvocationGridBuilder("load-test").getIfExists());
        // the grid's class dependencies, objects {grid id, 2, 0, 2 + index}, go with it
        for (ObjectStore.Obj o : server.store.all()) {
            ByteBuffer k = ByteBuffer.wrap(o.key.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            assertFalse(o.key.getAppId() == GridManager.GRID_APP_ID && k.getInt(0) == grid.getId() && k.getInt(12) >= 2);
        }
    }

    @Test
    public void gridThatFailsToLoadInItsWorkersReportsWhy() throws Exception {
        // the worker cannot write a jar whose name holds a folder that its cache does not have
        try {
            new InvocationGridBuilder("load-fails").addJar("libs/extra.jar", new ByteArrayInputStream(new byte[1])).load();
            fail("load failure expected");
        } catch (NamedCacheInvokeTimeoutException expected) {
            // the worker's eval failure holds the load's own exception
            assertEquals("Error writing to invocation grid cache", expected.getCause().getCause().getMessage());
        }
    }

    @Test
    public void gridLoadedTwiceByNameIsTheStoredOne() throws Exception {
        File dir = Files.createTempDirectory("grid").toFile();
        InvocationGrid first = new InvocationGridBuilder("load-twice").addClass(Marker.class)
                .addStartupAction(new Marker(dir.getPath())).load();
        InvocationGrid second = InvocationGrid.loadFromConfigurationFile("load-twice");
        assertEquals(first.getId(), second.getId());
        // the configuration file has no startup action: the grid in the store was taken
        assertEquals(1, second.getStartupActions().size());
    }

    /**
     * Every load of a grid with a worker per core starts its workers' barrier from 0 again, so each
     * invoke after it is computed by every worker.
     */
    @Test
    public void gridOfSeveralWorkersLoadedAgainRunsInEveryWorker() throws Exception {
        NamedCache cache = CacheFactory.getCache("load-again");
        for (int i = 1; i <= 8; i++) {
            cache.put("k" + i, i);
        }
        for (int load = 0; load < 3; load++) {
            InvocationGrid grid = new InvocationGridBuilder("load-again").addClass(InvocationGridTest.Sum.class)
                    .setOneWorkerPerCore(true).load();
            cache.setInvocationGrid(grid);
            InvokeResult<Integer> r = cache.invoke(InvocationGridTest.Sum.class, null, 1, TimeSpan.fromSeconds(20));
            assertEquals(8, r.getNumSuccessful());
            assertEquals(36, (int) r.getResult());
            grid.unload();
        }
    }
}
