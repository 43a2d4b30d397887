package com.crashlytics.android;

import android.app.Activity;

import com.crashlytics.android.internal.aU;
import com.crashlytics.android.internal.aX;
import com.crashlytics.android.internal.v;

/**
 * Runs the Crashlytics check against the current {@link Activity} when one is
 * available and not finishing; otherwise answers true.
 */
final class m_2 implements aU {

  private Crashlytics a;
  
  m_2(Crashlytics crashlytics) {
    // Keeps the Crashlytics instance that later runs the check in a(aX).
    this.a = crashlytics;
  }
  
  @Override
  public final Object a(aX query) {
    final Activity activity = v.a().e();
    // With no live activity, an activity that is finishing, or a.j() returning false, the query is
    // answered true without running the check.
    if (activity == null || activity.isFinishing() || !a.j()) {
      return true;
    }

    return Crashlytics.access$2900(a, activity, query.c);
  }
}
