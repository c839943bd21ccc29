/*
 * Asks for what the driver app needs to run in the background and over other apps. Location and,
 * on Android 13 and later, notification permission go through the runtime dialog, while the
 * overlay and battery-optimization exemptions go through system settings screens.
 * hasAllPermissions is the matching check, but it tests only fine location, overlay and
 * notifications, not coarse location or the battery exemption.
 */
package com.example.eltaxi_driver;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    /**
     * The three request codes let the calling Activity tell the runtime-permission result apart
     * from the two settings-screen results.
     */
    public static final int PERMISSION_REQUEST_CODE = 1001;
    public static final int OVERLAY_PERMISSION_REQUEST_CODE = 1002;
    public static final int BATTERY_OPTIMIZATION_REQUEST_CODE = 1003;

    public static void checkAndRequestPermissions(Activity activity) {
        List<String> permissionsNeeded = new ArrayList<>();

        // بررسی مجوزهای موقعیت
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // بررسی مجوز نوتیفیکیشن (Android 13+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // درخواست مجوزهای عادی
        if (!permissionsNeeded.isEmpty()) {
            // One dialog covers all missing runtime permissions, and nothing is asked when all are
            // granted.
            ActivityCompat.requestPermissions(activity,
                    permissionsNeeded.toArray(new String[0]),
                    PERMISSION_REQUEST_CODE);
        }

        // بررسی مجوز نمایش روی سایر برنامه‌ها
        if (!Settings.canDrawOverlays(activity)) {
            // Both settings screens may be launched in the same call right after the permission
            // dialog, so the Activity can receive up to three results.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST_CODE);
        }

        // بررسی معاف‌سازی از بهینه‌سازی باتری
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            // This intent asks for the exemption for this package directly rather than opening the
            // general battery list.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, BATTERY_OPTIMIZATION_REQUEST_CODE);
        }
    }

    public static boolean hasAllPermissions(Context context) {
        boolean hasLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        boolean canDrawOverlays = Settings.canDrawOverlays(context);

        // Before Android 13 notifications need no runtime grant, so this stays true.
        boolean hasNotification = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasNotification = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        }

        return hasLocation && canDrawOverlays && hasNotification;
    }
}
