/*
 * Measures time since construction or the last start() call using System.nanoTime, and reports it
 * as nanoseconds, whole milliseconds or a formatted string.
 */
package com.gallenia.soss.client.util;

public class Stopwatch {
    long _startTime = System.nanoTime();
    public void start() {
        _startTime=System.nanoTime();
    }
    
    public long getElapsedNanos() {
        return System.nanoTime()-_startTime;
    }
    
    public long getElapsedMillis() {
        long nanosSinceStart = System.nanoTime()-_startTime;
        // Long division truncates before rounding, so 2,999,999 ns gives 2.
        return Math.round(nanosSinceStart / 1000000);
    }
    
    public String toString() {
        final long nanosSinceStart = System.nanoTime()-_startTime;
        if (nanosSinceStart > 1000000000) {
            return Double.toString(Math.rint(nanosSinceStart / 1000000)) + " ms";
        }
        return Double.toString(((Math.rint(nanosSinceStart / 1000))/1000)) + " ms";
    }
    
}
