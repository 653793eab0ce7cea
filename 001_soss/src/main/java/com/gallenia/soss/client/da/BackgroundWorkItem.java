/*
 * A queued unit of background work that builds its task when scheduled, or returns null to be
 * skipped.
 */
package com.gallenia.soss.client.da;

import java.util.concurrent.Callable;

public interface BackgroundWorkItem {
  public Callable<?> createTask();
}
