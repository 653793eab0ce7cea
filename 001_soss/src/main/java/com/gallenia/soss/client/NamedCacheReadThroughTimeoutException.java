package com.gallenia.soss.client;

/**
 * Indicates an exception due to exceeding the timeout period configured for read-through
 * <p/>
 * This exception is a sub class of <b>NamedCacheException</b>
 * refer to {@link com.gallenia.soss.client.NamedCacheException} for a description
 * of both constructors.
 *
 */
public class NamedCacheReadThroughTimeoutException extends NamedCacheException {
	private static final long serialVersionUID = 1L;
	private CachedObjectId id;
	
	/**
	 * No cause is attached. id is stored as given and may be null.
	 */
	NamedCacheReadThroughTimeoutException(CachedObjectId id, String errMsg) {
        super(errMsg);
        this.id = id;
    }
	
	/**
	 * @return  The CachedObjectId that timed out.
	 */
	public CachedObjectId getId() {
		return id;
	}
	
}
