/*
 * Keeps the process in the foreground so both connections stay usable in the background: onCreate
 * creates a low-importance notification channel on API 26 and above, and onStartCommand builds an
 * ongoing notification on it, whose tap brings MainActivity to front, and calls startForeground.
 */
package com.dradarix.touch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 最简前台服务，让蓝牙 HID 与局域网 WiFi 连接在后台保持可用。
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "keepalive";

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26 a notification needs an existing channel, so the channel is created before
        // onStartCommand uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "后台保活",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("让蓝牙 HID 与局域网 WiFi 连接在后台保持可用");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        Notification n = b.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("口袋手柄 · 后台保活中")
                .setContentText("连接保持中，电脑可随时回连；点开返回主界面")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Each start command reposts the same notification under id 1, replacing rather than
        // stacking.
        startForeground(1, n);
        // Lets the system recreate the service after killing it; the intent is not read, so a null
        // intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
