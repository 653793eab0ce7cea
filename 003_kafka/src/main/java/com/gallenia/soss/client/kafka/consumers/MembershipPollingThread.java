/*
 * Watches the grid's host-to-partitions map and passes snapshots to observers while membership is
 * changing. It begins Turbulent: every 10 seconds it reads the current map and notifies observers
 * with it, restarting its count whenever the map differs from the previous reading. After enough
 * unchanged readings it stores the last map and becomes Relaxed. While Relaxed it compares the
 * stored map with a fresh one every 30 seconds and turns Turbulent again on any difference.
 */
package com.gallenia.soss.client.kafka.consumers;

import com.gallenia.soss.client.da.StateServerException;
import com.gallenia.soss.client.util.HostToPartitionsMapping;

import java.util.Observable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class MembershipPollingThread extends Observable implements Runnable {

    static Logger _log = LogManager.getLogger(MembershipPollingThread.class);

    /**
     * Relaxed checks run every 30 s; turbulent readings come every 10 s, and 10 counted rounds,
     * about 100 s, end the turbulent phase.
     */
    private final long RELAXED_WAIT_TIME = 30000;
    private final long TURBULENT_WAIT_TIME = 10000;
    private final int RELAXED_THRESHOLD = 10;
    private int _relaxedCount = 0;
    private MembershipState _state = MembershipState.Turbulent;
    private HostToPartitionsMapping _mapping;

    public MembershipPollingThread() throws StateServerException {
        _mapping = HostToPartitionsMapping.getCurrent();
    }

    public HostToPartitionsMapping getCurrent() {
        return _mapping;
    }

    @Override
    public void run() {
        while(true) {
            try {
                //idle
                while(true) {
                    if(!_mapping.equals(HostToPartitionsMapping.getCurrent())) {
                        _state = MembershipState.Turbulent;
                        _log.info("Membership state changed from relaxed to turbulent.");
                    }

                    switch (_state) {
                        case Relaxed:
                            //being idle
                            //wait 30 secs before checking again
                            Thread.sleep(RELAXED_WAIT_TIME);
                            continue;
                        case Turbulent:
                            //watch evaluate for changes
                            HostToPartitionsMapping cur = null;
                            HostToPartitionsMapping prev = HostToPartitionsMapping.getCurrent();
                            _relaxedCount = 0;
                            while (_relaxedCount < RELAXED_THRESHOLD) {
                                cur = HostToPartitionsMapping.getCurrent();
                                if (!cur.equals(prev)) {
                                    // The reading that saw a change counts as 1 after the
                                    // increment below, so nine more unchanged readings end the
                                    // turbulent phase.
                                    _relaxedCount = 0;
                                }//if
                                //cur != prev
                                prev = cur;
                                // Observers get every turbulent reading, changed or not; without
                                // setChanged, notifyObservers would do nothing.
                                setChanged();
                                notifyObservers(cur);
                                Thread.sleep(TURBULENT_WAIT_TIME);
                                _relaxedCount++;
                            }//while
                            //switching
                            _log.info("Membership state changed from turbulent to relaxed.");
                            _state = MembershipState.Relaxed;
                            _relaxedCount = 0;
                            _mapping = cur;
                    }//switch
                }//while

            } catch(StateServerException e) {
                // Errors, interrupts included, are logged, and the outer loop resumes in whatever
                // state was reached, so the thread never ends on its own.
                _log.error("Exception thrown while polling.", e);
            } catch(InterruptedException ie) {
                _log.error("Exception thrown while polling.", ie);
            } catch(Exception e) {
                _log.error("Exception thrown while polling.", e);
            }
        }//while
    }
}
