/*
 * A single process-wide instance holds the refresh interval, so whatever value was set last
 * applies to every caller.
 */
package com.sytalia.core;

import android.content.Context;

/**
 * The banner's load intervals, all in milliseconds: the refresh interval that the server's answer
 * sets, and the intervals after 'no ad' and after an error. 0 or less means no refresh.
 */
public class LoadScheduler {
    static final long NO_AD_INTERVAL = 60000;
    static final long ERROR_INTERVAL = 30000;
    private static LoadScheduler instance;
    /**
     * Until a value is set, the refresh interval equals the error wait, 30000 ms.
     */
    private long refreshInterval = ERROR_INTERVAL;

    public static synchronized LoadScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new LoadScheduler();
        }
        return instance;
    }

    public long getRefreshInterval() {
        return refreshInterval;
    }

    /**
     * No check is made here; a value of 0 or less is stored as given.
     */
    public void setRefreshInterval(long refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public long getNoAdInterval() {
        return NO_AD_INTERVAL;
    }

    public long getErrorInterval() {
        return ERROR_INTERVAL;
    }
}
