// Stand-in for the store server: test of named map parallel operations in an invocation grid through the client library.
package com.gallenia.soss.standin;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.InvocationGrid;
import com.gallenia.soss.client.InvocationGridBuilder;
import com.gallenia.soss.client.map.NamedMap;
import com.gallenia.soss.client.map.NamedMapFactory;
import com.gallenia.soss.client.map.NamedMapInvokable;
import com.gallenia.soss.client.map.QueryCondition;
import com.gallenia.soss.client.util.SerializationMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NamedMapGridTest extends StandIn {

    public static class CountAtLeast extends NamedMapInvokable<Integer, Integer, Integer, Integer> {
        @Override
        public Integer eval(Integer key, Integer value, Integer min) {
            return value >= min ? 1 : 0;
        }

        @Override
        public Integer merge(Integer a, Integer b, Integer min) {
            return a + b;
        }
    }

    /**
     * Sums the values at or above its parameter, which has a serializer of its own type.
     */
    public static class SumAtLeast extends NamedMapInvokable<Integer, Integer, Integer, Long> {
        @Override
        public Long eval(Integer key, Integer value, Integer min) {
            return value >= min ? (long) value : 0L;
        }

        @Override
        public Long merge(Long a, Long b, Integer min) {
            return a + b;
        }

        @Override
        public CustomSerializer<Integer> getParameterCustomSerializer() {
            return new NamedMapTest.IntSerializer();
        }
    }

    public static class OddKey implements QueryCondition<Integer, Integer> {
        @Override
        public boolean check(Integer key, Integer value) {
            return key % 2 == 1;
        }
    }

    @Test
    public void parallelOperationsRunInTheGrid() throws Exception {
        NamedMap<Integer, Integer> map = NamedMapFactory.getMap("map-test");
        InvocationGrid grid = new InvocationGridBuilder("map-test").addClass(NamedMapGridTest.class).load();
        map.setInvocationGrid(grid);
        for (int i = 0; i < 8; i++) {
            map.put(i, i * 10);
        }
        assertEquals(5, (int) map.invoke(new CountAtLeast(), 30));
        assertEquals(250L, (long) map.invoke(new SumAtLeast(), 30));
        List<Integer> odd = toList(map.executeParallelQuery(new OddKey()));
        Collections.sort(odd);
        assertEquals(Arrays.asList(1, 3, 5, 7), odd);
        assertEquals(Collections.singletonList(6), toList(map.getKeysForValue(60)));
        assertTrue(map.containsValue(70));
        assertFalse(map.containsValue(71));
        // the workers write the query's keys in the map's own serialization mode
        NamedMap<Integer, Integer> delimited = NamedMapFactory.getMap("map-test-delimited");
        delimited.setSerializationMode(SerializationMode.WRITE_DELIMITED);
        delimited.setInvocationGrid(grid);
        delimited.put(1, 10);
        delimited.put(2, 20);
        assertEquals(Collections.singletonList(1), toList(delimited.executeParallelQuery(new OddKey())));
    }

    private static List<Integer> toList(Iterable<Integer> keys) {
        List<Integer> list = new ArrayList<Integer>();
        for (Integer key : keys) {
            list.add(key);
        }
        return list;
    }
}
