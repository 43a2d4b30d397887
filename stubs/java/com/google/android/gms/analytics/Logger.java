// Stand-in for Google Analytics' logger: writes to the Android log at or above its level.
package com.google.android.gms.analytics;

import android.util.Log;

public class Logger {
    public static class LogLevel {
        public static final int VERBOSE = 0;
        public static final int INFO = 1;
    }

    private int level = LogLevel.INFO;

    public void setLogLevel(int level) {
        this.level = level;
    }

    void log(String message) {
        if (level <= LogLevel.VERBOSE) {
            Log.v("GoogleAnalytics", message);
        }
    }
}
