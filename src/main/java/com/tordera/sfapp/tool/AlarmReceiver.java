/*
 * Posts a single notification when it receives a broadcast whose action is "NOTIFICATION"; a null
 * intent or any other action is ignored. On Android 8 and later it first registers the channel the
 * notification needs, then builds a PendingIntent that opens NewEnterActivity and posts the
 * notification under a fixed id.
 */
package com.tordera.sfapp.tool;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tordera.sfapp.R;
import com.tordera.sfapp.view.NewEnterActivity;

/**
 * 预约"今日新口子"提醒后，每天 10 点由闹钟触发，发出新品上线通知
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String ACTION_NOTIFICATION = "NOTIFICATION";
    private static final String CHANNEL_ID = "new_enter";
    /**
     * A fixed id, so a later alarm replaces the earlier notification instead of adding a second
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_NOTIFICATION.equals(intent.getAction())) {
            return;
        }
        Logger.debug("AlarmReceiver onReceive");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a notification needs a channel to be shown; creating a channel that
            // already exists leaves the user's settings for it unchanged.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "新口子提醒",
                    NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(context, NewEnterActivity.class);
        // A receiver's context has no task of its own, so the activity starts in a new one.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android 12 and later require every PendingIntent to state its mutability; nothing
            // fills this one in later, so it is immutable.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, openIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.a_icon)
                .setContentTitle("今日新口子已上线")
                .setContentText("今天有新的贷款产品上线啦，快来看看吧！")
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
