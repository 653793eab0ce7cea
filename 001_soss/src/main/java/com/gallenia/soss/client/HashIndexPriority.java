package com.gallenia.soss.client;

/**
 * Specifies whether an index value is hashable and if so, specifies the index value would be marked as a Hash Index.
 */
public enum HashIndexPriority {
    /**
     * The index value is not hashable.
     */
    NotHashable(0),
    /**
     * The index value is hashable.
     */
    Hashable(1),
    /**
     * The index value is hashable with high priority.
     */
    HighPriorityHashable(5);

    /**
     * Values are not contiguous: HighPriorityHashable has ordinal 2 but value 5. Use getValue(),
     * not ordinal(), where the number matters.
     */
    private int _value;

    HashIndexPriority(int value) {
        _value = value;
    }

    /**
     * Return the value of the hash index priority.
     *
     * @return the hash index priority.
     */
    public int getValue() {
        return _value;
    }
}
