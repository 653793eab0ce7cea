package com.gallenia.soss.client;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents a collection of indexed properties.
 */

public final class IndexCollection extends AbstractList<IndexValue> implements List<IndexValue>, Externalizable{

    private static final long serialVersionUID = 1L;
    /**
     * The maximum number of indexed properties that ScaleOut StateServer supports.
     */
    public final static int MaxIndexValues = 8;

    /**
     * Always eight slots. Null marks an empty slot, and a value's slot number is significant.
     */
    private IndexValue[] _items = new IndexValue[MaxIndexValues];

    //-------------------------------------------------------------
    // List<IndexValue> Implementation
    //-------------------------------------------------------------
    /**
     * @hidden
     */
    public IndexValue get(int index) {
        checkIndex(index, "index");
        return _items[index];
    }

    /**
     * Sets the value at the specified indexed property and returns the previous value of that property before the call.
     * @param index the index at which to place the element.
     * @param element the value to be placed at the specified index.
     * @return the previous value at the specified index.
     */
    public synchronized IndexValue set(int index, IndexValue element) {
        checkIndex(index, "index");
        IndexValue previousValue = _items[index];
        _items[index] = element;

        return previousValue;
    }

    /**
     * @hidden
     */
    public int size() {
        // Always 8, however many slots are null. isEmpty checks the actual contents.
        return MaxIndexValues;
    }

    /**
     * @hidden
     */
    public synchronized void clear() {
        Arrays.fill(_items, null);
    }

    /**
     * @hidden
     */
    public synchronized void clearRange(int fromIndex, int toIndex) {
        Arrays.fill(_items,fromIndex, toIndex, null);
    }

    /**
     * @hidden
     */
    public synchronized boolean isEmpty(){
        for (int i = 0 ; i < _items.length ; i++){
            if (_items[i] != null) return false;
        }
        return true;
    }

    /**
     * @hidden
     */
    public synchronized IndexValue remove(int index) {
        // For example, remove(2) moves slots 3..7 into 2..6 and nulls slot 7, so later values
        // change position.
        checkIndex(index, "index");

        IndexValue result = _items[index];

        // Shift the rest of the list up by one
        System.arraycopy(_items, index + 1, _items, index, _items.length - (index + 1));

        // Clear out last item.
        _items[MaxIndexValues - 1] = null;

        return result;
    }

    /**
     * @hidden
     */
    protected synchronized void removeRange(int fromIndex, int toIndex) {
        checkIndex(fromIndex, "fromIndex");
        checkIndex(toIndex - 1, "toIndex");
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex > toIndex");
        }

        // For example, removeRange(2,4) moves slots 4..7 into 2..5, then nulls slots 6 and 7.
        System.arraycopy(_items, toIndex, _items, fromIndex, _items.length - toIndex );
        Arrays.fill(_items, MaxIndexValues - (toIndex - fromIndex), MaxIndexValues, null);
    }

    /**
     * @hidden
     */
    public synchronized void add(int index, IndexValue element) throws IndexOutOfBoundsException{
        // Slot 8 is rejected, so add(7, x) just overwrites slot 7 and nothing is appended.
        checkIndex(index, "index");

        // Shift the rest of the list down by one; the last item falls off.
        if (index < _items.length - 1) {
            System.arraycopy(_items, index, _items, index + 1, _items.length - index - 1);
        }
        _items[index] = element;
    }

    /**
     * @hidden
     */
    public boolean add(IndexValue o){
        // The list always has size 8, so there is no end to append to. Use add(index, element) or
        // set instead.
        throw new UnsupportedOperationException("Adding at the end of an IndexCollection is not supported");
    }


    //-------------------------------------------------------------
    // Helper Methods
    //-------------------------------------------------------------


    private void checkIndex(int index, String indexName) throws IndexOutOfBoundsException{
        if (index < 0 || index >= MaxIndexValues) {
            throw new IndexOutOfBoundsException(indexName + " must be greater than or equal to zero and less than " + MaxIndexValues);
        }
    }

    //-------------------------------------------------------------
    // Serialization Methods
    //-------------------------------------------------------------

    /**
     * @hidden
     */
    @Override
    public synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Cleared first so that slots absent from the stream end up null.
        clear();
        int ivsToRead = in.readInt();
        for (int i = 0; i < ivsToRead; i++) {
            int index = in.readInt();
            _items[index] = IndexValue.deserialize(in);
        }
    }

    /**
     * @hidden
     */
    @Override
    public synchronized void writeExternal(ObjectOutput out) throws IOException {
        int ivsToWrite = 0;
        for (int i = 0 ; i < _items.length ; i++){
            if (_items[i] != null) ivsToWrite++;
        }
        // Format: the count, then slot index and value for each non-null slot in ascending order.
        // Values in slots 0 and 5 are written as 2, 0, v0, 5, v5, and readExternal reads the same
        // layout back.
        out.writeInt(ivsToWrite);
        for (int i = 0; i < MaxIndexValues; i++) {
            IndexValue iv = _items[i];

            if (iv != null) {
                out.writeInt(i);
                iv.writeExternal(out);
            }
        }
    }

}
