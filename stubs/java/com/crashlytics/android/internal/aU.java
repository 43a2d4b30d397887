// Stand-in for a Crashlytics internal: a query that answers a report prompt.
package com.crashlytics.android.internal;

public interface aU {
    Object a(aX query);
}
