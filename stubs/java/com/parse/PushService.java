// Stand-in for Parse push, which cannot be had here: nothing is pushed, so the callback activity
// is not kept.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }
}
