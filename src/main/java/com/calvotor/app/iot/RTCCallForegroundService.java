/*
 * A foreground service keeps the app in the foreground during an RTC call, posting a
 * low-importance ongoing call notification when it is created. The static start and stop wrap the
 * service intents. stop does nothing while a controller still owns a call, and removing the app
 * task ends the active call and stops the service.
 */
package com.calvotor.app.iot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.calvotor.app.R;

public final class RTCCallForegroundService extends Service {
    private static final int NOTIFICATION_ID = 2101;
    private static final String CHANNEL_ID = "rtc_call";

    public static void start(Context context) {
        ContextCompat.startForegroundService(
            context,
            new Intent(context, RTCCallForegroundService.class)
        );
    }

    /**
     * Skipped while any controller is active, so the service keeps running for that call.
     */
    public static void stop(Context context) {
        if (IoTRTCCallController.hasActiveCall()) {
            return;
        }
        context.stopService(new Intent(context, RTCCallForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                getString(R.string.rtc_call_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            ));
        }
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic_on)
            .setContentTitle(getString(R.string.rtc_call_notification_title))
            .setContentText(getString(R.string.rtc_call_notification_text))
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .build();
        // Called in onCreate so the service enters the foreground soon after
        // startForegroundService.
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after it kills the process.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Ends the call through forceClose, which also sends onEnded to that call's listener.
        IoTRTCCallController.stopActiveCall("task_removed");
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
