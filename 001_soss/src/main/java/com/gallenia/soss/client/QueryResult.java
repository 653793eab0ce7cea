package com.gallenia.soss.client;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only List view over an array of keys. Since AbstractList is extended without add or set,
 * those operations throw.
 */
public class QueryResult extends AbstractList<StateServerKey> implements List<StateServerKey> {

    private StateServerKey[] _innerList;

    QueryResult(StateServerKey[] keys) {
        // The array is kept as given, not copied, so later changes to it show through this list.
        _innerList = keys;
    }

    @Override
    public StateServerKey get(int index) {
        return _innerList[index];
    }

    @Override
    public int size() {
        return _innerList.length;
    }
}
