// Stand-in for the Parse analytics SDK, which cannot be had here: app opens are only logged.
package com.parse;

import android.content.Intent;
import android.util.Log;

public class ParseAnalytics {
    public static void trackAppOpened(Intent intent) {
        Log.d("ParseAnalytics", "app opened by " + intent);
    }
}
