package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Umeng's push agent (not the real library): no push service is reached. enable()
 * registers at once with a device token made once for this install and kept in SharedPreferences;
 * aliases and tags are accepted and only logged.
 */
public class PushAgent {

    private static final String TAG = "PushAgent";

    private final Context mContext;
    private final TagManager mTagManager = new TagManager();

    private PushAgent(Context context) {
        mContext = context.getApplicationContext();
    }

    public static PushAgent getInstance(Context context) {
        return new PushAgent(context);
    }

    public void enable(final IUmengRegisterCallback callback) {
        SharedPreferences prefs = mContext.getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("device_token", token).commit();
        }
        final String deviceToken = token;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onRegistered(deviceToken);
            }
        });
    }

    public void addAlias(String alias, String type) {
        Log.d(TAG, "alias " + type + ": " + alias);
    }

    public TagManager getTagManager() {
        return mTagManager;
    }

    public static class TagManager {

        public void add(String... tags) {
            for (String tag : tags) {
                Log.d(TAG, "tag " + tag);
            }
        }
    }
}
