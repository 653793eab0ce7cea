package com.gallenia.soss.client;

/**
 * Indicates an error while trying to perform a bulk put operation.
 *
 */
public class NamedCacheBulkAddException extends NamedCacheException {
    private static final long serialVersionUID = 1L;

	private int jobCount;
    private int jobFailed;

    /**
     * Counts are stored as given; nothing checks that jobFailed is no larger than jobCount.
     */
    NamedCacheBulkAddException(String message, int jobCount, int jobFailed, Exception ex) {
        super(message, ex);
        this.jobCount = jobCount;
        this.jobFailed = jobFailed;
    }

    /**
     * @return  number of jobs submitted to the store
     */
    public int getJobCount() {
        return jobCount;
    }

    /**
     * @return number of failed jobs
     */
    public int getJobFailed() {
        return jobFailed;
    }

}
