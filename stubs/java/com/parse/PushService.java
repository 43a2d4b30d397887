// Stand-in for Parse push, which cannot be had here: the callback activity is only kept.
package com.parse;

import android.app.Activity;
import android.content.Context;

public class PushService {
    static Class<? extends Activity> sDefaultCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        sDefaultCallback = cls;
    }
}
