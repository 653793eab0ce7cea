package com.gallenia.soss.client.da;

/**
 * Indicates result of a completed grid operation.
 *
 */
public enum StateServerResult {
    /**
     * Declaration order fixes each constant's ordinal; reordering changes ordinal() values.
     */
    Success,
    ObjectNotFound,
    ObjectAlreadyLocked,
    ObjectReading,
}
