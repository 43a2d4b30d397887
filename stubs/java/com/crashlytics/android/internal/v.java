// Stand-in for a Crashlytics internal: keeps the current activity.
package com.crashlytics.android.internal;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class v {
    private static final v INSTANCE = new v();
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    public static v a() {
        return INSTANCE;
    }

    public void a(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    public Activity e() {
        return current.get();
    }
}
