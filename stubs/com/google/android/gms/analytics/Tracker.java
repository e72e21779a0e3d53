package com.google.android.gms.analytics;

/**
 * Stand-in for a Google Analytics tracker: it remembers its configuration and sends nothing.
 */
public class Tracker {
    final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}
