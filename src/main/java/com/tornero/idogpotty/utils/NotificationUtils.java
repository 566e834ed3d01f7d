/*
 * Posts one notification per call, and tapping it opens the given Intent. The sound and vibration
 * settings pick the defaults flags used before Android 8, and from Android 8 they pick which of
 * four channels is used. The shared counter notifyId gives each notification its own id and its
 * own PendingIntent.
 */
package com.tornero.idogpotty.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Local notifications for the pushes the app receives. Sound and vibration follow the settings
 * page (setting_alarm_switch.sound / .vibrate, both on by default).
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "idogpotty_push";
    private static int notifyId = 1;

    /**
     * Posts a notification whose tap starts target.
     */
    public static synchronized void showNotification2(Context context, String title, String ticker, String content, Intent target) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_IMMUTABLE is added only from Android 6, where it first exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // notifyId is the request code, so each notification gets its own PendingIntent; with a
        // single code, FLAG_UPDATE_CURRENT would replace the extras of an earlier notification
        // that is still shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, target, flags);
        boolean sound = PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.sound", true);
        boolean vibrate = PreferenceUtil.getInstance().getBooleanShareData("setting_alarm_switch.vibrate", true);
        // Used below Android 8; for example, sound on and vibrate off gives DEFAULT_LIGHTS |
        // DEFAULT_SOUND.
        int defaults = Notification.DEFAULT_LIGHTS | (sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0);
        // From Android 8 the channel decides sound and vibration: one channel for each pair of settings.
        String channelId = CHANNEL_ID + (sound ? "_sound" : "") + (vibrate ? "_vibrate" : "");
        // Each channel id is created only once; for example, sound on and vibrate off uses
        // "idogpotty_push_sound".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_HIGH);
            if (!sound) {
                channel.setSound(null, null);
            }
            channel.enableVibration(vibrate);
            manager.createNotificationChannel(channel);
        }
        // The small icon falls back to a system icon when the app has no icon resource, since a
        // notification needs one.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setTicker(ticker)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .build();
        // The post-increment gives the next call a new id, so notifications stack instead of
        // replacing each other; synchronized keeps two threads from sharing an id.
        manager.notify(notifyId++, notification);
    }
}
