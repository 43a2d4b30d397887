// Stand-in for ShareSDK's per-platform account store, kept in the app's preferences.
package cn.sharesdk.framework;

import android.content.SharedPreferences;

public class PlatformDb {
    private final SharedPreferences prefs;
    private final String name;

    PlatformDb(SharedPreferences prefs, String name) {
        this.prefs = prefs;
        this.name = name;
    }

    private String key(String field) {
        return name + "." + field;
    }

    boolean isValid() {
        return prefs.contains(key("userId"));
    }

    /**
     * The token is a hex hash of name, user id and expiry, not an access token issued by the
     * platform as in ShareSDK.
     */
    void signIn(String userId, long expiresTime) {
        prefs.edit().putString(key("userId"), userId)
                .putString(key("token"), Integer.toHexString((name + userId + expiresTime).hashCode()))
                .putLong(key("expires"), expiresTime).commit();
    }

    void signOut() {
        prefs.edit().remove(key("userId")).remove(key("token")).remove(key("expires")).commit();
    }

    public String getUserId() {
        return prefs.getString(key("userId"), null);
    }

    public String getUserName() {
        String userId = getUserId();
        return userId == null ? null : userId + "@" + name;
    }

    public String getToken() {
        return prefs.getString(key("token"), "");
    }

    public long getExpiresTime() {
        return prefs.getLong(key("expires"), 0);
    }
}
