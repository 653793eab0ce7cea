/*
 * Holds a disjunction of literals in a set. Or with another clause merges its literals into this
 * one, and with a clause builds a ConjBlock, and any combination with a ConjBlock is handed to
 * that ConjBlock.
 */
package com.gallenia.soss.client.query.cnf;

import java.util.Collection;
import java.util.HashSet;

public class DisjBlock<L> implements Block<L> {

    public final Collection<L> matchAny;

    public DisjBlock(L literal) {
        matchAny = new HashSet<L>();
        matchAny.add(literal);
    }

    /**
     * Copies the literal set, so later adds to this clause leave the source clause unchanged.
     */
    public DisjBlock(DisjBlock<L> block) {
        this.matchAny = new HashSet<L>();
        this.matchAny.addAll(block.matchAny);
    }

    public DisjBlock<L> add(L literal) {
        matchAny.add(literal);
        return this;
    }

    public DisjBlock<L> add(DisjBlock<L> disjBlock) {
        matchAny.addAll(disjBlock.matchAny);
        return this;
    }

    @Override
    public Block<L> and(DisjBlock<L> that) {
        // Both clauses go into a new ConjBlock's set; the same instance passed twice is kept once.
        return new ConjBlock<L>().add(this, that);
    }

    @Override
    public Block<L> or(DisjBlock<L> that) {
        matchAny.addAll(that.matchAny);
        return this;
    }

    @Override
    public Block<L> and(ConjBlock<L> that) {
        return that.and(this);
    }

    @Override
    public Block<L> or(ConjBlock<L> that) {
        return that.or(this);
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
