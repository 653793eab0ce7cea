package com.gallenia.soss.hserver.interop;

import com.gallenia.soss.client.da.StateServerException;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * An <tt>Image</tt> is used to capture the content and metadata of the files that
 * were used to construct some cache partitions.  The metadata
 * included in the image is the list of splits that make up all of the
 * records for the indicated key/value partition and the timestamp
 * of the creation of the image.
 *
 * <tt>Image</tt> implements <tt>Serializable</tt> and hence can be cached.
 */
public abstract class Image<J,I,S> implements Serializable{
    /**
     * Subclasses are cached in serialized form, so their fields must also be serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Placeholder id, kept until initializeImageIDString replaces it.
     */
    protected String imageIdString = "__NULL";

    /**
     * Filled in by subclasses; it is null until they set it.
     */
    protected List<S> splits;

    protected long creationTimestamp;

    /**
     * Return <tt>true</tt> if the files used to create a cache
     * partition have not been updated since the creation of this <tt>Image</tt>.
     *
     * @param job for this MapReduce job
     * @param dfs file system in which the files are stored
     */
    public abstract boolean checkCurrent(J job, I dfs)
            throws StateServerException, IOException, InterruptedException;

    /*
     * Initializes the unique String for this type of image and job.
     */
    public abstract void initializeImageIDString(J job, I dfs);

    public String getImageIdString() {
        return imageIdString;
    }

    public List<S> getSplits() {
        return splits;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }
}
