// Stand-in for Google Analytics, which cannot be had here: trackers log their hits.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Logger logger = new Logger();

    public static GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Ignored here, since this stub sends no hits and so has nothing to dispatch.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    public Tracker newTracker(String propertyId) {
        return new Tracker(propertyId, logger);
    }

    public void reportActivityStart(Activity activity) {
        logger.log("activity start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        logger.log("activity stop " + activity.getClass().getSimpleName());
    }
}
