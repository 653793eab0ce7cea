// Stand-in for the store server: tests of reactive pipelines (005) whose observers run in an invocation grid.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.EventWrapper;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.da.StateServerKey;
import com.gallenia.soss.client.pmi.PipelineEventHandler;
import com.gallenia.soss.reactive.Pipeline;
import com.gallenia.soss.reactive.PipelineGridAction;
import com.gallenia.soss.reactive.PipelineInvokableOperation;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * One grid, a worker per core, whose startup action subscribes a Recorder to the pipeline of
 * the cache "pipeline-test".
 */
public class PipelineGridTest extends StandIn {
    private static Pipeline pipeline;
    private static NamedCache cache;
    private static File dir;

    /**
     * Runs in the workers: appends each event's payload to a file named after its info, and
     * refuses the info "refuse".
     */
    public static class Recorder implements Observer<Event>, Serializable {
        private final String dir;

        public Recorder(String dir) {
            this.dir = dir;
        }

        @Override
        public void onNext(Event e) {
            if (e.getInfo().equals("refuse")) {
                throw new IllegalStateException("refused " + new String(e.getPayload(), StandardCharsets.UTF_8));
            }
            try {
                Files.write(new File(dir, e.getInfo()).toPath(), e.getPayload(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException x) {
                throw new IllegalStateException(x);
            }
        }

        @Override
        public void onSubscribe(Disposable d) {
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onComplete() {
        }
    }

    @BeforeClass
    public static void loadGrid() throws Exception {
        dir = Files.createTempDirectory("pipeline").toFile();
        pipeline = new Pipeline("pipeline-test", "pipeline-grid");
        new InvocationGridBuilder("pipeline-grid").addClass(PipelineGridTest.class).setOneWorkerPerCore(true)
                .addStartupAction(pipeline.createRemoteObserverAction("recorder", new Recorder(dir.getPath()))).load();
        cache = CacheFactory.getCache("pipeline-test");
    }

    @Test
    public void postedEventsReachTheRemoteObserverInOrder() throws Exception {
        for (int i = 0; i < 10; i++) {
            for (String id : new String[]{"a", "b"}) {
                pipeline.postEvent(cache.createKey(id), id, ("" + i).getBytes(StandardCharsets.UTF_8), TimeSpan.fromSeconds(20));
            }
        }
        for (String id : new String[]{"a", "b"}) {
            assertEquals("0123456789", new String(Files.readAllBytes(new File(dir, id).toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void anObserverThatThrowsFailsThePost() throws Exception {
        try {
            pipeline.postEvent(cache.createKey("c"), "refuse", "c".getBytes(StandardCharsets.UTF_8), TimeSpan.fromSeconds(20));
            fail("NamedCacheException expected");
        } catch (NamedCacheException e) {
            assertTrue(e.getCause() instanceof InvokeException);
            assertEquals("refused c", e.getCause().getCause().getMessage());
        }
    }

    @Test
    public void aRemovedObserverGetsNoMoreEvents() throws Exception {
        // the actions run here, and the events come as this JVM's event handler passes them on
        File here = Files.createTempDirectory("pipeline").toFile();
        Pipeline local = new Pipeline("pipeline-local");
        local.createRemoteObserverAction("here", new Recorder(here.getPath())).execute();
        PipelineGridAction remove = (PipelineGridAction) local.createRemoteObserverAction("here", null);
        remove.setPipelineOperation(PipelineInvokableOperation.Remove);
        int appId = StateServerKey.appNameToId("pipeline-local", false);
        CachedObjectId id = CacheFactory.getCache("pipeline-local").createKey("d");
        EventWrapper before = new EventWrapper(new Event(null, id, "d", "1".getBytes(StandardCharsets.UTF_8)));
        PipelineEventHandler.fireEvent(appId, before);
        before.await();
        remove.execute();
        EventWrapper after = new EventWrapper(new Event(null, id, "d", "2".getBytes(StandardCharsets.UTF_8)));
        PipelineEventHandler.fireEvent(appId, after);
        after.await();
        assertEquals("1", new String(Files.readAllBytes(new File(here, "d").toPath()), StandardCharsets.UTF_8));
    }
}
