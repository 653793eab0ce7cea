package com.gallenia.soss.client;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Represents a non-negative time span, or interval of time, measured in milliseconds.
 */

public final class TimeSpan implements Serializable {

    private final long valueMillis;
    /**
     * Only INFINITE_TIMEOUT uses this constructor, so a zero-length span also stands for the
     * infinite timeout.
     */
    private TimeSpan() {
        this.valueMillis = 0;
    }

    private TimeSpan(long time, TimeUnit units) {
        // toMillis saturates at Long.MAX_VALUE instead of wrapping, so only negative input fails
        // the check below. For example, fromSeconds(-1) gives -1000 and throws.
        long millis = units.toMillis(time);
        if (millis < 0) {
            throw new IllegalArgumentException("Time span value must be greater than or equal to 0.");
        }
        this.valueMillis = millis;
    }

    /**
     * The number of whole seconds represented by this time span,
     * ignoring fractional part
     * @return the number of whole seconds represented by this time span.
     */
    public int getSeconds(){
        // Truncates: 1999 ms gives 1.
        return (int)(valueMillis/1000);
    }

    public static final TimeSpan INFINITE_TIMEOUT = new TimeSpan();

    /**
     * Both bounds are inclusive.
     */
    public boolean between(TimeSpan first, TimeSpan second) {
        return first.valueMillis <= this.valueMillis && this.valueMillis <= second.valueMillis;
    }
   
    /**
     * Creates the time span from seconds
     * @param seconds Non-negative number of seconds
     * @return The time span instance constructed from seconds
     */
    public static TimeSpan fromSeconds(long seconds) {
        return new TimeSpan(seconds, TimeUnit.SECONDS);
    }

    /**
     * Creates the time span from minutes
     * @param minutes Non-negative number of minutes
     * @return The time span instance constructed from minutes
     */
    public static TimeSpan fromMinutes(long minutes) {
        return new TimeSpan(minutes, TimeUnit.MINUTES);
    }

    /**
     * Creates the time span from milliseconds
     * @param millis Non-negative number of milliseconds
     * @return The time span instance constructed from milliseconds    
     */
    public static TimeSpan fromMilliseconds(long millis) {
        return new TimeSpan(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Compares milliseconds only, so fromSeconds(60) equals fromMinutes(1), and INFINITE_TIMEOUT
     * equals fromSeconds(0).
     */
    @Override
    public boolean equals(Object o){
        if(o instanceof TimeSpan){
            return ((TimeSpan)o).valueMillis == valueMillis;
        }
        return false;
    }

    @Override
    public int hashCode(){
        return (int)(valueMillis ^ (valueMillis >>> 32));
    }
}
