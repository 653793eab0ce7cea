package com.gallenia.soss.client.query;

import com.gallenia.soss.client.HashIndexPriority;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * A list used in hash index calculation.
 */
public class HashIndexCandidateList {
    /**
     * Candidates from the same declaring type are sorted by higher priority first, then by lower
     * slot; candidates from different types are sorted by slot only. A TreeSet drops any element
     * whose compare returns 0, so a second candidate with an equal slot (and, for the same type,
     * an equal priority) is discarded.
     */
    private Collection<HashIndexCandidate> hashCandidatesList = new TreeSet<>(new Comparator<HashIndexCandidate>() {
        @Override
        public int compare(HashIndexCandidate x, HashIndexCandidate y) {

            if (x.declaringType == y.declaringType) {
                // The negated difference sorts priority in descending order: priority values 3 and
                // 1 give -2, so the candidate with 3 comes first.
                int cmp = -(x.priority.getValue() - y.priority.getValue());
                if (cmp == 0)
                    return x.slotIndex - y.slotIndex;
                return cmp;
            }

            return x.slotIndex - y.slotIndex;
        }
    });


    /**
     * Adds a candidate to the list
     *
     * @param declaringType type that declared method/property
     * @param priority      hash index priority
     * @param slotIndex     slot number (index) of the method/property in the index property manager
     */
    public void add(Class declaringType, HashIndexPriority priority, int slotIndex) {
        // NotHashable candidates are never stored, so they can never take one of the hashed
        // positions.
        if (priority != HashIndexPriority.NotHashable) {
            hashCandidatesList.add(new HashIndexCandidate(declaringType, priority, slotIndex));
        }
    }


    /**
     * Returns candidates for calculating the hash of an object
     *
     * @param countToTake number of candidates that will be returned
     * @return array of size <code>countToTake</code> with indexes of methods/properties candidates, or -1 for not available
     */
    public int[] getHashedIndexes(int countToTake) {
        // A negative count makes the array allocation throw NegativeArraySizeException; a count of
        // 0 returns an empty array.
        int[] hashIndexes = new int[countToTake];

        Iterator<HashIndexCandidate> it = hashCandidatesList.iterator();
        for (int i = 0; i < countToTake; i++) {
            // When fewer candidates exist than requested, the remaining positions are filled with
            // -1.
            hashIndexes[i] = (it.hasNext()) ? it.next().slotIndex : -1;
        }
        return hashIndexes;
    }


    private static class HashIndexCandidate {
        private final HashIndexPriority priority;
        private final int slotIndex;
        private final Class declaringType;

        public HashIndexCandidate(Class declaringType, HashIndexPriority priority, int slotIndex) {
            this.slotIndex = slotIndex;
            this.priority = priority;
            this.declaringType = declaringType;
        }

    }
}
