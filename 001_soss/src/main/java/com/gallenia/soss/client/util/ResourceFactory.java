package com.gallenia.soss.client.util;

/**
 * Creates the resources that a pool or recycler hands out.
 */
public interface ResourceFactory<R> {
    R getNewResource() throws Exception;
}
