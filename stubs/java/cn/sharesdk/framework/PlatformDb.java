package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for ShareSDK's PlatformDb (not the real library): the account signed in on one
 * platform of the stand-in, kept in SharedPreferences. Its user id is derived from the platform's
 * name and an id made once for this device, so signing in again gives the same user.
 */
public class PlatformDb {

    private static final String PREFS = "sharesdk_stand_in";

    private final SharedPreferences mPrefs;
    private final String mPlatform;

    PlatformDb(Context context, String platform) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mPlatform = platform;
    }

    /**
     * @return the signed-in user's id, or null when no one is signed in
     */
    public String getUserId() {
        return mPrefs.getString(mPlatform + ".userId", null);
    }

    public String getUserName() {
        return mPrefs.getString(mPlatform + ".userName", null);
    }

    /**
     * @return the address of the user's picture; the stand-in has none, so it is empty
     */
    public String getUserIcon() {
        return getUserId() == null ? null : "";
    }

    void signIn() {
        String device = mPrefs.getString("device", null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            mPrefs.edit().putString("device", device).commit();
        }
        String userId = UUID.nameUUIDFromBytes((mPlatform + "/" + device)
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        mPrefs.edit().putString(mPlatform + ".userId", userId)
                .putString(mPlatform + ".userName", mPlatform + "用户" + userId.substring(0, 6)).commit();
    }

    void removeAccount() {
        mPrefs.edit().remove(mPlatform + ".userId").remove(mPlatform + ".userName").commit();
    }
}
