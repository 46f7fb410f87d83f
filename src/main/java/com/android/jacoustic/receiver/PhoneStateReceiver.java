/*
 * Pauses the music playback service when the phone places an outgoing call or starts ringing. For
 * the outgoing-call action it pauses at once; for any other action it reads the current call state
 * from TelephonyManager and pauses only on RINGING. To pause, it sends MusicService a start intent
 * whose Constant.TAG extra is MUSIC_PAUSE, but only after isStartService finds MusicService among
 * the running services.
 */
package com.android.jacoustic.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.jacoustic.cookie.Constant;
import com.android.jacoustic.service.MusicService;

import java.util.List;

public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) { // 如果是拨打电话
            // The running check matters because startService would otherwise create a stopped
            // MusicService just to deliver a pause.
            if (isStartService(context, MusicService.class.getName())) {
                Intent pauseIntent = new Intent(context, MusicService.class);
                pauseIntent.putExtra(Constant.TAG, MusicService.MUSIC_PAUSE);
                context.startService(pauseIntent);
            }
        } else { // 如果是来电
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            switch (tManager.getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
                if (isStartService(context, MusicService.class.getName())) {
                    Intent pauseIntent = new Intent(context, MusicService.class);
                    pauseIntent.putExtra(Constant.TAG, MusicService.MUSIC_PAUSE);
                    context.startService(pauseIntent);
                }
                break;
            // Off-hook and idle do nothing, so playback is not resumed here when a call ends.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                break;
            }
        }
    }

    /**
     * 判断服务是否开启
     */
    @SuppressWarnings("deprecation")
    public boolean isStartService(Context context, String name) {
        // Matching is by the fully qualified class name; an empty running-service list falls
        // through to false.
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningServiceInfo> runningService = myManager
                .getRunningServices(Integer.MAX_VALUE);
        for (int i = 0; i < runningService.size(); i++) {
            if (name.equals(runningService.get(i).service.getClassName().toString())) {
                Log.d("AppUtil", "service name " + runningService.get(i).service.getClassName().toString());
                return true;
            }
        }
        return false;
    }

}
