/*
 * Entry point for background reads: read wraps its arguments in a work item and queues it. The
 * static initializer starts one BackgroundReadScheduler loop per processor on daemon threads, so
 * the queue starts being drained when this class is loaded.
 */
package com.gallenia.soss.client.da;

import com.gallenia.soss.client.CustomSerializer;
import com.gallenia.soss.client.messaging.messages.ReadObjectRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class BackgroundScheduler {

  private static final Logger _logger = LogManager.getLogger(BackgroundScheduler.class);
  private static final ExecutorService _schedulingService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactory() {
    @Override
    public Thread newThread(Runnable r) {
      Thread t = new Thread(r, "BackgroundWorker");
      t.setDaemon(true);
      return t;
    }
  });

  static {
    // create num available processor work items.
    for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
      // Each loop blocks forever on the queue, so it holds one pool thread for good. The pool size
      // matches the number of loops, and every thread is taken.
      _schedulingService.submit(new BackgroundReadScheduler());
    }
  }

  static void read(ClientCache cc, CacheEntry ce, CustomSerializer cs, ReadObjectRequest request) {
    BackgroundReadScheduler.addWorkItem(new BackgroundReadWorkItem(cc, ce, cs, request));
  }
}
