package com.gallenia.soss.client;

/**
 * This class defines a coherency policy that sends change notifications to remote instances of a named cache
 * whenever an object changes.  This guarantees that instances of the same named cache will have a consistent view of all
 * cached objects, but does incur additional cost in terms of network communication, as well as some latency on put()
 * operations.
 *
 */
@SuppressWarnings("serial")
public class NotifyCoherencyPolicy implements CoherencyPolicy {
}
