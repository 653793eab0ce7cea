package com.gallenia.soss.examples;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.reactive.Pipeline;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.reactivestreams.Publisher;

/**
 * Posts sensor readings to a reactive pipeline; an RxJava observer running in the workers of an
 * invocation grid gets them, in order for each sensor, and keeps each sensor's readings in the
 * cache. The store is found through SOSS_HOME, as for NamedCacheExample.
 */
public class PipelineExample {

    public static void main(String[] args) throws Exception {
        Pipeline pipeline = new Pipeline("sensors", "sensor-grid");
        // the workers get the observer's class and the jars of the pipeline and RxJava from the grid
        InvocationGrid grid = new InvocationGridBuilder("sensor-grid").addClass(PipelineExample.class)
                .addJar(jarOf(Pipeline.class)).addJar(jarOf(Observable.class)).addJar(jarOf(Publisher.class))
                .addStartupAction(pipeline.createRemoteObserverAction("readings", new Readings())).load();
        NamedCache cache = CacheFactory.getCache("sensors");
        for (int i = 1; i <= 3; i++) {
            for (String sensor : new String[]{"s1", "s2"}) {
                pipeline.postEvent(cache.createKey(sensor), "reading", ("" + (sensor.equals("s1") ? 20 + i : 30 + i)).getBytes(StandardCharsets.UTF_8));
            }
        }
        System.out.println("s1 readings: " + cache.get("s1") + "; s2 readings: " + cache.get("s2"));

        // an exception of the observer comes back to the poster
        try {
            pipeline.postEvent(cache.createKey("s1"), "reading", "-300".getBytes(StandardCharsets.UTF_8));
        } catch (NamedCacheException e) {
            System.out.println("reading refused: " + e.getCause().getMessage());
        }
        grid.unload();
        cache.clear();
    }

    private static String jarOf(Class<?> c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /**
     * Runs in the workers: appends each reading to the sensor's object, refusing impossible ones.
     */
    public static class Readings implements Observer<Event>, Serializable {
        @Override
        public void onNext(Event e) {
            String reading = new String(e.getPayload(), StandardCharsets.UTF_8);
            if (Double.parseDouble(reading) < -273.15) {
                throw new IllegalArgumentException("below absolute zero: " + reading);
            }
            try {
                String old = (String) e.getCache().get(e.getId());
                e.getCache().put(e.getId(), old == null ? reading : old + " " + reading);
            } catch (NamedCacheException x) {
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
}
