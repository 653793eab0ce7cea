package com.gallenia.soss.client.pmi;

import java.util.concurrent.SynchronousQueue;

abstract class QueueProcessor<I> implements Runnable {
    /**
     * The queue that's being processed.
     */
    private SynchronousQueue< I > _queue;

    /**
     * The thread that processes the queue.
     */
    private final Thread _thread;

    /**
     * Constructs the processor for a queue.
     * @param queue The queue to process.
     * @param threadName The procesing thread name.
     */
    QueueProcessor( SynchronousQueue< I > queue, String threadName ) {
        _queue = queue;
        _thread = new Thread( this );
        _thread.setDaemon(true);
        _thread.setName( threadName );
        _thread.start();
    }

    /**
     * Processes items in the queue.
     */
    public void run() {
        while (true) {
            try {
                I item = _queue.take();
                processItem( item );
            } catch( InterruptedException e ) {
            }
        }
    }

    /**
     * Processes an item in the queue.
     * @param item An object in the queue.
     */
    abstract protected void processItem( I item );
}
