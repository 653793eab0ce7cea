/*
 * Keeps a process-wide doubly linked list of entries between two sentinel nodes, ordered by when
 * each entry was last touched. A daemon timer runs every 90 seconds and walks the list from the
 * head. It evicts each entry idle for more than 90 seconds and removes that entry's id from the
 * per-thread map the entry points at. moveToTail re-stamps an entry and relinks it before the tail
 * sentinel. So while entries are added only that way, the list runs oldest first and the sweep can
 * stop at the first young entry.
 */
package com.gallenia.soss.client;

import java.util.Timer;
import java.util.TimerTask;

class AgingList {
    public AgingListEntry head;
    public AgingListEntry tail;
    private static final AgingList instance = new AgingList();
    /**
     * Daemon timer, so the sweep thread never keeps the JVM alive on its own.
     */
    private Timer timer = new Timer("NamedCacheTimer", true);
    /**
     * Milliseconds, so 90 seconds; used both as the idle age that triggers eviction and as the
     * sweep period.
     */
    private static final long guaranteedLockExpirationTime = 90000;

    private AgingList() {
        // Sentinels get a null id so their constructor skips moveToTail; head and tail are never
        // evicted because the loop stops at tail.
        head = new AgingListEntry(null);
        tail = new AgingListEntry(null);
        head.next = tail;
        tail.previous = head;
        timer.schedule(new TimerTask() {
            public void run() {
                long timeNow = System.currentTimeMillis();
                AgingListEntry temp;
                synchronized (instance) {
                	AgingListEntry p = instance.head.next;
                    // Stops at the first entry not yet expired, e.g. timeNow 200000 and
                    // lastUpdateTime 100000 gives 100000 > 90000, so it is evicted.
                    while((p != instance.tail) && ((timeNow - p.lastUpdateTime) > guaranteedLockExpirationTime)) {
                        p.perThreadHashMap.remove(p.id);
                        // remove nulls p's links, so the successor is reached through the saved
                        // predecessor.
                        temp = p.previous;
                        instance.remove(p);
                        p = temp.next;
                    }
                }
            }
        }, 0, guaranteedLockExpirationTime);
    }

    public static AgingList getInstance() {
        return instance;
    }

    public synchronized void moveToTail(AgingListEntry entry) {
        insertBefore(entry, tail);
    }

    public synchronized void insertAfter(AgingListEntry entry, AgingListEntry insertAfter) {
        addToList(entry, insertAfter, insertAfter.next);
    }

    public synchronized void insertBefore(AgingListEntry entry, AgingListEntry insertBefore) {
        addToList(entry, insertBefore.previous, insertBefore);
    }

    private synchronized void addToList(AgingListEntry entry, AgingListEntry insertAfter, AgingListEntry insertBefore) {
        // Unlinks the entry first, so an entry already in the list is moved rather than linked
        // twice.
        remove(entry);
        entry.next = insertBefore;
        entry.previous = insertAfter;
        insertAfter.next = entry;
        insertBefore.previous = entry;
        entry.lastUpdateTime = System.currentTimeMillis();
    }

    public synchronized void remove(AgingListEntry entry) {
        if (entry == null) { return; }
        // An entry with a null link is not in the list, so removing it again is a no-op.
        if (entry.next == null || entry.previous == null) {
            return;
        }
        AgingListEntry previousEntry = entry.previous;
        AgingListEntry nextEntry = entry.next;
        previousEntry.next = nextEntry;
        nextEntry.previous = previousEntry;
        entry.previous = null;
        entry.next = null;
        return;
    }
}
