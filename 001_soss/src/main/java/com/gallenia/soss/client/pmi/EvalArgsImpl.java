/*
 * Carries the named cache and object id handed to an eval callback, together with the disposition
 * the callback picks through setDisposition.
 */
package com.gallenia.soss.client.pmi;

import com.gallenia.soss.client.CachedObjectId;
import com.gallenia.soss.client.EvalArgs;
import com.gallenia.soss.client.EvalObjectDisposition;
import com.gallenia.soss.client.NamedCache;

/*
Implementation class for the EvalArgs interface.
 */
final class EvalArgsImpl<O> implements EvalArgs {

    NamedCache nc;
    CachedObjectId<O> id;
    /**
     * Starts as NoAction, so that value stands if the callback never sets one; the package-private
     * getter lets the invoking code read the choice.
     */
    EvalObjectDisposition disposition = EvalObjectDisposition.NoAction;

    EvalArgsImpl(NamedCache nc, CachedObjectId<O> id) {
        this.nc = nc;
        this.id = id;
    }

    @Override
    public NamedCache getNamedCache() {
        return nc;
    }

    @Override
    public CachedObjectId getId() {
        return id;
    }

    @Override
    public void setDisposition(EvalObjectDisposition disposition) {
        this.disposition = disposition;
    }

    EvalObjectDisposition getDisposition() {
        return disposition;
    }

}
