/*
 * Holds a conjunction of DisjBlock clauses and combines it with other blocks, mostly by changing
 * this block in place. Or with another ConjBlock distributes the clauses into a new block, and
 * gives UndefinedBlock when that would exceed MAX_SIZE clauses.
 */
package com.gallenia.soss.client.query.cnf;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

public class ConjBlock<L> implements Block<L> {

    public static int MAX_SIZE = 255;

    public final Collection<DisjBlock<L>> matchAll;

    public ConjBlock() {
        matchAll = new HashSet<DisjBlock<L>>();
    }

    public Block<L> add(DisjBlock<L>... disjBlocks) {
        matchAll.addAll(Arrays.asList(disjBlocks));
        return this;
    }

    @Override
    public Block<L> and(ConjBlock<L> that) {
        this.matchAll.addAll(that.matchAll);
        return this;
    }

    @Override
    public Block<L> or(ConjBlock<L> that) {
        // The result has as many clauses as the product of both clause counts: 16 clauses or 16
        // clauses gives 256 > 255, so the result becomes undefined.
        if (this.matchAll.size() * that.matchAll.size() > MAX_SIZE) {
            return UndefinedBlock.instance();
        }
        ConjBlock<L> newBlock = new ConjBlock<L>();

        // Each pair yields a copy of this clause plus that clause's literals: (A or B) and C, or
        // D, gives (A or B or D) and (C or D).
        for (DisjBlock<L> thatDisjBlock : that.matchAll)
            for (DisjBlock<L> thisDisjBlock : this.matchAll)
                newBlock.matchAll.add(
                        new DisjBlock<L>(thisDisjBlock)
                                .add(thatDisjBlock)
                );

        return newBlock;
    }

    @Override
    public Block<L> and(DisjBlock<L> that) {
        matchAll.add(that);
        return this;
    }

    @Override
    public Block<L> or(DisjBlock<L> that) {
        // Adds that clause's literals to every existing clause in place; an empty block stays
        // empty.
        for (DisjBlock<L> disjBlock : this.matchAll)
            disjBlock.add(that);
        return this;
    }

    @Override
    public Block<L> and(UndefinedBlock<L> that) {
        return this;
    }

    @Override
    public Block<L> or(UndefinedBlock<L> that) {
        return UndefinedBlock.instance();
    }

    @Override
    public Block<L> and(Block<L> that) {
        return that.and(this);
    }

    @Override
    public Block<L> or(Block<L> that) {
        return that.or(this);
    }

}
