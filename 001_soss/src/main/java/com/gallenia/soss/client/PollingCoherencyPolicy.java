package com.gallenia.soss.client;

/**
 * This class defines a coherency policy that periodically polls (see {@link #PollingCoherencyPolicy(TimeSpan)})
 * to determine if changes have been made to an object.  This is a lightweight
 * mechanism which guarantees to remote cache instances that "eventual consistency" will be reached on a fixed polling
 * interval.
 *
 */
@SuppressWarnings("serial")
public class PollingCoherencyPolicy implements CoherencyPolicy {

    private static final TimeSpan _defaultPollingInterval = TimeSpan.fromSeconds(60);
    /**
     * 65535 minutes, about 45.5 days.
     */
    private static final TimeSpan _maxPollingInterval = TimeSpan.fromMinutes(65535);
    private static final TimeSpan _minPollingInterval = TimeSpan.fromSeconds(1);

    private TimeSpan pollingInterval;

    /**
     * Creates polling coherency policy specifying the polling interval.
     *
     * @param pollingInterval the polling interval
     * @throws IllegalArgumentException if pollingInterval is not between 1 second and 65535 minutes.
     */
    public PollingCoherencyPolicy(TimeSpan pollingInterval) {
        // A null interval fails with NullPointerException here. Out-of-range values throw before
        // any field is set.
        if(!pollingInterval.between(_minPollingInterval,_maxPollingInterval))
            throw new IllegalArgumentException("Polling out of bounds");
        this.pollingInterval = pollingInterval;
    }

    /**
     * Creates polling coherency policy with default polling interval of 60 seconds.
     */
    public PollingCoherencyPolicy() {
        // The 60-second default lies inside the 1 second to 65535 minute range, so this call never
        // throws.
        this(_defaultPollingInterval);
    }

    /**
     * @return the polling interval
     */
    public TimeSpan getPollingInterval() {
        return pollingInterval;
    }
}
