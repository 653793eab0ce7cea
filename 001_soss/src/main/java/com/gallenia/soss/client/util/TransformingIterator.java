package com.gallenia.soss.client.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This class is a useful abstraction of a collection in which every element needs to be transformed in some way. This
 * class will work with any collection's {@link Iterator}.
 */
public abstract class TransformingIterator<D, S> implements Iterable<D>, Iterator<D> {
    private Iterator<S> _sourceIterator;

    public TransformingIterator(Iterator<S> sourceIterator) {
        _sourceIterator = sourceIterator;
    }

    /**
     * Returns itself, so a for-each loop can walk it only once; a second loop finds it exhausted.
     */
    public Iterator<D> iterator() {
        return this;
    }

    public abstract D transform(S element);

    public boolean hasNext() {
        return _sourceIterator.hasNext();
    }

    public D next() {
        // An exhausted source yields NoSuchElementException before transform is called.
        if (!hasNext()) {
            throw new NoSuchElementException("No more elements");
        }
        return transform(_sourceIterator.next());
    }

    public void remove() throws UnsupportedOperationException {
        // Removal is never supported, regardless of the source iterator.
        throw new UnsupportedOperationException("remove not supported");
    }


}
