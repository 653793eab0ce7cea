/*
 * Tests EventPublisher's delivery rules. Events for one object reach a subscriber one at a time in
 * posting order. A throwing subscriber fails the event without keeping later subscribers from it.
 * Two publishers keep their events for the same object apart. A subscription made during delivery
 * affects only later events. Recorder tracks, per info string, which payloads arrived and whether
 * two deliveries overlapped. post builds an event whose object id derives from the info and hands
 * it to the publisher, and the tests await the returned wrapper.
 */
package com.gallenia.soss.reactive;

import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.EventWrapper;
import com.gallenia.soss.client.da.StateServerKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class EventPublisherTest {

    /**
     * Records the payloads per event info; an event whose info is "bad" throws.
     */
    static class Recorder implements Subscriber<Event> {
        /**
         * First payload byte of each event per info, in arrival order.
         */
        final Map<String, List<Integer>> seen = new HashMap<>();
        /**
         * Infos currently inside onNext; finding an entry already present sets overlap.
         */
        final Map<String, Boolean> busy = new HashMap<>();
        Throwable error;
        boolean overlap;

        @Override
        public void onNext(Event e) {
            // Thrown before the busy mark, so a failing event leaves no trace in seen or busy.
            if (e.getInfo().equals("bad")) {
                throw new IllegalStateException("bad");
            }
            synchronized (this) {
                // put returns the previous value, which is non-null only while another delivery
                // for this info sits between here and the remove below.
                overlap |= busy.put(e.getInfo(), true) != null;
            }
            try {
                // The 1 ms pause widens the window in which a concurrent delivery for the same
                // info would be caught.
                Thread.sleep(1);
            } catch (InterruptedException x) {
                Thread.currentThread().interrupt();
            }
            synchronized (this) {
                busy.remove(e.getInfo());
                // The payload byte is widened to int; values 0 to 30 fit a signed byte unchanged.
                seen.computeIfAbsent(e.getInfo(), k -> new ArrayList<>()).add((int) e.getPayload()[0]);
            }
        }

        @Override
        public void onSubscribe(Subscription s) {
        }

        @Override
        public void onError(Throwable t) {
            // Kept so a test can compare it with the exception recorded on the event's wrapper.
            error = t;
        }

        @Override
        public void onComplete() {
        }
    }

    private static EventWrapper post(EventPublisher publisher, String id, int value) throws Exception {
        // The id comes from the info's hash code, so each info maps to one object id; "a" and "b"
        // give 97 and 98, two different ids.
        CachedObjectId oid = new CachedObjectId(new StateServerKey(1, new int[]{id.hashCode(), 0, 0, 0}, null));
        EventWrapper w = new EventWrapper(new Event(null, oid, id, new byte[]{(byte) value}));
        // The observable argument is null; the publisher gets the wrapper as the update argument.
        publisher.update(null, w);
        return w;
    }

    @Test
    public void eventsOfOneObjectArriveOneAtATimeInOrder() throws Exception {
        EventPublisher publisher = new EventPublisher();
        Recorder r = new Recorder();
        publisher.subscribe(r);
        List<EventWrapper> posted = new ArrayList<>();
        List<Integer> expected = new ArrayList<>();
        // Sixty events interleave two objects, and each object's 30 must arrive in order 0 to 29.
        for (int i = 0; i < 30; i++) {
            posted.add(post(publisher, "a", i));
            posted.add(post(publisher, "b", i));
            expected.add(i);
        }
        // Awaiting every wrapper means all deliveries have finished before the checks below.
        for (EventWrapper w : posted) {
            w.await();
        }
        // the drained object's processor is gone; a later event starts a new one
        post(publisher, "a", 30).await();
        expected.add(30);
        assertEquals(expected, r.seen.get("a"));
        assertEquals(expected.subList(0, 30), r.seen.get("b"));
        assertFalse("two events of one object at once", r.overlap);
    }

    @Test
    public void aThrowingSubscriberFailsTheEventAndTheNextStillGetsIt() throws Exception {
        EventPublisher publisher = new EventPublisher();
        // good overrides onNext without the "bad" check, so it records the event that bad throws
        // on.
        Recorder bad = new Recorder(), good = new Recorder() {
            @Override
            public void onNext(Event e) {
                seen.computeIfAbsent(e.getInfo(), k -> new ArrayList<>()).add(1);
            }
        };
        publisher.subscribe(bad);
        publisher.subscribe(good);
        EventWrapper w = post(publisher, "bad", 0);
        w.await();
        // Exactly one exception, and it is the same object handed to bad's onError.
        assertEquals(1, w.getExceptions().size());
        assertSame(w.getExceptions().get(0), bad.error);
        // The next subscriber still received the event after bad threw.
        assertEquals(1, good.seen.get("bad").size());
    }

    @Test
    public void twoPublishersDeliverTheirEventsOfOneObjectEachToItsOwnSubscribers() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        EventPublisher first = new EventPublisher(), second = new EventPublisher();
        Recorder held = new Recorder() {
            @Override
            public void onNext(Event e) {
                try {
                    // Blocks until release, keeping the first publisher's delivery of "a" in
                    // progress while the second publisher gets its event.
                    release.await();
                } catch (InterruptedException x) {
                    Thread.currentThread().interrupt();
                }
                super.onNext(e);
            }
        }, other = new Recorder();
        first.subscribe(held);
        second.subscribe(other);
        // the first publisher's processor for "a" is still busy when the second gets its event
        EventWrapper w1 = post(first, "a", 1), w2 = post(second, "a", 2);
        release.countDown();
        w1.await();
        w2.await();
        // Each subscriber saw only its own publisher's event: 1 for held, 2 for other.
        assertEquals(Collections.singletonList(1), held.seen.get("a"));
        assertEquals(Collections.singletonList(2), other.seen.get("a"));
    }

    @Test
    public void aSubscriberAddedDuringDeliveryLeavesTheOthersTheirEvent() throws Exception {
        EventPublisher publisher = new EventPublisher();
        Recorder late = new Recorder(), last = new Recorder(), first = new Recorder() {
            @Override
            public void onNext(Event e) {
                // Subscribes from inside delivery. The event in flight must still reach last, and
                // late gets events only from the next one on.
                publisher.subscribe(late);
            }
        };
        publisher.subscribe(first);
        publisher.subscribe(last);
        EventWrapper w = post(publisher, "a", 1);
        w.await();
        // A null exception list means subscribing during delivery failed no subscriber of this
        // event.
        assertNull(w.getExceptions());
        assertEquals(Collections.singletonList(1), last.seen.get("a"));
        // the next event reaches the subscriber added during the first
        post(publisher, "a", 2).await();
        assertEquals(Collections.singletonList(2), late.seen.get("a"));
    }
}
