/*
 * Schedules a one-shot broadcast to a given receiver class after a delay in seconds, replacing any
 * earlier alarm for the same intent.
 */
package com.meldator.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.meldator.UApplication;

/**
 * 闹钟util类
 */
public class AlarmUtil {

    public static AlarmManager getAlarmManager(Context ctx) {
        return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

    /**
     * 设置异常重连闹钟
     * @param ctx
     * @param renew_time 单位为秒
     * @param cls
     */
    public static void alarm(Context ctx, int renew_time, Class<?> cls) {
        // With a null ctx the application context is used instead.
        final Context context = ctx == null ? UApplication.getApplication().getApplicationContext() : ctx;
        Intent intent = new Intent(context, cls);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means each call replaces the pending alarm, and a renew_time of zero or
        // less only cancels it. For example, a renew_time of 30 fires about 30000 ms after the
        // current elapsed time.
        alarmManager.cancel(pendingIntent);
        if (renew_time > 0) {
            // When either UUtil check holds, a non-waking alarm is set, so a sleeping device
            // receives it only once it wakes.
            if (UUtil.isMIUI() || UUtil.isGT19228()) {
                //兼容小米
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + renew_time * 1000, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + renew_time * 1000, pendingIntent);
            }
        }
    }

}
