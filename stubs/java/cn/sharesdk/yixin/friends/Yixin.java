// Stand-in for ShareSDK's Yixin platform: its name and share parameters.
package cn.sharesdk.yixin.friends;

import cn.sharesdk.framework.Platform;

public class Yixin {
    public static final String NAME = "Yixin";

    public static class ShareParams extends Platform.ShareParams {
    }
}
