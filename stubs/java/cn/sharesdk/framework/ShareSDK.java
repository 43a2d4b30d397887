// Stand-in for ShareSDK (social sign-in and sharing), which cannot be had here. Each platform
// signs in with one local account; see Platform.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context, name);
    }
}
