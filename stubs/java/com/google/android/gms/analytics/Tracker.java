// Stand-in for a Google Analytics tracker: hits are logged, not sent.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private final String propertyId;
    private final Logger logger;

    Tracker(String propertyId, Logger logger) {
        this.propertyId = propertyId;
        this.logger = logger;
    }

    /**
     * This stub ignores it, while the real tracker then reports uncaught exceptions.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void send(Map<String, String> hit) {
        logger.log(propertyId + " " + hit);
    }
}
