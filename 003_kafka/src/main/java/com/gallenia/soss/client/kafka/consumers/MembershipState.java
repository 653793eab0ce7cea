/*
 * Polling states: Relaxed checks membership rarely, Turbulent watches it closely and notifies
 * observers.
 */
package com.gallenia.soss.client.kafka.consumers;

public enum MembershipState {
    Relaxed,
    Turbulent
}
