/*
 * Selects whether a grid action adds or removes an observer.
 */
package com.gallenia.soss.reactive;

public enum PipelineInvokableOperation {
        Add, Remove;
}
