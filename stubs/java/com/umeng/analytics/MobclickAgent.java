package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Umeng's analytics agent (not the real library): every call is accepted and nothing
 * is sent anywhere; in debug mode the calls are written to the log.
 */
public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static final MobclickAgent AGENT = new MobclickAgent();
    private static boolean sDebug;

    public static MobclickAgent getAgent() {
        return AGENT;
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    public static void onResume(Context context) {
        log("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        log("onPause " + context.getClass().getSimpleName());
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        log("onEvent " + eventId + " " + map);
    }

    private static void log(String message) {
        if (sDebug) {
            Log.d(TAG, message);
        }
    }
}
