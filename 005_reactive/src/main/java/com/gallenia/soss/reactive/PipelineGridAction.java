package com.gallenia.soss.reactive;

import com.gallenia.soss.client.Event;
import com.gallenia.soss.client.InvokeException;
import com.gallenia.soss.client.NamedCacheException;
import com.gallenia.soss.client.pmi.GridAction;

import io.reactivex.Observer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adds or removes an observer on the event listener of the
 * pipeline's named cache in its execute action, and starts
 * the listener.
 */
public class PipelineGridAction extends GridAction {

    static Logger _log = LogManager.getLogger(PipelineGridAction.class);
    Observer<Event> _observer;
    String _pipelineName;
    String _subId;

    PipelineInvokableOperation _operation;

    /**
     * Gets the observer registered by this action.
     */
    public Observer<Event> getObserver() {
        return this._observer;
    }

    /**
     * Sets the observer that will be registered
     * with the event listener when this action executes.
     * @param observer the observer to register
     */
    public void setObserver(Observer<Event> observer) {
        _observer = observer;
    }
    public String getPipelineName() {
        return this._pipelineName;
    }

    public void setPipelineName(String pipelineName) {
        this._pipelineName = pipelineName;
    }

    public void setPipelineOperation(PipelineInvokableOperation op) {
        this._operation = op;
    }
    public PipelineInvokableOperation getPipelineOperation() {
        return this._operation;
    }

    public String getSubscriberId() {
        return this._subId;
    }
    public void setSubscriberId(String subId) {
        this._subId = subId;
    }
    /**
     * Returns 1 on success and 0 when the listener cannot be built. An unknown operation throws
     * InvokeException.
     */
    @Override
    public int execute() throws InvokeException {
        try {
            EventListener listener = EventListenerFactory.getEventListener(this.getPipelineName());

            if(listener == null) {
                _log.error("EventListener was null.");
                return 0;
            }

            // A null operation throws NullPointerException from the switch.
            switch(getPipelineOperation()) {
                case Add:
                    listener.addObserver(this.getSubscriberId(),this.getObserver());
                    break;

                case Remove:
                    listener.removeObserver(this.getSubscriberId());
                    break;

                default:
                    throw new InvokeException("Unknown Pipeline Operation.");
            }

            // Also runs after Remove; it does nothing if the listener is already listening.
            listener.startListening();
        } catch(NamedCacheException nce) {
            _log.error("Named cache error while updating observers or starting the listener.", nce);
            return 0;
        }

        return 1;
    }
}
