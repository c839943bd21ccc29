/*
 * Exercises NetworkManager's trip polling and trip answering against the test backend. Each test
 * gets the manager through networkManager(), which initializes Hawk first. The single outcome is
 * recorded in result[0]: the trip JSON, "none", or "error: " plus the message. Tests poll with
 * await, and where the manager's waits and retries are scheduled on the main looper, they idle
 * that looper so the scheduled work runs. Connectivity is steered through Robolectric's
 * ConnectivityManager shadow and the network callbacks registered with it.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.orhanobut.hawk.Hawk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.time.Duration;

public class NetworkManagerTest extends AppTest {
    /**
     * One slot shared by the listener and the answer callbacks. Null means no outcome yet, so a
     * test that runs two checks resets it in between.
     */
    private final Object[] result = new Object[1];

    private final NetworkManager.TripCheckListener listener = new NetworkManager.TripCheckListener() {
        @Override
        public void onNewTripFound(JSONObject tripData) {
            result[0] = tripData;
        }

        @Override
        public void onNoNewTrip() {
            result[0] = "none";
        }

        @Override
        public void onError(String error) {
            result[0] = "error: " + error;
        }
    };

    private static NetworkManager networkManager() {
        // The app's screens and service build Hawk before they use NetworkManager.
        Hawk.init(RuntimeEnvironment.getApplication()).build();
        return NetworkManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void withNoNetworkTheCheckWaitsForItThenRuns() throws Exception {
        ConnectivityManager connectivity = connectivity();
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        // With no active network the check neither runs nor fails: ten seconds of looper time pass
        // without any callback.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkManager().checkForNewTrips(DRIVER, listener);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(result[0]);

        // The active network is restored and every registered callback is told a network is
        // available. Only after both does the waiting check run and find a trip.
        shadowOf(connectivity).setActiveNetworkInfo(connected);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return result[0] != null;
        });
        JSONObject trip = (JSONObject) result[0];
        // Trip 201 is the first open seeded trip. It arrives in check-trips.php's nested shape,
        // with trip_id taken from id and user_price from userprice.
        assertEquals(201, trip.getInt("trip_id"));
        assertEquals(350000, trip.getInt("user_price"));
        assertEquals("ELT-201", trip.getString("unique_code"));
        assertEquals("مریم کریمی", trip.getString("passenger_name"));
    }

    @Test
    public void aCheckThatWaitsFiveMinutesForTheNetworkIsReportedFailed() throws Exception {
        ConnectivityManager connectivity = connectivity();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        networkManager().checkForNewTrips(DRIVER, listener);
        // Five minutes and one second of looper time pass the waiting limit, and the check reports
        // the same error the retry test expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        assertEquals("error: عدم دسترسی به اینترنت", result[0]);
    }

    @Test
    public void losingOneNetworkWhileTheActiveOneStaysKeepsChecking() throws Exception {
        NetworkManager networkManager = networkManager();
        ConnectivityManager connectivity = connectivity();
        // Only network 2 is reported lost and the active one is untouched, so the check still runs
        // straight away.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(2));
        }
        networkManager.checkForNewTrips(DRIVER, listener);
        await(() -> result[0] != null);
        assertEquals(201, ((JSONObject) result[0]).getInt("trip_id"));
    }

    @Test
    public void networkErrorsAreRetriedWithGrowingDelaysThenReported() throws Exception {
        // Stopping the backend makes every request fail at the connection.
        backend.stop();
        long start = SystemClock.uptimeMillis();
        networkManager().checkForNewTrips(DRIVER, listener);
        await(() -> {
            // Idling a second on each pass lets each scheduled retry delay elapse in looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return result[0] != null;
        });
        assertEquals("error: عدم دسترسی به اینترنت", result[0]);
        // Five retries, 5 + 10 + 15 + 20 + 25 seconds apart.
        assertTrue(SystemClock.uptimeMillis() - start >= 75000);
    }

    @Test
    public void aRefusalIsReportedAtOnceAndNoTripIsNoTrip() throws Exception {
        // 5555555555 matches no seeded driver, so check-trips.php answers success false with its
        // message. The listener receives that message on the first reply, without the retries a
        // network error gets.
        networkManager().checkForNewTrips("5555555555", listener);
        await(() -> result[0] != null);
        assertEquals("error: راننده یافت نشد", result[0]);

        // With 201 and 202 closed, check-trips.php finds no open trip and answers has_new_trip
        // false, which the listener reports as "none".
        backend.trip("201").put("closed", true);
        backend.trip("202").put("closed", true);
        result[0] = null;
        networkManager().checkForNewTrips(DRIVER, listener);
        await(() -> result[0] != null);
        assertEquals("none", result[0]);
    }

    @Test
    public void answeringATakenTripIsReportedAsFailed() throws Exception {
        NetworkManager networkManager = networkManager();
        Hawk.put("user", DRIVER);
        // Giving trip 201 another driver makes it not open, so respond.php answers success false.
        // The callback receives false and that message.
        backend.trip("201").put("driver", "0099887766");
        networkManager.respondToTrip("201", "ACCEPT", (success, message) -> result[0] = success + " " + message);
        await(() -> result[0] != null);
        assertEquals("false این سفر دیگر در دسترس نیست", result[0]);
    }

    @Test
    public void anAnswerThatIsNotJsonIsReportedAtOnceAndNotSentAgain() throws Exception {
        NetworkManager networkManager = networkManager();
        Hawk.put("user", DRIVER);
        // Every reply becomes this HTML text, so parsing fails. textReplies staying at 1 shows the
        // request went out once and was not repeated.
        answerEverythingWith("<b>Fatal error</b>");
        networkManager.respondToTrip("201", "ACCEPT", (success, message) -> result[0] = success + " " + message);
        await(() -> result[0] != null);
        assertEquals("false خطا در پردازش داده", result[0]);
        assertEquals(1, textReplies);
    }
}
