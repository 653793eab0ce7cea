/*
 * Lifecycle and observer registry of a listener, with observers keyed by subscription id.
 */
package com.gallenia.soss.reactive;

import com.gallenia.soss.client.Event;

import io.reactivex.Observer;

interface EventListener {
    void startListening();
    void stopListening();
    boolean listening();
    void addObserver(String subId, Observer<Event> observer);
    void removeObserver(String subId);
}
