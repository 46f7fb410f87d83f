package cn.sharesdk.framework;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for ShareSDK's entry point (not the real library): hands out the stand-in Platform of a
 * name. The accounts live in the application's SharedPreferences, so every Platform of one name
 * sees the same account.
 */
public class ShareSDK {

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context.getApplicationContext(), name);
    }

    /**
     * Without a context, the running application's is used.
     */
    public static Platform getPlatform(String name) {
        return getPlatform(ActivityThread.currentApplication(), name);
    }
}
