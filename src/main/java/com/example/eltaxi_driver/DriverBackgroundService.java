/*
 * Runs as a foreground service that, while the driver is marked online in Hawk storage and the app
 * is not in the foreground, polls the server through NetworkManager for new trips. When a trip
 * arrives it alerts the driver with sound, a repeating vibration, a high-priority notification
 * with accept and reject actions, a full-screen activity and an in-app broadcast. Control enters
 * through onStartCommand actions, which come from the app and from the notification's own
 * PendingIntents, and through the network listener registered in onCreate. All delayed work,
 * including the polling chains and the 30-second alert timeouts, is posted to one main-looper
 * Handler, so stopAllBackgroundOperations can end all of it by clearing that handler's queue. The
 * id of the trip being offered is kept in currentTripId between the poll that found it and the
 * accept or reject action that answers it.
 */
package com.example.eltaxi_driver;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.orhanobut.hawk.Hawk;

import java.util.List;

import org.json.JSONObject;

public class DriverBackgroundService extends Service {
    private static final String TAG = "DriverBackgroundService";
    /**
     * Notification ids: 1001 is the persistent notification passed to startForeground and 1002 is
     * the trip alert. The permission reminders use 999 and 998, so none of these four replace each
     * other.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 1001;
    private static final int TRIP_NOTIFICATION_ID = 1002;


    /**
     * Delay in milliseconds between server polls after a normal answer; a server error waits twice
     * this, 30000 ms.
     */
    private static final int TRIP_CHECK_INTERVAL = 15000;
    private PowerManager.WakeLock wakeLock;
    private NetworkStateManager networkStateManager;
    /**
     * Written by the network listener and seeded at the end of onCreate; checkForRealTrips only
     * calls the server while this is true.
     */
    private boolean networkAvailable = false;
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private Handler handler;
    /**
     * Empty means no trip is waiting for an answer. It is set when a polled trip is shown and
     * cleared after a successful accept or reject.
     */
    private String currentTripId = "";
    private NetworkManager networkManager;
    private NetworkStateManager.NetworkStateListener networkListener;
    /**
     * Cached copy of the Hawk key driverstatus, where only "1" means online; isDriverOnline
     * reloads it from Hawk before every test.
     */
    private String driverStatus;
    @Override
    public void onCreate() {
        super.onCreate();
        // Hawk has to be initialised before the first Hawk.get below; both the driver status and
        // the driver id are read from it.
        Hawk.init(this).build();
        Log.d(TAG, "Service onCreate called");
         driverStatus= Hawk.get("driverstatus","0");
        Toast.makeText(this, driverStatus, Toast.LENGTH_SHORT).show();
        activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        DebugHelper.logSystemInfo(this);
        DebugHelper.logAllPermissions(this);

        // Short-lived WakeLock while the service starts up
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, so the posted checks
        // can still fire.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DriverApp:WakeLock");

        try {
            // The timeout makes the lock release itself after 600000 ms even if onDestroy never
            // runs; onDestroy releases it earlier only if it is still held.
            wakeLock.acquire(600000); // 10 minutes
            Log.d(TAG, "WakeLock acquired successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error acquiring WakeLock: " + e.getMessage());
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Main-looper handler shared by every delayed step in this class, so all rescheduled
        // checks and alert timeouts run on the main thread and can be cancelled together.
        handler = new Handler(Looper.getMainLooper());

        // Initialize network state manager
        networkStateManager = NetworkStateManager.getInstance(this);
        // When connectivity returns and the driver is online, an extra check is posted 2000 ms
        // later, so polling does not have to wait for the 30000 ms retry that checkForRealTrips
        // schedules while the network flag is false.
        networkListener = new NetworkStateManager.NetworkStateListener() {
            @Override
            public void onNetworkStateChanged(boolean available) {
                networkAvailable = available;
                Log.d(TAG, "Service network state: " + (available ? "Connected" : "Disconnected"));

                if (available && isDriverOnline()) {
                    Log.d(TAG, "Network reconnected, resuming trip checks");
                    handler.postDelayed(() -> checkForRealTrips(), 2000);
                }
            }
        };
        networkStateManager.addListener(networkListener);

        // Run as a foreground service
        try {
            // A failure to enter the foreground is only logged and setup continues with the
            // network manager below.
            startForeground(FOREGROUND_NOTIFICATION_ID, createForegroundNotification());
            Log.d(TAG, "Service started as foreground successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error starting foreground service: " + e.getMessage());
        }

        // Initialize NetworkManager
        networkManager = NetworkManager.getInstance(this);

        // Check initial network state
        networkAvailable = networkStateManager.isNetworkConnected();
    }

    /**
     * Assigned in onCreate; both the foreground check and the task check treat a null manager as
     * not in the foreground.
     */
    private ActivityManager activityManager;

    /**
     * Dispatches on the string extra "action". GO_ONLINE and APP_ENTERED_BACKGROUND start the
     * 10-second listening loop, with the background case only doing so for an online driver.
     * GO_OFFLINE and APP_ENTERED_FOREGROUND clear all pending work. NEW_TRIP is shown only when
     * the driver is online and the app is in the background. The two trip actions come from the
     * notification buttons. An unknown action does nothing beyond refreshing driverStatus.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand called");
        driverStatus=Hawk.get("driverstatus","0");

        if (intent != null) {
            // The action is read from an extra rather than from Intent.getAction, so every intent
            // sent to this service, including the notification button intents, must set that
            // extra.
            String action = intent.getStringExtra("action");
            Log.d(TAG, "Action received: " + action);

            if ("GO_ONLINE".equals(action)) {
                startListeningForTrips();
                Log.d(TAG, "Driver went online");
            } else if ("GO_OFFLINE".equals(action)) {
                stopAllBackgroundOperations();
                Log.d(TAG, "Driver went offline");
            } else if ("APP_ENTERED_FOREGROUND".equals(action)) {
                // App came to the foreground: stop all background work
                stopAllBackgroundOperations();
                Log.d(TAG, "App entered foreground, stopping background operations");
            } else if ("APP_ENTERED_BACKGROUND".equals(action)) {
                // App went to the background: resume if the driver is online
                if (isDriverOnline()) {
                    startListeningForTrips();
                }
                Log.d(TAG, "App entered background, resuming operations if online");
            } else if ("NEW_TRIP".equals(action)) {
                // Handle a new trip only when online and the app is in the background
                if (isDriverOnline() && !isAppInForeground()) {
                    handleNewTrip(intent);
                } else {
                    Log.d(TAG, "Driver is offline or app is in foreground, ignoring new trip");
                }
            } else if ("ACCEPT_TRIP".equals(action)) {
                handleTripAction("ACCEPT");
            } else if ("REJECT_TRIP".equals(action)) {
                handleTripAction("REJECT");
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // call may carry a null intent, which the check above skips.
        return START_STICKY;
    }


    /**
     * Silences the current alert and cancels all scheduled work. The sound player is stopped and
     * released only while it is playing, vibration is cancelled and trip notification 1002 is
     * removed. removeCallbacksAndMessages(null) then drops every pending Runnable on the shared
     * handler, which ends the listening loop, every checkForRealTrips chain and the 30-second
     * alert timeouts. The foreground notification stays. Each step catches its own exception, so a
     * failure in one does not skip the rest.
     */
    private void stopAllBackgroundOperations() {
        Log.d(TAG, "Stopping all background operations");

        // Stop background sound
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "Background sound stopped");
            } catch (Exception e) {
                Log.e(TAG, "Error stopping background sound: " + e.getMessage());
            }
        }

        // Stop background vibration
        if (vibrator != null) {
            try {
                vibrator.cancel();
                Log.d(TAG, "Background vibration stopped");
            } catch (Exception e) {
                Log.e(TAG, "Error stopping background vibration: " + e.getMessage());
            }
        }

        // Cancel the trip notification
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(TRIP_NOTIFICATION_ID);
            Log.d(TAG, "Trip notifications cancelled");
        } catch (Exception e) {
            Log.e(TAG, "Error cancelling notifications: " + e.getMessage());
        }

        // Drop all pending trip checks and timeouts
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            Log.d(TAG, "Trip simulation cycle stopped");
        }
    }
    /**
     * Rereads the Hawk key on each call, so a status the app writes takes effect at the next
     * check. A missing key falls back to "0", which counts as offline.
     */
    private boolean isDriverOnline() {
                driverStatus=Hawk.get("driverstatus","0");
                return "1".equals(driverStatus);

    }
    /**
     * Treats the app as foreground only when a running process whose name equals the package name
     * has IMPORTANCE_FOREGROUND. A null manager, a null process list or any exception all give
     * false, which lets background alerts run.
     */
    private boolean isAppInForeground() {
        try {
            if (activityManager == null) return false;

            List<ActivityManager.RunningAppProcessInfo> appProcesses =
                    activityManager.getRunningAppProcesses();

            if (appProcesses == null) return false;

            final String packageName = getPackageName();

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        appProcess.processName.equals(packageName)) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error checking app foreground state: " + e.getMessage());
        }

        return false;
    }
    /**
     * Scans this app's tasks for one whose top activity class name contains DriverMainActivity. A
     * null top activity is skipped, and an empty task list or any exception returns false.
     */
    private boolean isDriverMainActivityActive() {
        try {
            if (activityManager == null) return false;

            List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            if (appTasks == null || appTasks.isEmpty()) return false;

            for (ActivityManager.AppTask task : appTasks) {
                ActivityManager.RecentTaskInfo taskInfo = task.getTaskInfo();
                if (taskInfo.topActivity != null &&
                        taskInfo.topActivity.getClassName().contains("DriverMainActivity")) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking DriverMainActivity state: " + e.getMessage());
        }

        return false;
    }
    /**
     * This gate is checked before polling, at the start of handleNewTrip and again inside each
     * alert step. If the app returns to the foreground partway through handleNewTrip, the
     * remaining sound, vibration, notification and popup steps are skipped.
     */
    private boolean shouldRunBackgroundOperations() {
        // Background work runs only when:
        // 1. the driver is online
        // 2. the app is in the background
        if (!isDriverOnline()) {
            Log.d(TAG, "Driver is offline, no background operations");
            return false;
        }

        if (isAppInForeground()) {
            Log.d(TAG, "App in foreground, no background operations needed");
            return false;
        }

        Log.d(TAG, "App in background and driver online, running background operations");
        return true;
    }


    /**
     * Each call posts one Runnable 10000 ms ahead. When it fires and the gate still passes, it
     * triggers a server check and reposts itself, so the loop repeats every 10 seconds until the
     * gate fails or the handler queue is cleared. Each tick also starts a checkForRealTrips call,
     * which schedules its own follow-ups.
     */
    private void startListeningForTrips() {
        Log.d(TAG, "Started listening for trips");

        // Check for trips every 10 seconds while background work is allowed
        handler.postDelayed(() -> {
            if (shouldRunBackgroundOperations()) {
                Log.d(TAG, "Simulating new trip...");
                checkForRealTrips();
                startListeningForTrips();
            } else {
                Log.d(TAG, "Background operations disabled, stopping trip simulation");
            }
        }, 10000);
    }

    /**
     * Polls once and arranges its own next run unless the driver is offline. The retry delays are
     * 30000 ms without network or without a driver id, and TRIP_CHECK_INTERVAL (15000 ms) after a
     * found or empty result. They are 10000 ms after a failure while processing a trip, 30000 ms
     * after a server error and 60000 ms after any other exception.
     */
    private void checkForRealTrips() {
        try {
            if (!isDriverOnline()) {
                Log.d(TAG, "Driver offline, stopping trip checks");
                return;
            }

            if (!networkAvailable) {
                Log.w(TAG, "Network unavailable, waiting for connection...");
                // The offline branch keeps retrying every 30000 ms; the network listener may start
                // an earlier check when the connection comes back.
                handler.postDelayed(this::checkForRealTrips, 30000);
                return;
            }

            // Extra check: stop checking for trips if the driver is not online
            if (!isDriverOnline()) {
                Log.d(TAG, "Driver offline, stopping trip checks");
                return;
            }

            // Get the driver id
            String driverId = Hawk.get("user", "");
            if (driverId.isEmpty()) {
                Log.e(TAG, "Driver ID not found");
                handler.postDelayed(this::checkForRealTrips, 30000);
                return;
            }

            Log.d(TAG, "Checking for new trips from server...");

            // The callbacks run when NetworkManager answers, and each one schedules the next poll
            // itself, so this method returns without waiting for the server.
            networkManager.checkForNewTrips(driverId, new NetworkManager.TripCheckListener() {
                @Override
                public void onNewTripFound(JSONObject tripData) {
                    try {
                        Log.d(TAG, "New trip found: " + tripData.toString());

                        // Re-check that background work is still allowed
                        if (shouldRunBackgroundOperations()) {
                            // Store the trip id and build the intent
                            currentTripId = tripData.getString("trip_id");
                            Intent tripIntent = createTripIntentFromJson(tripData);

                            // Show the new trip
                            handleNewTrip(tripIntent);
                        } else {
                            Log.d(TAG, "Background operations disabled, ignoring trip");
                        }

                        // Schedule the next check
                        handler.postDelayed(() -> checkForRealTrips(), TRIP_CHECK_INTERVAL);

                    } catch (Exception e) {
                        Log.e(TAG, "Error processing new trip: " + e.getMessage());
                        handler.postDelayed(() -> checkForRealTrips(), 10000);
                    }
                }

                @Override
                public void onNoNewTrip() {
                    Log.d(TAG, "No new trips available");
                    handler.postDelayed(() -> checkForRealTrips(), TRIP_CHECK_INTERVAL);
                }

                @Override
                public void onError(String error) {
                    Log.e(TAG, "Error checking for trips: " + error);
                    // On error, wait longer before retrying
                    handler.postDelayed(() -> checkForRealTrips(), TRIP_CHECK_INTERVAL * 2);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Unexpected error in checkForRealTrips: " + e.getMessage());
            handler.postDelayed(() -> checkForRealTrips(), 60000);
        }
    }


    // Build a NEW_TRIP intent from the JSON trip data
    private Intent createTripIntentFromJson(JSONObject tripData) {
        // Targets this service with the NEW_TRIP action, the same shape onStartCommand accepts,
        // although here the intent is passed straight to handleNewTrip instead of being started.
        Intent intent = new Intent(this, DriverBackgroundService.class);
        intent.putExtra("action", "NEW_TRIP");

        // The four required fields use getString, which throws when a key is absent, and the catch
        // keeps the extras already added. With endaddress missing, the intent holds only action,
        // trip_id and startaddress and none of the optional fields. Optional strings default to
        // empty and coordinates to 0.0.
        try {
            // Required fields
            intent.putExtra("trip_id", tripData.getString("trip_id"));
            intent.putExtra("startaddress", tripData.getString("startaddress"));
            intent.putExtra("endaddress", tripData.getString("endaddress"));
            intent.putExtra("user_price", tripData.getString("user_price"));

            // Optional fields
            intent.putExtra("passenger_name", tripData.optString("passenger_name", ""));
            intent.putExtra("passenger_phone", tripData.optString("passenger_phone", ""));
            intent.putExtra("pickup_lat", tripData.optDouble("pickup_lat", 0.0));
            intent.putExtra("pickup_lng", tripData.optDouble("pickup_lng", 0.0));
            intent.putExtra("destination_lat", tripData.optDouble("destination_lat", 0.0));
            intent.putExtra("destination_lng", tripData.optDouble("destination_lng", 0.0));
            intent.putExtra("unique_code", tripData.optString("unique_code", ""));
            intent.putExtra("service_level", tripData.optString("service_level", ""));
            intent.putExtra("car_model", tripData.optString("car_model", ""));

        } catch (Exception e) {
            Log.e(TAG, "Error parsing trip data: " + e.getMessage());
        }

        return intent;
    }

    /**
     * Runs the alert steps in order: sound, vibration, notification, popup activity and then the
     * in-app broadcast. Each step re-checks the gate on its own. The broadcast only needs the
     * driver to be online, so it is still sent if the app came to the foreground after the first
     * check.
     */
    private void handleNewTrip(Intent tripIntent) {

        Log.d(TAG, "=== NEW TRIP HANDLING STARTED ===");

        // Check the conditions before starting
            if (!shouldRunBackgroundOperations()) {
            Log.d(TAG, "Background operations disabled, canceling trip handling");
            return;
        }

        DebugHelper.logAllPermissions(this);
        // Play sound
        playNotificationSound();

        // Vibrate the device
        vibrateDevice();

        // Post the notification
        showTripNotification(tripIntent);

        // Show the trip popup
        showTripPopup(tripIntent);

        // Broadcast the trip to the app
        if (isDriverOnline()) {
            sendTripBroadcast(tripIntent);
        }

        Log.d(TAG, "=== NEW TRIP HANDLING COMPLETED ===");
    }

    /**
     * Releases any earlier player before creating a new one, so at most one MediaPlayer is held.
     * MediaPlayer.create returns null when the default notification sound cannot be prepared, and
     * that ends the method.
     */
    private void playNotificationSound() {
        if (!shouldRunBackgroundOperations()) {
            Log.d(TAG, "Background operations disabled, skipping sound");
            return;
        }

        Log.d(TAG, "Attempting to play notification sound...");

        try {
            if (mediaPlayer != null) {
                // A player that has finished is released too
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }

            // Use the default system notification sound
            mediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION));

            if (mediaPlayer == null) {
                Log.e(TAG, "Failed to create MediaPlayer");
                return;
            }

            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // The attributes mark the playback as a notification sound, so it plays on the
            // notification stream rather than the media stream.
            mediaPlayer.setAudioAttributes(attributes);

            // Plays once rather than looping, so the 30-second timeout below matters only for a
            // sound longer than that.
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
            Log.d(TAG, "Notification sound started successfully");

            // Stop automatically after 30 seconds
            handler.postDelayed(() -> {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    Log.d(TAG, "Notification sound stopped after timeout");
                }
            }, 30000);

        } catch (Exception e) {
            Log.e(TAG, "Error playing notification sound: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Starts a repeating vibration and schedules its cancel 30000 ms later. A null vibrator is
     * only logged, and exceptions from the vibrator are caught and logged.
     */
    private void vibrateDevice() {
        if (!shouldRunBackgroundOperations()) {
            Log.d(TAG, "Background operations disabled, skipping vibration");
            return;
        }
        Log.d(TAG, "Attempting to vibrate device...");
        if (vibrator != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Pattern: pause, vibrate, pause, vibrate, pause, vibrate (repeated)
                    long[] pattern = {0, 500, 200, 500, 200, 500};
                    // Repeat index 0 loops the whole waveform until it is cancelled. One cycle is
                    // 0 + 500 + 200 + 500 + 200 + 500 = 1900 ms. Because the cycle starts with a 0
                    // ms pause, the last 500 ms pulse runs straight into the first one, and the
                    // 30000 ms timeout covers about 15.8 cycles.
                    VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                    vibrator.vibrate(effect);
                } else {
                    // Below API 26 the older array overload takes the same pattern and repeat
                    // index.
                    vibrator.vibrate(new long[]{0, 500, 200, 500, 200, 500}, 0);
                }
                Log.d(TAG, "Device vibration started");

                // Stop vibrating automatically after 30 seconds
                handler.postDelayed(() -> {
                    if (vibrator != null) {
                        vibrator.cancel();
                        Log.d(TAG, "Device vibration stopped after timeout");
                    }
                }, 30000);

            } catch (Exception e) {
                Log.e(TAG, "Error vibrating device: " + e.getMessage());
            }
        } else {
            Log.w(TAG, "Vibrator service is null");
        }
    }

    /**
     * Builds and posts the trip alert under id 1002. It gives up without posting when the gate
     * fails, when notifications are disabled, when the trip channel is missing on API 26 and
     * later, or when the trip has no id.
     */
    private void showTripNotification(Intent tripIntent) {

        if (!shouldRunBackgroundOperations()) {
            Log.d(TAG, "Background operations disabled, skipping notification");
            return;
        }

        Log.d(TAG, "Attempting to show trip notification...");

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        // Make sure notifications are enabled
        if (!notificationManager.areNotificationsEnabled()) {
            Log.e(TAG, "Notifications are DISABLED for this app!");
            // Ask the user to enable notifications
            showNotificationSettingsDialog();
            return;
        }

        // Make sure the channel exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On API 26 and later the trip channel has to exist already under
            // DriverApplication.CHANNEL_TRIP_ID; this method does not create it.
            NotificationChannel channel = nm.getNotificationChannel(DriverApplication.CHANNEL_TRIP_ID);
            if (channel == null) {
                Log.e(TAG, "Notification channel does not exist!");
                return;
            }
        }

        String pickupLocation = extractPickupAddress(tripIntent);
        String destination = extractDestinationAddress(tripIntent);
        String fare = extractFare(tripIntent);
        String distance = extractDistance(tripIntent);
        String passengerName = extractPassengerName(tripIntent);
        String tripId = extractTripId(tripIntent);
        String uniqueCode = tripIntent.getStringExtra("unique_code");
        String serviceLevel = tripIntent.getStringExtra("service_level");
        String carModel = tripIntent.getStringExtra("car_model");
        // A trip without an id gets no notification, because the accept and reject intents below
        // need to carry it.
        if (tripId == null || tripId.isEmpty()) {
            Log.e(TAG, "Trip ID is missing, cannot show notification");
            return;
        }
        // Intent for accepting the trip
        Intent acceptIntent = new Intent(this, DriverBackgroundService.class);
        acceptIntent.putExtra("action", "ACCEPT_TRIP");
        acceptIntent.putExtra("trip_id", tripId);

        // Intent for rejecting the trip
        Intent rejectIntent = new Intent(this, DriverBackgroundService.class);
        rejectIntent.putExtra("action", "REJECT_TRIP");
        rejectIntent.putExtra("trip_id", tripId);

            Log.d(TAG, String.format("Creating notification for trip %s: %s -> %s",
                    tripId, pickupLocation, destination));

        // Tapping the notification opens the main screen
        Intent notificationIntent = new Intent(this, DriverMainActivity.class);
        // NEW_TASK is needed because this intent starts an activity from a service context.
        // CLEAR_TOP brings an existing DriverMainActivity forward instead of stacking another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("trip_id", tripId);

        // Request codes 0 to 3 keep the four PendingIntents apart. Intent comparison ignores
        // extras, so the accept and reject service intents, which differ only in their extras,
        // would otherwise share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its
        // extras.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent tripNotificationIntent = new Intent(this, TripNotificationActivity.class);
        // Copies every trip extra, so TripNotificationActivity receives the same fields as the
        // popup started in showTripPopup.
        tripNotificationIntent.putExtras(tripIntent.getExtras());
        tripNotificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                1,
                tripNotificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PendingIntent acceptPendingIntent = PendingIntent.getService(
                this,
                2,
                acceptIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        PendingIntent rejectPendingIntent = PendingIntent.getService(
                this,
                3,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The collapsed text shows only pickup and destination. The expanded text adds the code,
        // distance, fare, service level and car model lines built below.
        String bigText = buildNotificationText(
                passengerName, pickupLocation, destination,
                distance, fare, uniqueCode, serviceLevel, carModel
        );

        // Build the notification with maximum priority
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, DriverApplication.CHANNEL_TRIP_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("\ud83d\ude97 \u0633\u0641\u0631 \u062c\u062f\u06cc\u062f" + (uniqueCode != null ? " - \u06a9\u062f: " + uniqueCode : ""))
                .setContentText("\u0627\u0632 " + pickupLocation + " \u0628\u0647 " + destination)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(contentPendingIntent)
                .setFullScreenIntent(fullScreenPendingIntent, true)  // full-screen popup
                .addAction(R.drawable.ic_check, "\u0642\u0628\u0648\u0644", acceptPendingIntent)
                .addAction(R.drawable.ic_close, "\u0631\u062f", rejectPendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setVibrate(new long[]{0, 500, 200, 500})
                .setLights(Color.GREEN, 300, 1000)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setTimeoutAfter(30000);
        try {
            // Posting can throw SecurityException when the notification permission is missing; it
            // is logged separately from other failures.
            notificationManager.notify(TRIP_NOTIFICATION_ID, notificationBuilder.build());
            Log.d(TAG, "Trip notification posted successfully for trip: " + tripId);

        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException when posting notification: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Error showing notification: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the startaddress extra, or a fixed fallback text when it is null. An empty string is
     * returned as it is.
     */
    private String extractPickupAddress(Intent intent) {
        String pickup = intent.getStringExtra("startaddress");
        if (pickup == null || pickup.isEmpty()) {
            pickup = intent.getStringExtra("startaddress");
        }
        return pickup != null ? pickup : "\u0622\u062f\u0631\u0633 \u0646\u0627\u0645\u0634\u062e\u0635";
    }

    /**
     * Returns the endaddress extra, or a fixed fallback text when it is null. An empty string is
     * returned as it is.
     */
    private String extractDestinationAddress(Intent intent) {
        String destination = intent.getStringExtra("endaddress");
        if (destination == null || destination.isEmpty()) {
            destination = intent.getStringExtra("endaddress");
        }
        return destination != null ? destination : "\u0645\u0642\u0635\u062f \u0646\u0627\u0645\u0634\u062e\u0635";
    }

    /**
     * Returns the user_price extra unchanged when it is non-empty. When the extra is absent the
     * fixed fallback text is returned, and an empty value comes back as an empty string.
     */
    private String extractFare(Intent intent) {
        String fare = intent.getStringExtra("user_price");
        if (fare == null || fare.isEmpty()) {
            String fareStr = intent.getStringExtra("user_price");
            if (fareStr != null && !fareStr.isEmpty()) {
                try {
                    int fareInt = Integer.parseInt(fareStr);
                    fare = String.format("%,d \u062a\u0648\u0645\u0627\u0646", fareInt);
                } catch (NumberFormatException e) {
                    fare = fareStr + " \u062a\u0648\u0645\u0627\u0646";
                }
            }
        }
        return fare != null ? fare : "\u0646\u0627\u0645\u0634\u062e\u0635";
    }

    /**
     * createTripIntentFromJson sets no distance extra, so polled trips get the fallback here, and
     * buildNotificationText then leaves out the distance line.
     */
    private String extractDistance(Intent intent) {
        String distance = intent.getStringExtra("distance");
        return (distance != null && !distance.isEmpty()) ? distance : "\u0646\u0627\u0645\u0634\u062e\u0635";
    }

    /**
     * Tries passenger_name first and then full_name. An empty value counts as missing at both
     * steps, and if both are unusable the fixed fallback text is returned.
     */
    private String extractPassengerName(Intent intent) {
        String name = intent.getStringExtra("passenger_name");
        if (name == null || name.isEmpty()) {
            name = intent.getStringExtra("full_name");
        }
        return (name != null && !name.isEmpty()) ? name : "\u0646\u0627\u0645\u0634\u062e\u0635";
    }

    /**
     * A non-empty string trip_id is used first. Otherwise an int extra is tried, with -1 meaning
     * absent, so an id stored as an int is still found. Null is returned when neither exists, and
     * showTripNotification stops on that.
     */
    private String extractTripId(Intent intent) {
        String tripId = intent.getStringExtra("trip_id");

        if (tripId == null || tripId.isEmpty()) {
            try {
                int tripIdInt = intent.getIntExtra("trip_id", -1);
                if (tripIdInt != -1) {
                    tripId = String.valueOf(tripIdInt);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error extracting trip_id: " + e.getMessage());
            }
        }

        return tripId;
    }

    /**
     * The lines come in this order: code when non-empty, pickup, destination, distance when it
     * differs from the fallback, fare, then service level and car model when non-empty. The
     * optional trailing lines begin with their own newline, so the text never ends with one. With
     * no code, distance, level or model it is exactly three lines.
     */
    private String buildNotificationText(String passengerName, String pickupLocation,
                                         String destination, String distance,
                                         String fare, String uniqueCode,
                                         String serviceLevel, String carModel) {
        StringBuilder sb = new StringBuilder();

        if (uniqueCode != null && !uniqueCode.isEmpty()) {
            sb.append("\ud83d\udd22 \u06a9\u062f \u0633\u0641\u0631: ").append(uniqueCode).append("\n");
        }

        sb.append("\ud83d\udccd \u0627\u0632: ").append(pickupLocation).append("\n")
                .append("\ud83d\udccd \u0628\u0647: ").append(destination).append("\n");

        // Compares against the same literal that extractDistance returns when the extra is
        // missing.
        if (!distance.equals("\u0646\u0627\u0645\u0634\u062e\u0635")) {
            sb.append("\ud83d\udccf \u0645\u0633\u0627\u0641\u062a: ").append(distance).append("\n");
        }

        sb.append("\ud83d\udcb0 \u06a9\u0631\u0627\u06cc\u0647: ").append(fare);

        if (serviceLevel != null && !serviceLevel.isEmpty()) {
            sb.append("\n\ud83c\udfc6 \u0633\u0637\u062d \u0633\u0631\u0648\u06cc\u0633: ").append(serviceLevel);
        }

        if (carModel != null && !carModel.isEmpty()) {
            sb.append("\n\ud83d\ude99 \u0646\u0648\u0639 \u062e\u0648\u062f\u0631\u0648: ").append(carModel);
        }

        return sb.toString();
    }

    /**
     * Posts a reminder with id 999 on the service channel; tapping it opens this app's
     * notification settings. It returns without posting when POST_NOTIFICATIONS is not granted.
     */
    private void showNotificationSettingsDialog() {
        Log.d(TAG, "Showing notification settings dialog");

        Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DriverApplication.CHANNEL_SERVICE_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc \u0646\u0648\u062a\u06cc\u0641\u06cc\u06a9\u06cc\u0634\u0646")
                .setContentText("\u0628\u0631\u0627\u06cc \u062f\u0631\u06cc\u0627\u0641\u062a \u0633\u0641\u0631\u0647\u0627\u060c \u0646\u0648\u062a\u06cc\u0641\u06cc\u06a9\u06cc\u0634\u0646 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Id 999 stays fixed, so repeated trips replace this reminder instead of adding
            // copies.
            NotificationManagerCompat.from(this).notify(999, builder.build());
            Log.d(TAG, "Settings notification shown");
        } catch (Exception e) {
            Log.e(TAG, "Cannot show settings notification: " + e.getMessage());
        }
    }


    /**
     * Starts TripNotificationActivity directly from the service, but only after the overlay
     * permission check; without that permission a reminder is posted and no activity starts. Every
     * trip intent that reaches here carries at least the action extra, so getExtras is not null.
     */
    private void showTripPopup(Intent tripIntent) {
        if (!shouldRunBackgroundOperations()) {
            Log.d(TAG, "Background operations disabled, skipping popup");
            return;
        }
        Log.d(TAG, "Attempting to show trip popup...");

        // Check the overlay permission
        if (!Settings.canDrawOverlays(this)) {
            Log.e(TAG, "Overlay permission NOT GRANTED!");
            showOverlayPermissionDialog();
            return;
        }

        Intent popupIntent = new Intent(this, TripNotificationActivity.class);
        popupIntent.putExtras(tripIntent.getExtras());
        // SINGLE_TOP with CLEAR_TOP lets a TripNotificationActivity already on top receive the new
        // trip instead of a second copy being stacked.
        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION);


        try {
            startActivity(popupIntent);
            Log.d(TAG, "Trip popup activity started successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error starting popup activity: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts a reminder with id 998 on the service channel; tapping it opens the overlay permission
     * screen for this package. Like the settings reminder, it is skipped when POST_NOTIFICATIONS
     * is not granted.
     */
    private void showOverlayPermissionDialog() {
        Log.d(TAG, "Showing overlay permission dialog");

        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        // The package: URI points the settings screen at this app rather than at the list of all
        // apps.
        settingsIntent.setData(Uri.parse("package:" + getPackageName()));

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, DriverApplication.CHANNEL_SERVICE_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("\u0645\u062c\u0648\u0632 \u0646\u0645\u0627\u06cc\u0634 \u067e\u0627\u067e\u200c\u0622\u067e")
                .setContentText("\u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u06cc\u0634 \u067e\u0627\u067e\u200c\u0622\u067e \u0633\u0641\u0631\u060c \u0645\u062c\u0648\u0632 \u0644\u0627\u0632\u0645 \u0627\u0633\u062a")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            NotificationManagerCompat.from(this).notify(998, builder.build());
            Log.d(TAG, "Overlay permission notification shown");
        } catch (Exception e) {
            Log.e(TAG, "Cannot show overlay permission notification: " + e.getMessage());
        }
    }


    private void sendTripBroadcast(Intent tripIntent) {
        Log.d(TAG, "Sending trip broadcast...");

        try {
            Intent broadcastIntent = new Intent("NEW_TRIP_RECEIVED");
            // setPackage limits delivery to receivers inside this app.
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtras(tripIntent.getExtras());
            sendBroadcast(broadcastIntent);
            Log.d(TAG, "Trip broadcast sent successfully");
        } catch (Exception e) {
            Log.e(TAG, "Error sending broadcast: " + e.getMessage());
        }
    }

    /**
     * Alerts stop first, which also clears every pending poll, and polling resumes 5000 ms after a
     * successful response if the driver is online. The trip answered is currentTripId, which only
     * checkForRealTrips sets. The trip_id extra on the button intent is not read here, so with no
     * stored id nothing is sent.
     */
    private void handleTripAction(final String action) {
        Log.d(TAG, "Handling trip action: " + action);

        stopAllBackgroundOperations();

        if (!currentTripId.isEmpty()) {
            networkManager.respondToTrip(currentTripId, action, new NetworkManager.TripResponseListener() {
                @Override
                public void onResponse(boolean success, String message) {
                    Log.d(TAG, "Trip response sent - Success: " + success + ", Message: " + message);

                    if (success) {
                        Intent broadcastIntent = new Intent("TRIP_ACTION_TAKEN");
                        broadcastIntent.setPackage(getPackageName());
                        broadcastIntent.putExtra("action", action);
                        // The trip id is put into the broadcast before the field is cleared below.
                        broadcastIntent.putExtra("trip_id", currentTripId);
                        broadcastIntent.putExtra("success", true);
                        sendBroadcast(broadcastIntent);

                        // The id is cleared only on success; after a failure it is kept, so the
                        // same trip can still be answered.
                        currentTripId = "";

                        // Resume checking for trips after a successful response
                        if (isDriverOnline()) {
                            handler.postDelayed(() -> checkForRealTrips(), 5000);
                        }

                    } else {
                        // The failure broadcast carries the server message under the extra error
                        // and no trip id.
                        Intent broadcastIntent = new Intent("TRIP_ACTION_TAKEN");
                        broadcastIntent.setPackage(getPackageName());
                        broadcastIntent.putExtra("action", action);
                        broadcastIntent.putExtra("success", false);
                        broadcastIntent.putExtra("error", message);
                        sendBroadcast(broadcastIntent);
                    }
                }
            });
        } else {
            Log.w(TAG, "No current trip ID to respond to");
        }
    }
    /**
     * Built once in onCreate, so the status text reflects whether the driver was online at that
     * moment. Tapping the notification opens DriverMainActivity.
     */
    private Notification createForegroundNotification() {
        Log.d(TAG, "Creating foreground notification");

        Intent notificationIntent = new Intent(this, DriverMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE |PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Builder(this, DriverApplication.CHANNEL_SERVICE_ID)
                .setContentTitle("\u0631\u0627\u0646\u0646\u062f\u0647 \u0622\u0646\u0644\u0627\u06cc\u0646")
                .setContentText(isDriverOnline() ? "\u062f\u0631 \u0627\u0646\u062a\u0638\u0627\u0631 \u0633\u0641\u0631\u0647\u0627\u06cc \u062c\u062f\u06cc\u062f..." : "\u0622\u0641\u0644\u0627\u06cc\u0646")
                .setSmallIcon(R.drawable.ic_car)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .build();
    }

    /**
     * Removes the network listener before clearing the handler, so no reconnect callback can post
     * a new check after teardown. Then the wake lock is released if its 10-minute timeout has not
     * already done so.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy called");

        if (networkManager != null) {
            networkManager.destroy();
        }
        networkStateManager.removeListener(networkListener);
        stopAllBackgroundOperations();

        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
                Log.d(TAG, "WakeLock released");
            } catch (Exception e) {
                Log.e(TAG, "Error releasing WakeLock: " + e.getMessage());
            }
        }

        super.onDestroy();
        Log.d(TAG, "Service destroyed successfully");
    }

    /**
     * Returning null means the service cannot be bound; clients can only start it with intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
