/*
 * Process-wide map from app id to auth ticket, guarded by _lock, where 0 stands for no ticket.
 */
package com.gallenia.soss.client.messaging.messages;

import java.util.HashMap;
import java.util.Map;

public class AuthTicketCache {

    private Map<Integer,Integer> _authTickets = new HashMap<Integer, Integer>();
    private final Object _lock = new Object();
    /**
     * Starts true, so lookups return 0 without locking; the first putAuthTicket clears it, and
     * nothing sets it back, not even removeAuthTicket. It is volatile so the unlocked read sees
     * that change.
     */
    private volatile boolean _bypass = true;
    private static AuthTicketCache _instance = new AuthTicketCache();

    private AuthTicketCache() {
    }

    private static final int NULL_TICKET = 0;

    public static AuthTicketCache getInstance() {
        return _instance;    
    }

    int getAuthTicket(int appId) {
        if (_bypass) {
            return NULL_TICKET;
        }

        synchronized (_lock) {
            Integer authTicket = _authTickets.get(appId);

            if (authTicket == null) {
                return NULL_TICKET;
            }
            
            return authTicket;
        }
    }

    void putAuthTicket(int appId, int ticket) {
        synchronized (_lock) {
            _bypass = false;
            _authTickets.put(appId, ticket);
        }
    }

    public void removeAuthTicket(int appId) {
        synchronized (_lock) {
            _authTickets.remove(appId);
        }
    }
}
