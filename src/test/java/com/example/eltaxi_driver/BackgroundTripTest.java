/*
 * Tests the DriverBackgroundService path. With location and overlay permissions granted, the
 * driver goes online, a location is simulated, and the OS is made to report the app as cached. The
 * main screen is then paused and the started-service intents are handed over. The service's
 * polling posts notification 1002 with the trip's details and opens TripNotificationActivity. The
 * tests accept in that popup, reject from the notification's second action, or let the popup's
 * countdown run out, and check that the backend records each answer. The last test returns to the
 * foreground and checks that the notification is cleared and stays gone.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Collections;

public class BackgroundTripTest extends AppTest {
    /**
     * The id of the service's trip notification. The foreground offer in MainScreenTest uses 1001
     * instead.
     */
    private static final int TRIP_NOTIFICATION = 1002;

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Online driver at a known place, then the app goes to the background; returns the main screen. */
    private Activity onlineInTheBackground() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Granted alongside fine location before the main screen is opened.
        ShadowSettings.setCanDrawOverlays(true);
        Activity main = openMain();
        main.findViewById(R.id.online_switch).performClick();
        // Waits for Hawk to hold "1" under driverstatus, the app's own record that the switch took
        // effect.
        await(() -> Hawk.get("driverstatus", "0").equals("1"));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.72);
        location.setLongitude(51.40);
        // These coordinates are the ones the first test later expects to find in the backend's
        // lat.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        // Set before the pause, so the process is already reported as cached when the screen
        // pauses.
        reportApp(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        current.pause();
        // Intents sent to the service during the pause are delivered now.
        deliverServiceIntents();
        return main;
    }

    /** What the OS reports of the app's process. */
    private static void reportApp(int importance) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        // Replaces the whole process list with this one entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    /** Lets the service's polling run until the notification of the trip with this code is posted. */
    private Notification awaitTripNotification(String code) throws InterruptedException {
        await(() -> {
            // Each pass advances the looper one second so the service's timers run. The match is
            // then made on EXTRA_BIG_TEXT containing the trip code.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Notification notification = shadowOf(notifications()).getNotification(TRIP_NOTIFICATION);
            // Every trip uses the same notification id, so the code is what tells one trip's
            // notification from the next.
            return notification != null && notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString().contains(code);
        });
        return shadowOf(notifications()).getNotification(TRIP_NOTIFICATION);
    }

    /** The popup the service opened, started as Android would. */
    private Activity popup() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The next activity the application started must be the popup; anything else fails here.
        assertEquals(TripNotificationActivity.class.getName(), intent.getComponent().getClassName());
        current = Robolectric.buildActivity(TripNotificationActivity.class, intent).setup();
        return current.get();
    }

    @Test
    public void aNewTripAlertsTheDriverAndAcceptingInThePopupGivesHimTheTrip() throws Exception {
        onlineInTheBackground();
        Notification notification = awaitTripNotification("ELT-201");
        // The driver's position reached the backend while the app was in the background.
        assertEquals(35.72, backend.driver(DRIVER).optDouble("lat"), 0.001);
        String text = notification.extras.getCharSequence(NotificationCompat.EXTRA_BIG_TEXT).toString();
        for (String shown : new String[]{"ELT-201", "میدان ونک", "میدان آزادی", "350000", "اقتصادی", "سواری"}) {
            assertTrue(shown + " in " + text, text.contains(shown));
        }
        // The notification has two actions. The second is the one the reject test sends.
        assertEquals(2, notification.actions.length);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> "NEW_TRIP_RECEIVED".equals(intent.getAction())));

        Activity popup = popup();
        assertEquals("مریم کریمی", popup.getIntent().getStringExtra("passenger_name"));
        assertEquals("میدان ونک", text(popup, R.id.tv_origin));
        assertEquals("میدان آزادی", text(popup, R.id.tv_destination));
        // The popup groups the price with separators and adds a currency word, while the
        // notification text holds the plain "350000".
        assertEquals("350,000 تومان", text(popup, R.id.tv_price));
        popup.findViewById(R.id.btn_accept).performClick();
        // Acceptance goes through the service, so its intent is delivered before waiting on the
        // backend.
        deliverServiceIntents();
        await(() -> backend.trip("201").optString("driver").equals(DRIVER));

        // Accepting in the popup asked for the main screen, which follow now starts.
        Activity main = follow(popup);
        await(() -> shown(main, R.id.box_user));
        assertEquals("مریم کریمی", text(main, R.id.fullname_user));
    }

    @Test
    public void rejectingFromTheNotificationOrLettingThePopupRunOutRejects() throws Exception {
        onlineInTheBackground();
        Notification notification = awaitTripNotification("ELT-201");
        // Sends the notification's second action as a tap on it would.
        notification.actions[1].actionIntent.send();
        deliverServiceIntents();
        await(() -> backend.trip("201").has("answered"));
        // Answering removes the trip notification.
        assertNull(shadowOf(notifications()).getNotification(TRIP_NOTIFICATION));

        // The next poll offers the other trip; the popup's countdown runs out.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        awaitTripNotification("ELT-202");
        Activity popup = popup();
        // Thirty-one seconds of looper time, longer than the popup's countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(popup.isFinishing());
        deliverServiceIntents();
        await(() -> backend.trip("202").has("answered"));
        // The rejected trip 201 was never given a driver.
        assertEquals("", backend.trip("201").optString("driver"));
    }

    @Test
    public void backInTheForegroundTheAlertsStop() throws Exception {
        onlineInTheBackground();
        awaitTripNotification("ELT-201");
        reportApp(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        current.resume();
        deliverServiceIntents();
        assertNull(shadowOf(notifications()).getNotification(TRIP_NOTIFICATION));
        // Forty seconds of looper time covers several polling rounds with no new notification.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // A further real second with the looper pumped lets any network replies land before the
        // last check.
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(notifications()).getNotification(TRIP_NOTIFICATION));
    }
}
