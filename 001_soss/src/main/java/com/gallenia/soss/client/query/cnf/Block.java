/*
 * Combines query blocks over literals of type L by and/or. Implementations route the Block-typed
 * overloads to the overload that matches the argument's concrete class.
 */
package com.gallenia.soss.client.query.cnf;

public interface Block<L> {

    public Block<L> and(ConjBlock<L> that);

    public Block<L> and(DisjBlock<L> that);

    public Block<L> and(UndefinedBlock<L> that);

    public Block<L> or(ConjBlock<L> that);

    public Block<L> or(DisjBlock<L> that);

    public Block<L> or(UndefinedBlock<L> that);

    public Block<L> and(Block<L> that);

    public Block<L> or(Block<L> that);

}
