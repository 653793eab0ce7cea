package com.gallenia.soss.examples;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.CreatePolicy;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.Invokable;
import com.gallenia.soss.client.InvokeResult;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.NamedCacheObjectAlreadyExistsException;
import com.gallenia.soss.client.TimeSpan;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapFactory;

/**
 * Opens a named cache and stores, reads, locks, updates and removes objects. The store is found
 * through SOSS_HOME (system property or environment variable).
 */
public class NamedCacheExample {

    public static void main(String[] args) throws NamedCacheException, InterruptedException {
        NamedCache cache = CacheFactory.getCache("example");

        // put creates or overwrites; insert fails when the object already exists
        cache.put("greeting", "hello");
        cache.insert("session", "s-1", new CreatePolicy(TimeSpan.fromMinutes(20)), false, false);
        try {
            cache.insert("session", "s-2", new CreatePolicy(), false, false);
        } catch (NamedCacheObjectAlreadyExistsException e) {
            System.out.println("insert of an existing object refused");
        }
        System.out.println("greeting = " + cache.get("greeting") + ", session = " + cache.get("session"));

        // read with a lock, update and release it in one call
        String locked = (String) cache.retrieve("greeting", true);
        cache.update("greeting", locked + ", world", true);
        System.out.println("greeting = " + cache.get("greeting"));

        // explicit lock around an update
        cache.acquireLock("session");
        cache.update("session", "s-1b", false);
        cache.releaseLock("session");
        System.out.println("session = " + cache.get("session") + ", timeout " + cache.getMetadata("session", false).getTimeout().getSeconds() + " s");

        cache.remove("greeting");
        System.out.println("greeting present after remove: " + cache.contains("greeting"));

        // expiration events: the store asks a listener before it drops an object whose timeout passed
        cache.addListener(e -> System.out.println("event " + e.getNamedCacheEventCode() + ", the object goes unless the listener says Save"));
        cache.insert("short", "lived", new CreatePolicy(TimeSpan.fromSeconds(1)), false, false);
        Thread.sleep(2000);
        System.out.println("short present after its timeout: " + cache.contains("short"));
        cache.clear();

        // a named map keeps its entries in per-partition chunks on the store
        NamedMap<String, Integer> map = NamedMapFactory.getMap("example");
        map.put("apples", 3);
        map.putIfAbsent("pears", 5);
        map.replace("apples", 3, 4);
        System.out.println("apples = " + map.get("apples") + ", map size " + map.size() + ", keys " + map.keySet());
        map.clear();

        // an invocation grid: the store starts worker JVMs that run eval on each selected object
        InvocationGrid grid = new InvocationGridBuilder("example").addClass(Times.class).load();
        cache.setInvocationGrid(grid);
        for (int i = 1; i <= 3; i++) {
            cache.put("n" + i, i);
        }
        InvokeResult<Integer> sum = cache.invoke(Times.class, null, 10, TimeSpan.fromSeconds(30));
        System.out.println("sum of values times 10 = " + sum.getResult() + " over " + sum.getNumSuccessful() + " objects");
        grid.unload();
        cache.clear();
    }

    /**
     * Runs in the grid's workers: multiplies each object by the parameter, and adds the results.
     */
    public static class Times implements Invokable<Integer, Integer, Integer> {
        @Override
        public Integer eval(Integer value, Integer factor, EvalArgs<Integer> args) {
            return value * factor;
        }

        @Override
        public Integer merge(Integer a, Integer b) {
            return a + b;
        }
    }
}
