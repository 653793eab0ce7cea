/*
 * Declares a marker interface with no members, so implementing it adds no methods to a class.
 */
package com.gallenia.soss.client;

public interface OptimisticConcurrencyVersionHolder {
}
