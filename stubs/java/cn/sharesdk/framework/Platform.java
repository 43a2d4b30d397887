// Stand-in for a ShareSDK platform. showUser signs in one local account (the system property
// sharesdk.user names it, "insta3d-user" by default) and reports onComplete; removeAccount signs
// out; share reports onComplete when its image file exists and onError otherwise.
package cn.sharesdk.framework;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class Platform {
    public static final int SHARE_IMAGE = 2;
    public static final int SHARE_EMOJI = 9;
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    private static final long ACCOUNT_LIFETIME = 30L * 24 * 3600 * 1000;

    public static class ShareParams {
        public String text;
        public String imagePath;
        private String site, siteUrl, url, titleUrl;
        private int shareType;

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }
    }

    private final String name;
    private final PlatformDb db;
    private PlatformActionListener listener;

    Platform(Context context, String name) {
        this.name = name;
        this.db = new PlatformDb(context.getApplicationContext()
                .getSharedPreferences("sharesdk", Context.MODE_PRIVATE), name);
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return db.isValid();
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * The account argument is ignored here, whereas in ShareSDK it names whose details to fetch,
     * with null meaning the signed-in user.
     */
    public void showUser(String account) {
        db.signIn(System.getProperty("sharesdk.user", "insta3d-user"),
                System.currentTimeMillis() + ACCOUNT_LIFETIME);
        if (listener != null) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("id", db.getUserId());
            res.put("name", db.getUserName());
            listener.onComplete(this, ACTION_USER_INFOR, res);
        }
    }

    public void removeAccount() {
        db.signOut();
    }

    /**
     * Only text and imagePath are read. The site, URL and share-type values set through
     * ShareParams are dropped, whereas ShareSDK passes them to the target platform.
     */
    public void share(ShareParams sp) {
        if (listener == null) {
            return;
        }
        if (sp.imagePath != null && new File(sp.imagePath).isFile()) {
            HashMap<String, Object> res = new HashMap<String, Object>();
            res.put("text", sp.text);
            res.put("image", sp.imagePath);
            listener.onComplete(this, ACTION_SHARE, res);
        } else {
            listener.onError(this, ACTION_SHARE, new FileNotFoundException(String.valueOf(sp.imagePath)));
        }
    }
}
