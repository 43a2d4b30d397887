// Stand-in for ShareSDK's one-key share dialog: shares straight to the platform it was given.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

public class OnekeyShare {
    private final Platform.ShareParams params = new Platform.ShareParams();
    private String platform;
    private PlatformActionListener callback;

    public void setNotification(int icon, String title) {
    }

    public void setText(String text) {
        params.text = text;
    }

    public void setImagePath(String imagePath) {
        params.imagePath = imagePath;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void disableSSOWhenAuthorize() {
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    /**
     * With no platform set this stub shares nothing, unlike ShareSDK's one-key share, which then
     * shows its platform list.
     */
    public void show(Context context) {
        if (platform != null) {
            Platform plat = ShareSDK.getPlatform(context, platform);
            plat.setPlatformActionListener(callback);
            plat.share(params);
        }
    }
}
