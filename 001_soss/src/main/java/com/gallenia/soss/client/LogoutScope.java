package com.gallenia.soss.client;

/**
 * The enumeration <b>LogoutScope</b> defines the possible scopes for securely logging out from a <b>Management Server</b>.
 *
 */
public enum LogoutScope {


    /**
     * Local scope indicates that a client should simply invalidate its authorization ticket without informing the <b>Management Server</b>.
     * The authorization ticket is a short piece of information that is concatenated with every client request to the
     * <b>Management Server</b>. This ticket has a predefined time to live. If the time expires, then an operation
     * fails. Local scope should therefore be used to force clients to log in again right after the ticket expires.
     */
    Local,
    /**
     * StoreWide scope means that a special request will be issued to the <b>Management Server</b> to remove
     * the specified credentials when the logout is performed.
     */
    StoreWide
}
