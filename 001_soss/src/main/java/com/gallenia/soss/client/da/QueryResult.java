package com.gallenia.soss.client.da;

import java.util.AbstractList;
import java.util.List;

/**
 * Represents the list of keys returned by querying an application or application partition
 */
public class QueryResult extends AbstractList<StateServerKey> implements List<StateServerKey>
{
    private StateServerKey[] _innerList;
	
	/**
	 * Keeps the given array itself, so later writes to it show through this list. A null array
	 * fails on the first size() or get().
	 */
	public QueryResult(StateServerKey[] keys) {
		_innerList = keys; 
	}

    /* (non-Javadoc)
     * @see java.util.AbstractList#get(int)
     */
    @Override
    public StateServerKey get (int index) {
        // An index out of range throws ArrayIndexOutOfBoundsException. AbstractList leaves add and
        // set unsupported.
        return _innerList[index];
    }

    /* (non-Javadoc)
     * @see java.util.AbstractList#size()
     */
    @Override
    public int size () {
        return _innerList.length;
    }
}
