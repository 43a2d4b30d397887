// Stand-in for the Crashlytics crash-reporting SDK, which cannot be had here. It keeps the
// activity it was started with and answers the report prompt itself; nothing is sent anywhere.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.crashlytics.android.internal.v;

public class Crashlytics {
    public static void start(Context context) {
        if (context instanceof Activity) {
            v.a().a((Activity) context);
        }
        Log.d("Crashlytics", "started for " + context);
    }

    /** Whether a crash report waits to be confirmed by the user; the stand-in keeps none. */
    boolean j() {
        return false;
    }

    static boolean access$2900(Crashlytics crashlytics, Activity activity, Object report) {
        Log.d("Crashlytics", "report " + report + " confirmed on " + activity);
        return true;
    }
}
