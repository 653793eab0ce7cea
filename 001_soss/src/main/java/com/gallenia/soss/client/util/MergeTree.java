/*
 * Runs one task per worker on an ExecutorService and combines the partial results up a fixed tree,
 * so that the root worker returns the merged result. Each worker claims a distinct node, computes
 * its result with runTask, stores it in the node, waits until every child has merged into it, then
 * merges its own result into its parent's with doMerge. A per-node semaphore lets one child at a
 * time merge, only after the parent's result is stored. A per-node latch counts the children that
 * have finished.
 */
package com.gallenia.soss.client.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class MergeTree<RESULT> {
    private List<MergeTree<RESULT>.Node> treeNodes;
    private AtomicInteger currentIndex;
    private int numberOfWorkers;

    private class Node {
        // The parent node.
        MergeTree<RESULT>.Node parent;

        // The result that children merge into.
        RESULT result;

        // The semaphore children acquire before merging into this node.
        Semaphore mergeLock;

        // The children's check-in latch.
        CountDownLatch childrenToCheckIn;

        /**
         * Leaves keep a null semaphore and latch; a node with children starts with zero permits,
         * so no child can merge before this node has stored its result.
         */
        private Node(MergeTree<RESULT>.Node parent, int numChildren) {
            this.parent = parent;
            if (numChildren > 0) {
                this.mergeLock = new Semaphore(0);
                this.childrenToCheckIn = new CountDownLatch(numChildren);
            }
        }

    }

    public MergeTree(int numberOfWorkers) {
        this.treeNodes = Collections.synchronizedList(new ArrayList<Node>(numberOfWorkers));
        this.numberOfWorkers = numberOfWorkers;

        int[] parent = new int[numberOfWorkers];
        int[] numChildren = new int[numberOfWorkers];

        int i;

        for (i = 0; i < numberOfWorkers; i++) {
            if (i > 0) {
                parent[i] = getParentIndex(i);
            }

            numChildren[i] = 0;
        }

        // With 4 workers the parents of nodes 1, 2 and 3 are 0, 0 and 2, so numChildren becomes
        // [2, 0, 1, 0].
        for (i = 1; i < numberOfWorkers; i++) {
            numChildren[parent[i]]++;
        }

        for (i = 0; i < numberOfWorkers; i++) {
            // parent[i] is always below i (i - 1 or 0), so the parent node already exists when its
            // child is built.
            treeNodes.add(i, new Node((i > 0) ? treeNodes.get(parent[i]) : null, numChildren[i]));
        }

        // Starting one past the end means the first worker to check in takes the last node and the
        // last worker takes the root at index 0.
        this.currentIndex = new AtomicInteger(numberOfWorkers);
    }

    /**
     * An odd index hangs under the index before it and an even index under the root, which gives
     * the root about half the nodes as children; subclasses may override this.
     */
    protected int getParentIndex(int childIndex) {
        if (childIndex <= 0) {
            throw new IllegalArgumentException("Child index can not be less than 1.");    
        }
        
        if (childIndex % 2 == 1) {
            return childIndex - 1;
        } else {
            return 0;
        }
    }

    private MergeTree<RESULT>.Node checkInTheTree() {
        int index = currentIndex.decrementAndGet();
        return treeNodes.get(index);
    }

    private void addResultToTheNodeAndWaitForAllChildrenToMerge(MergeTree<RESULT>.Node node, RESULT result) throws InterruptedException {
        node.result = result;

        CountDownLatch childrenToCheckIn = node.childrenToCheckIn;
        if (childrenToCheckIn != null) {
            // The single permit lets one child merge at a time; the wait keeps this result from
            // being passed up or returned before every child has merged into it.
            node.mergeLock.release();
            childrenToCheckIn.await();
        }
    }

    private MergeTree<RESULT>.Node getParentToMergeInto(MergeTree<RESULT>.Node node) throws InterruptedException {
        Node parent = node.parent;
        if (parent != null) {
            // Acquiring the parent's merge lock serializes merges into the parent
            // and waits until the parent has stored its own result.
            parent.mergeLock.acquire();
            return parent;
        } else {
            return null;
        }
    }

    private void signalMergeDoneToTheParent(MergeTree<RESULT>.Node node) {
        Node parent = node.parent;
        if (parent == null) {
            // this indicates that this is a root
            return;
        }
        // The latch count releases the waiting parent once all its children are done, and the
        // permit passes the merge turn to the next sibling.
        parent.childrenToCheckIn.countDown();
        parent.mergeLock.release();
    }

    private class Worker implements Callable<RESULT> {

        @Override
        public RESULT call() throws Exception {
            MergeTree<RESULT>.Node workerTreeNode = checkInTheTree();
            try {
                RESULT result = runTask();
                addResultToTheNodeAndWaitForAllChildrenToMerge(workerTreeNode, result);
                MergeTree<RESULT>.Node parent = getParentToMergeInto(workerTreeNode);
                if (parent == null) {
                    // we are the root
                    return result;
                } else if (parent.result != null && result != null) {
                    // merge into the parent's result, otherwise pass up nulls
                    doMerge(parent.result, result);
                }
                return null;
            } finally {
                // Release this node's merge lock and check in with the parent,
                // also when the task or merge failed.
                final Semaphore mergeLock = workerTreeNode.mergeLock;
                if (mergeLock != null) {
                    mergeLock.release();
                }
                signalMergeDoneToTheParent(workerTreeNode);
            }
        }
    }

    public RESULT execute(ExecutorService service) throws InterruptedException, ExecutionException {
        List<Future<RESULT>> slotFutures = new ArrayList<Future<RESULT>>();
        for (int i = 0; i < numberOfWorkers; i++) {
            slotFutures.add(service.submit(new Worker()));
        }
        RESULT finalResult = null;
        for (Future<RESULT> slotFuture : slotFutures) {
            // Results are collected in submission order, and a failure in any worker surfaces here
            // as an ExecutionException; only the root returns non-null, so the final result is the
            // root's merged result, or null.
            RESULT slotResult = slotFuture.get();
            if (slotResult != null) {
                finalResult = slotResult;
            }
        }
        return finalResult;
    }

    public abstract RESULT runTask() throws Exception;

    public abstract void doMerge(RESULT target, RESULT source) throws Exception;
}
