/*
 * Follows an accepted trip on the main screen through its steps, cancellation, waiting clock,
 * payment check, a malformed reply and route finding. startTrip goes online, waits for an offer
 * and accepts it; when asked, it rejects the first offer so that the next seeded trip, a round
 * trip, is taken. nextStep clicks the step button and waits for its next label, which is how a
 * test knows the step update and the trip refresh have finished. Backend latency is raised where a
 * test must see the order of replies and screen restarts.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.EnumSet;

public class TripTest extends AppTest {

    /** Accepts an offer from the main screen (the second one when asked) and waits for the trip box. */
    private Activity startTrip(boolean secondOffer) throws Exception {
        Activity main = openMain();
        goOnlineAndWaitForAnOffer(main);
        // Rejecting puts the driver in trip 201's answered list through respond.php, so the next
        // check skips that trip and offers the next open one.
        if (secondOffer) main.findViewById(R.id.reject_button).performClick();
        main.findViewById(R.id.accept_button).performClick();
        await(() -> shown(main, R.id.box_user));
        return main;
    }

    private void nextStep(Activity main, String buttonText) throws InterruptedException {
        main.findViewById(R.id.chengstep).performClick();
        await(() -> text(main, R.id.chengstep).equals(buttonText));
    }

    @Test
    public void theStepsRunFromPickupToTheTripsEndAndTheScreenStartsAgain() throws Exception {
        Activity main = startTrip(false);
        assertEquals("مریم کریمی", text(main, R.id.fullname_user));
        assertEquals("میدان ونک", text(main, R.id.startaddressview1));
        assertEquals("میدان آزادی", text(main, R.id.endaddressview1));
        assertEquals("350,000 ریال ", text(main, R.id.price_user));
        assertFalse(shown(main, R.id.finallayoyt) || shown(main, R.id.round_trip_badge2));
        assertEquals("رسیدن به مبدا", text(main, R.id.chengstep));
        // Once the trip is accepted, the backend records the driver as offline.
        assertEquals("0", backend.driver(DRIVER).optString("online"));

        // Volley starts dispatcher threads for each request queue it creates. An unchanged count
        // after two steps shows that no step built a queue of its own.
        long volleyThreads = threads("com.android.volley.NetworkDispatcher");
        nextStep(main, "مسافر سوار شد");
        // upsteptravel.php stores the step the app sends, so the first click records step 1 for
        // trip 201.
        assertEquals("1", backend.trip("201").optString("step"));
        nextStep(main, "پایان سفر");
        assertTrue(shown(main, R.id.btntavaghf) && !shown(main, R.id.cancel_trip));
        // the screen's requests share its one queue
        assertEquals(volleyThreads, threads("com.android.volley.NetworkDispatcher"));

        // The last step's replies take a network's round trip, so the new screen starts before the driver is online again.
        backend.latencyMillis = 1000;
        // viewsafardriver.php reports a trip at step 3 once more and then marks it closed, which
        // is what the closed assertion reads.
        main.findViewById(R.id.chengstep).performClick();
        await(main::isFinishing);
        assertTrue(backend.trip("201").optBoolean("closed"));
        // Android destroys the finished screen; its trip-status timer ends with it.
        long timers = threads("java.util.TimerThread");
        current.pause().stop().destroy();
        await(() -> threads("java.util.TimerThread") < timers);
        Activity again = follow(main);
        backend.latencyMillis = 0;
        assertEquals(DriverMainActivity.class, again.getClass());
        // With latency back at 0, the new screen's call flips the driver's online flag to "1".
        await(() -> backend.driver(DRIVER).optString("online").equals("1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(shown(again, R.id.box_user));

        // The next offer comes to the new screen, and for a while no search of the finished one lands.
        long end = System.currentTimeMillis() + 1000;
        await(() -> {
            // Each pass advances five seconds of looper time, so the new screen's polling runs
            // while wall-clock time is also measured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return shown(again, R.id.trip_panel) && System.currentTimeMillis() > end;
        });
    }

    @Test
    public void aRoundTripShowsTheNewNameTheLastAddressAndCallsTheNewPhone() throws Exception {
        Activity main = startTrip(true);
        // The round trip shows the new passenger name and, as the end address, the trip's last
        // address.
        assertEquals("سارا رضایی", text(main, R.id.fullname_user));
        assertEquals("پایانه جنوب", text(main, R.id.endaddressview3));
        assertTrue(shown(main, R.id.finallayoyt) && shown(main, R.id.round_trip_badge2));
        main.findViewById(R.id.btntel).performClick();
        // The call button dials the new passenger's phone.
        assertEquals("tel:09127778899", dialled(main));
    }

    @Test
    public void theWaitingClockStartsAndStopsAndIsPosted() throws Exception {
        Activity main = startTrip(false);
        nextStep(main, "مسافر سوار شد");
        nextStep(main, "پایان سفر");
        main.findViewById(R.id.btntavaghf).performClick();
        // The screen's own state must read "2", the same running state that startbreak.php
        // records.
        await(() -> ((DriverMainActivity) main).ok_tavaghof[0].equals("2"));
        // Three seconds of looper time move the clock display to 00:0x.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(main, R.id.btntavaghf).startsWith("زمان سپری شده: 00:0"));
        main.findViewById(R.id.btntavaghf).performClick();
        assertEquals("شروع مجدد", text(main, R.id.btntavaghf));
        // Stopping sends step "1" with the elapsed seconds. startbreak.php stores these as tavaghf
        // and tavaghoftime, so after three idle seconds the time is at least 3.
        await(() -> backend.trip("201").optString("tavaghf").equals("1"));
        assertTrue(backend.trip("201").optInt("tavaghoftime") >= 3);
    }

    @Test
    public void cancelAsksFirstThenFreesTheTripAndRestartsTheScreen() throws Exception {
        Activity main = startTrip(false);
        main.findViewById(R.id.cancel_trip).performClick();
        // The first click only opens the confirmation dialog and nothing is sent yet, so the trip
        // is not cancelled.
        assertEquals("لغو سفر", dialogText(R.id.dialogTitle));
        assertFalse(backend.trip("201").optBoolean("cancelled"));
        // A one-second latency means the dialog turns to its second title only once
        // cancelsafar2.php has replied, and by then the trip is marked cancelled.
        backend.latencyMillis = 1000;
        click(R.id.confirmButton);
        await(() -> dialogText(R.id.dialogTitle).equals("تایید لغو"));
        assertTrue(backend.trip("201").optBoolean("cancelled"));
        // The second confirmation finishes this screen and a new main screen follows.
        click(R.id.confirmButton);
        assertTrue(main.isFinishing());
        assertEquals(DriverMainActivity.class, follow(main).getClass());
    }

    @Test
    public void anOnlinePaymentRingsTheCashierAndCashShowsNothing() throws Exception {
        Activity main = startTrip(false);
        // The first check runs as the trip starts, while the passenger pays cash.
        long end = System.currentTimeMillis() + 1000;
        // Waiting a second lets the first payment check run while paid is still false, so
        // checkpardakht.php answers naghdi and no dialog appears.
        await(() -> System.currentTimeMillis() > end);
        assertEquals("", dialogText(R.id.dialogTitle));
        ShadowMediaPlayer cashier = shadowOf(((DriverMainActivity) main).pardakht_sound);
        // The sound player is already prepared before any payment is seen.
        assertEquals(State.PREPARED, cashier.getState());
        backend.payOnline("201");
        // Refreshing the trip adds no checks; the next one comes 20 s after the first.
        nextStep(main, "مسافر سوار شد");
        nextStep(main, "پایان سفر");
        long later = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > later);
        // backend.calls counts requests by the last path segment, so this counts every
        // checkpardakht.php request since the trip started.
        assertEquals(1, backend.calls("checkpardakht.php"));
        // The 25-second limit covers the 20-second wait for the second check, which now finds paid
        // and gets the answer online.
        await(25000, () -> dialogText(R.id.dialogTitle).equals("تراکنش موفق"));
        // Either state is accepted, because a short sound may already have finished playing.
        assertTrue(EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(cashier.getState()));
        assertEquals("هزینه ای از مسافر دریافت نکنید", text(main, R.id.checkpardakht));
    }

    @Test
    public void aTripReplyThatIsNotJsonLeavesTheScreenRunning() throws Exception {
        Activity main = startTrip(false);
        // With every reply replaced by HTML, each JSON parse fails. Two replies show that the step
        // request and at least one more were answered.
        answerEverythingWith("<b>Warning</b>: database error");
        main.findViewById(R.id.chengstep).performClick();
        await(() -> textReplies >= 2);
        long end = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > end);
        // A second later the screen is still open and the step label has not moved on.
        assertFalse(main.isFinishing());
        assertEquals("رسیدن به مبدا", text(main, R.id.chengstep));
    }

    @Test
    public void routeFindingSendsTheDestinationOfTheCurrentStep() throws Exception {
        Activity main = startTrip(false);
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        // A maps activity that handles geo view intents is registered so the route button has a
        // target. The geo intent is then read from the EXTRA_INTENT of the started intent.
        ComponentName maps = new ComponentName("org.example.maps", "org.example.maps.Navigate");
        packages.addActivityIfNotPresent(maps);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        packages.addIntentFilterForActivity(maps, geo);

        main.findViewById(R.id.masiryabi_btn).performClick();
        Intent chosen = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Before pickup the query holds the pickup point to six decimals. After the passenger step
        // it holds the destination instead.
        assertTrue(chosen.getDataString().endsWith("?q=35.757500,51.410000"));

        nextStep(main, "مسافر سوار شد");
        main.findViewById(R.id.masiryabi_btn).performClick();
        chosen = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(chosen.getDataString().endsWith("?q=35.699700,51.338000"));
    }
}
