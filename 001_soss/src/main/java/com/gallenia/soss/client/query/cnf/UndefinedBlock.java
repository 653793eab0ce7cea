/*
 * Stands for a block with no usable constraint. And returns the other operand unchanged, while or
 * yields the shared undefined instance whatever the operand.
 */
package com.gallenia.soss.client.query.cnf;

public class UndefinedBlock<L> implements Block<L> {

    public static final UndefinedBlock INSTANCE = new UndefinedBlock();

    @Override
    public Block<L> and(ConjBlock<L> that) {
        return that;
    }

    @Override
    public Block<L> and(DisjBlock<L> that) {
        return that;
    }

    @Override
    public Block<L> and(UndefinedBlock<L> that) {
        return that;
    }

    @Override
    public Block<L> or(ConjBlock<L> that) {
        return instance();
    }

    @Override
    public Block<L> or(DisjBlock<L> that) {
        return instance();
    }

    @Override
    public Block<L> or(UndefinedBlock<L> that) {
        return instance();
    }

    @Override
    public Block<L> and(Block<L> that) {
        return that.and(this);
    }

    @Override
    public Block<L> or(Block<L> that) {
        return that.or(this);
    }

    /**
     * Casts the one raw INSTANCE to any literal type, so every L shares a single object and
     * callers get no new allocation.
     */
    public static <L> Block<L> instance() {
        return (Block<L>) INSTANCE;
    }

}
