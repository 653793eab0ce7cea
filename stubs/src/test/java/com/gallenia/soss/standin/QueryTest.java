// Stand-in for the store server: queries and counts through the client's NamedCache against the stand-in.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CacheFactory;
import com.gallenia.soss.client.Filter;
import com.gallenia.soss.client.IndexCollection;
import com.gallenia.soss.client.IndexValue;
import com.gallenia.soss.client.NamedCache;
import com.gallenia.soss.client.NamedCacheFilter;
import com.gallenia.soss.client.NamedCacheIndexAttributeException;
import com.gallenia.soss.client.ObjectMetadata;
import com.gallenia.soss.client.SossIndexAttribute;
import com.gallenia.soss.client.TaggableObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.gallenia.soss.client.FilterFactory.*;
import static org.junit.Assert.*;

public class QueryTest extends StandIn {

    public static class Player implements Serializable {
        final String name;
        final int score, target;

        Player(String name, int score, int target) {
            this.name = name;
            this.score = score;
            this.target = target;
        }

        @SossIndexAttribute
        public String getName() { return name; }

        @SossIndexAttribute
        public int getScore() { return score; }

        @SossIndexAttribute
        public int getTarget() { return target; }

        @Override
        public String toString() { return name; }
    }

    public static class Team implements Serializable {
        @SossIndexAttribute
        public String getName() { return "Bob"; }
    }

    public static class Item extends TaggableObject {
        final String name;

        Item(String name, String... tags) throws Exception {
            this.name = name;
            addTags(tags);
        }

        @Override
        public String toString() { return name; }
    }

    static NamedCache players;

    @BeforeClass
    public static void fill() throws Exception {
        players = CacheFactory.getCache("players");
        players.put("ann", new Player("Ann Lee", 10, 5));
        players.put("bob", new Player("Bob", 20, 25));
        players.put("cy", new Player("Cy", 30, 40));
        players.put("team", new Team());
    }

    static Set<String> names(Filter filter) throws Exception {
        return names(players, Player.class, filter);
    }

    static Set<String> names(NamedCache cache, Class<?> type, Filter filter) throws Exception {
        Set<String> names = new HashSet<String>();
        for (Object o : cache.queryObjects(type, filter)) {
            names.add(o.toString());
        }
        return names;
    }

    static Set<String> set(String... names) {
        return new HashSet<String>(Arrays.asList(names));
    }

    @Test
    public void queriesObjectsByPropertyWithEachFilterKind() throws Exception {
        assertEquals(set("Bob"), names(equal("name", "Bob")));
        assertEquals(set("Ann Lee", "Cy"), names(notEqual("score", 20)));
        assertEquals(set("Ann Lee"), names(lessThan("score", 20)));
        assertEquals(set("Ann Lee", "Bob"), names(lessOrEqual("score", 20)));
        assertEquals(set("Cy"), names(greaterThan("score", 20)));
        assertEquals(set("Bob", "Cy"), names(greaterOrEqual("name", "Bob")));
        assertEquals(set("Ann Lee"), names(propertiesGreaterThan("score", "target")));
        assertEquals(set("Bob"), names(and(greaterThan("score", 15), lessThan("score", 25))));
        assertEquals(set("Ann Lee", "Cy"), names(or(equal("name", "Cy"), equal("score", 10))));
        assertEquals(set("Ann Lee", "Cy"), names(not(equal("name", "Bob"))));
        assertEquals(set("Ann Lee", "Cy"), names(expressionsEqual(greaterThan("score", 15), equal("name", "Cy"))));
        assertEquals(set("Ann Lee"), names(contains("name", "Lee")));
        assertEquals(set("Bob"), names(isContained("name", "Bobby")));
    }

    @Test
    public void countsMatchesAndAllObjects() throws Exception {
        assertEquals(2, players.count(Player.class, greaterThan("score", 15)));
        assertEquals(3, players.count(Player.class, null));
        assertEquals(4, players.count(new NamedCacheFilter()));
    }

    @Test
    public void queriesByIndexValues() throws Exception {
        NamedCache cache = CacheFactory.getCache("indexed");
        cache.put("a", "A");
        cache.put("b", "B");
        cache.put("c", "C");
        index(cache, "a", new IndexValue(1), new IndexValue("red"));
        index(cache, "b", new IndexValue(1), new IndexValue("blue"));
        IndexCollection both = new IndexCollection();
        both.set(0, new IndexValue(1));
        both.set(1, new IndexValue("red"));
        IndexCollection either = new IndexCollection();
        either.set(1, new IndexValue("red"));
        either.set(2, new IndexValue(7));
        assertEquals(new HashSet<Object>(Arrays.asList(cache.createKey("a"))), cache.query(both));
        assertEquals(1, cache.query(new NamedCacheFilter(either, false)).size());
        assertEquals(3, cache.getObjectIds().size());
    }

    static void index(NamedCache cache, String id, IndexValue... values) throws Exception {
        ObjectMetadata metadata = new ObjectMetadata();
        for (int i = 0; i < values.length; i++) {
            metadata.getIndexCollection().set(i, values[i]);
        }
        cache.setMetadata(id, metadata, false);
    }

    @Test
    public void queriesByTags() throws Exception {
        NamedCache cache = CacheFactory.getCache("tagged");
        cache.put("a", new Item("a", "red", "big"));
        cache.put("b", new Item("b", "red"));
        cache.put("c", new Item("c", "blue"));
        assertEquals(set("a"), names(cache, Item.class, hasAllTags("red", "big")));
        assertEquals(set("a", "c"), names(cache, Item.class, hasAnyTags("big", "blue")));
    }

    @Test
    public void emptyResultIsAnEmptySet() throws Exception {
        assertTrue(players.queryKeys(Player.class, equal("name", "Nobody")).isEmpty());
        assertEquals(0, players.count(Player.class, greaterThan("score", 100)));
    }

    @Test(expected = NamedCacheIndexAttributeException.class)
    public void filterOnPropertyThatIsNotIndexedIsRefused() throws Exception {
        players.queryKeys(Player.class, equal("age", 3));
    }
}
