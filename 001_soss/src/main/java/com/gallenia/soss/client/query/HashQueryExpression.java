/*
 * Builds the hash-part condition of a query as a conjunctive normal form of hash operands and
 * turns it into bytes. A leaf expression wraps one operand in a disjunction block, and
 * combineForAnd and combineForOr merge the cnf blocks into a new expression. getBytes runs
 * prepare, simplify and writeClause in that order. Required operands from a conjunction form one
 * match-all clause, the other disjunctions become match-any clauses, and match-any clauses already
 * implied by the match-all clause are dropped.
 */
package com.gallenia.soss.client.query;

import com.gallenia.soss.client.NamedCacheIndexAttributeException;
import com.gallenia.soss.client.query.cnf.Block;
import com.gallenia.soss.client.query.cnf.ConjBlock;
import com.gallenia.soss.client.query.cnf.DisjBlock;
import com.gallenia.soss.client.query.cnf.UndefinedBlock;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Query expression in a form suitable for hash part in the item. Expression is in binary form.
 */
class HashQueryExpression {
    /**
     * Opcode byte at the start of each serialized clause: match-any for disjunctions, match-all
     * for the single clause of required operands.
     */
    private static final byte OPCODE_MATCH_ANY = 0;
    private static final byte OPCODE_MATCH_ALL = 1;

    /**
     * The condition in cnf form. UndefinedBlock.INSTANCE stands for an expression with no hash
     * condition, and getBytes returns null for it.
     */
    private final Block<HashQueryOperand> block;


    /**
     * One hash-part reference made of three numbers, each serialized as two bytes.
     */
    private static class HashQueryOperand {
        private int hashTableNumber;
        private int slotNumber;
        private int querySlotNumber;

        private static final int BYTE_SIZE = 3 * 2;

        HashQueryOperand(int hashTableNumber, int slotNumber, int querySlotNumber) {
            this.hashTableNumber = hashTableNumber;
            this.querySlotNumber = querySlotNumber;
            this.slotNumber = slotNumber;
        }

        /**
         * Value equality over all three numbers lets HashSet merge duplicate operands and lets
         * simplify find a match-any operand in the match-all set. hashCode must stay consistent
         * with it.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            HashQueryOperand hqo = (HashQueryOperand) o;

            return hqo.hashTableNumber == hashTableNumber &&
                    hqo.slotNumber == slotNumber &&
                    hqo.querySlotNumber == querySlotNumber;

        }

        @Override
        public int hashCode() {
            int result = hashTableNumber;
            result = 31 * result + slotNumber;
            result = 31 * result + querySlotNumber;
            return result;
        }

        /**
         * Writes only the low 16 bits of each number, low byte first, and returns the next free
         * position. For example, slotNumber 300 is written as bytes 44 and 1.
         */
        private int writeBytes(byte[] buf, int bufferPosition) {
            buf[bufferPosition++] = (byte) hashTableNumber;
            buf[bufferPosition++] = (byte) (hashTableNumber >>> 8);
            buf[bufferPosition++] = (byte) slotNumber;
            buf[bufferPosition++] = (byte) (slotNumber >>> 8);
            buf[bufferPosition++] = (byte) querySlotNumber;
            buf[bufferPosition++] = (byte) (querySlotNumber >>> 8);

            return bufferPosition;
        }
    }

    public HashQueryExpression(Block<HashQueryOperand> block) {
        this.block = block;
    }

    /**
     * Leaf expression: a disjunction holding one operand, which prepare treats as required when it
     * sits inside a conjunction.
     */
    public HashQueryExpression(int hashTableNumber, int slotNumber, int querySlotNumber) {
        this(new DisjBlock(new HashQueryOperand(hashTableNumber, slotNumber, querySlotNumber)));
    }

    public HashQueryExpression() {
        this(UndefinedBlock.<HashQueryOperand>instance());
    }

    public HashQueryExpression combineForAnd(HashQueryExpression other) {
        return new HashQueryExpression(this.block.and(other.block));
    }

    public HashQueryExpression combineForOr(HashQueryExpression other) {
        return new HashQueryExpression(this.block.or(other.block));
    }

    /**
     * This is an identity comparison, so only the shared UndefinedBlock.INSTANCE counts as empty.
     */
    public boolean isEmpty() {
        return block == UndefinedBlock.INSTANCE;
    }

