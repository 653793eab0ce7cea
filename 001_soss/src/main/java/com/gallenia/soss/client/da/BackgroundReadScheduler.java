/*
 * Runs a loop that takes work items from a shared static queue, asks each one for a task, and
 * submits each non-null task to a static pool of daemon threads sized to the processor count.
 * Because the queue and the pool are static, any number of scheduler instances drain the same
 * queue. addWorkItem never blocks, since the queue is unbounded.
 */
package com.gallenia.soss.client.da;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;

class BackgroundReadScheduler implements Runnable {

  private static final ExecutorService _readService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r,"BackgroundWorker");
      t.setDaemon(true);
      return t;
    }
  });
  private static LinkedBlockingQueue<BackgroundWorkItem> _workItems = new LinkedBlockingQueue<BackgroundWorkItem>();

  @Override
  public void run() {
    try {
      BackgroundWorkItem item;
      // take blocks until an item arrives. A null task means the item chose to skip itself, so
      // nothing is submitted.
      while ((item = _workItems.take()) != null) {
        Callable<?> task = item.createTask();
        if (task != null) {
          _readService.submit(task);
        }
      }
    } catch (InterruptedException e) {
      // Interruption ends this loop with an unchecked exception, so the thread stops draining the
      // queue.
      throw new RuntimeException("Background scheduling thread was interupted", e);
    }
  }

  static void addWorkItem(BackgroundWorkItem item) {
    _workItems.add(item);
  }

}
