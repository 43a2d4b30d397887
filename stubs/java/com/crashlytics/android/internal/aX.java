// Stand-in for a Crashlytics internal: a report prompt, its report in c.
package com.crashlytics.android.internal;

public class aX {
    public Object c;
}