    /**
     * Gets bytes for hash calculation.
     *
     * @return bytearray with query expression
     * @throws NamedCacheIndexAttributeException if query expression contains more than 255 operands in any of the clauses
     */
    public byte[] getBytes() throws NamedCacheIndexAttributeException {
        if (isEmpty()) {
            return null;
        }

        // determine the sets as requested in the file format
        final Set<HashQueryOperand> matchAll = new HashSet<>();
        // A set of sets, so two disjunctions with equal operand sets are written only once.
        final Set<Set<HashQueryOperand>> matchAnyList = new HashSet<>();
        prepare(matchAll, matchAnyList);

        // simplify the query so we do not include unneeded clauses
        simplify(matchAll, matchAnyList);

        // Two header bytes (opcode and count) for each clause, plus six bytes per operand. For
        // example, match-all {a, b} and one match-any {c, d} give 2 + 2 + 12 + 12 = 28 bytes.
        final int bufferSize = (matchAll.isEmpty() ? 0 : 2) + // space for conjunction block element
                (matchAnyList.isEmpty() ? 0 : 2 * matchAnyList.size()) + // and for each disjunction block element
                HashQueryOperand.BYTE_SIZE * matchAll.size() + // space for each operand in conjunction block
                HashQueryOperand.BYTE_SIZE * sizeOf(matchAnyList);  // space for each operand in each disjunction block element

        final byte[] buf = new byte[bufferSize];

        // The match-all clause goes first. Match-any clauses, and the operands inside every
        // clause, follow HashSet iteration order, so that order is not fixed.
        int bufferPosition = 0;
        if (!matchAll.isEmpty()) {
            bufferPosition = writeClause(matchAll, OPCODE_MATCH_ALL, buf, bufferPosition);
        }
        if (!matchAnyList.isEmpty()) {
            for (Set<HashQueryOperand> matchAny : matchAnyList) {
                bufferPosition = writeClause(matchAny, OPCODE_MATCH_ANY, buf, bufferPosition);
            }
        }

        return buf;
    }


    /*
     * assistance functions
     */

    @SuppressWarnings("unchecked")
    private void prepare(final Set<HashQueryOperand> matchAll, final Set<Set<HashQueryOperand>> matchAnyList) {
        // A top-level disjunction becomes one match-any clause, even when it holds a single
        // operand.
        if (block instanceof DisjBlock) {
            final DisjBlock<HashQueryOperand> disjBlock = (DisjBlock<HashQueryOperand>) block;
            matchAnyList.add(new HashSet<>(disjBlock.matchAny));
        }

        if (block instanceof ConjBlock) {
            final ConjBlock<HashQueryOperand> conjBlock = (ConjBlock<HashQueryOperand>) block;

            for (final DisjBlock<HashQueryOperand> disjBlock : conjBlock.matchAll) {
                final Set<HashQueryOperand> matchAny = new HashSet<>(disjBlock.matchAny);
                // Inside a conjunction, a one-operand disjunction is required and moves into
                // match-all. Larger disjunctions stay match-any.
                if (matchAny.size() == 1) {
                    matchAll.add(matchAny.iterator().next());
                } else {
                    matchAnyList.add(matchAny);
                }
            }
        }

    }

    /**
     * A match-any clause that contains any match-all operand is satisfied whenever the match-all
     * clause is, so it is removed. For example, all {a} with any {a, b} becomes all {a} alone.
     */
    private void simplify(final Set<HashQueryOperand> matchAll, final Set<Set<HashQueryOperand>> matchAnyList) {
        if (matchAll.isEmpty() || matchAnyList.isEmpty()) {
            return;
        }
        Iterator<Set<HashQueryOperand>> matchAnyIt = matchAnyList.iterator();
        main:
        while (matchAnyIt.hasNext()) {
            Set<HashQueryOperand> matchAny = matchAnyIt.next();
            for (HashQueryOperand any : matchAny) {
                if (matchAll.contains(any)) {
                    matchAnyIt.remove();
                    continue main;
                }
            }
        }
    }

    private int writeClause(Set<HashQueryOperand> set, byte opcode, byte[] buf, int bufferPosition) throws NamedCacheIndexAttributeException {
        final int count = set.size();
        // The count is stored in one byte, so a clause with more than 255 operands cannot be
        // encoded and throws instead.
        if (count > 255) {
            throw new NamedCacheIndexAttributeException("The query expression is too long ( + " + count + "), cannot build hash equation");
        }
        buf[bufferPosition++] = opcode;
        buf[bufferPosition++] = (byte) count;
        for (HashQueryOperand hqo : set) {
            bufferPosition = hqo.writeBytes(buf, bufferPosition);
        }

        return bufferPosition;
    }

    private static int sizeOf(Set<Set<HashQueryOperand>> matchAnyList) {
        int size = 0;
        for (Set<HashQueryOperand> matchAny : matchAnyList) {
            size += matchAny.size();
        }
        return size;
    }
}
