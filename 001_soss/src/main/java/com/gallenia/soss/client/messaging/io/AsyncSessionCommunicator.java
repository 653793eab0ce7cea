/*
 * Runs one daemon thread per session that sends requests handed to it through dispatch, one at a
 * time, by calling the session's syncSendReceive. dispatch and the thread share a single-slot
 * request field and an alive flag, both guarded by one lock object and signalled with wait and
 * notify. Nothing is sent until start is called; stop ends the thread and drops any request still
 * waiting in the slot.
 */
package com.gallenia.soss.client.messaging.io;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AsyncSessionCommunicator implements Runnable {

    private final IoSession _session;
    private final Thread _thread;
    private final Object _lockObject;
    private boolean _isAlive;
    private Object _request;
    protected static Logger _logger;

    public AsyncSessionCommunicator(final IoSession session) {
        _session = session;

        _thread = new Thread(this);
        _thread.setDaemon(true);
        _thread.setName("Session-" + _session.getId());
        _thread.setPriority(Thread.NORM_PRIORITY + 2);

        _lockObject = new Object();
        _isAlive = true;
        _request = null;
        _logger = LogManager.getLogger(this.getClass());
    }

    public void start() {
        _thread.start();
    }

    public void stop() {
            synchronized (_lockObject) {
                if (null != _request) {
                    _logger.warn(
                            "stop({}) Discarding request: {}",
                            _session,
                            _request
                    );
                }
                _isAlive = false;
                _lockObject.notify();
            }
    }

    public void dispatch(final Object request) {
        if (null == request) {
            throw new NullPointerException("request must not be null.");
        }
        synchronized (_lockObject) {
            // Only one request may wait in the slot, so a second dispatch before the thread has
            // taken the first throws; once the thread takes it, a new request is accepted even
            // while the first is still being sent.
            if (null != _request) {
                final String msg = "Already keeping a request pending.";
                _logger.info(
                        "dispatch({}) {}",
                        _session,
                        msg
                );
                throw new IllegalStateException(msg);
            }
            _request = request;
            _lockObject.notify();
        }
    }

    @Override
    public void run() {
        Object request = null;
        loop:
        while (true) {
            synchronized (_lockObject) {
                while (true) {
                    // The alive flag is checked before the slot, so after stop a pending request
                    // is never sent.
                    if (!_isAlive) {
                        break loop;
                    } else if (null != _request) {
                        request = _request;
                        _request = null;
                        break;
                    }
                    try {
                        _lockObject.wait();
                    } catch (InterruptedException  ignored) {
                        // An interrupt does not end the thread; it just waits again, so stop is
                        // the only way out of the loop.
                        _logger.warn(
                                "run({}) Interrupted; continuing.",
                                _session
                        );
                    }
                }
            }
            if (null != request) {
                _session.syncSendReceive(request);
            }
        }
    }

}
