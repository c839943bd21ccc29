/*
 * Registers the app's two notification channels when the process starts. One is a low-importance,
 * badge-free channel for the background service. The other is a high-importance trip channel that
 * vibrates and shows on the lock screen. Notifications are posted against their ids, which are
 * kept as public constants.
 */
package com.example.eltaxi_driver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class DriverApplication extends Application {
    public static final String CHANNEL_SERVICE_ID = "DriverServiceChannel";
    public static final String CHANNEL_TRIP_ID = "TripNotificationChannel";

    @Override
    public void onCreate() {
        super.onCreate();
        // Doing this in Application.onCreate means the channels exist before any activity or
        // service in the process posts to them.
        createNotificationChannels();
    }

    private void createNotificationChannels() {
        // Channels exist only from API 26; on older versions nothing is registered here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channel for Foreground Service
            NotificationChannel serviceChannel = new NotificationChannel(
                CHANNEL_SERVICE_ID,
                "Driver Service",
                NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription("Driver background service");
            serviceChannel.setShowBadge(false);
            // Creating a channel that already exists does not reset its importance, so editing
            // IMPORTANCE_LOW later will not change it on devices where the channel already exists.
            manager.createNotificationChannel(serviceChannel);

            // Channel for Trip Notifications
            NotificationChannel tripChannel = new NotificationChannel(
                CHANNEL_TRIP_ID,
                "Trip Notifications",
                NotificationManager.IMPORTANCE_HIGH
            );
            tripChannel.setDescription("New trip notifications");
            tripChannel.enableVibration(true);
            tripChannel.setShowBadge(true);
            // PUBLIC lets the full trip notification content show on a locked screen.
            tripChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(tripChannel);
        }
    }
}
