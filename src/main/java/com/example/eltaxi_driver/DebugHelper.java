/*
 * Writes diagnostic snapshots to logcat under one tag. logAllPermissions reports whether
 * notifications are enabled, the app's notification importance, overlay permission and the Do Not
 * Disturb filter, while logSystemInfo reports OS release, API level, maker and model. Both methods
 * are static and keep no state, so they can be called in any order from anything that holds a
 * Context.
 */
package com.example.eltaxi_driver;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

public class DebugHelper {
    private static final String TAG = "DebugHelper";

    public static void logAllPermissions(Context context) {
        Log.d(TAG, "=== Permission Status ===");

        // Notification permission
        Log.d(TAG, "Notification permission: " +
            NotificationManagerCompat.from(context).areNotificationsEnabled());

        // Notification importance
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The importance query sits behind the Oreo check, so on older levels that line is
            // simply missing from the log.
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Log.d(TAG, "Notification importance: " + mgr.getImportance());
        }

        // Overlay permission
        Log.d(TAG, "Overlay permission: " + Settings.canDrawOverlays(context));

        // Do Not Disturb filter
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The logged number is one of the NotificationManager INTERRUPTION_FILTER constants; only
        // the ALL value means nothing is being filtered.
        Log.d(TAG, "DND Filter: " + mgr.getCurrentInterruptionFilter());

        Log.d(TAG, "=== End Permission Status ===");
    }

    public static void logSystemInfo(Context context) {
        Log.d(TAG, "=== System Info ===");
        Log.d(TAG, "Android Version: " + Build.VERSION.RELEASE);
        Log.d(TAG, "API Level: " + Build.VERSION.SDK_INT);
        Log.d(TAG, "Manufacturer: " + Build.MANUFACTURER);
        Log.d(TAG, "Model: " + Build.MODEL);
        Log.d(TAG, "=== End System Info ===");
    }
}
