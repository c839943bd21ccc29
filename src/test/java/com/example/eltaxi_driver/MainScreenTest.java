/*
 * Tests DriverMainActivity after openMain. It covers the map tile source, the balance from the
 * backend, the permissions dialog and the support button's dial, and the online switch's status
 * text and backend state. It checks the offer panel's addresses, price, markers, route lines,
 * countdown and notification 1001, and the move to the next offer on reject or timeout. It also
 * checks accepting at the passenger's price or a higher one, refusing a lower one, a toast on a
 * failed accept, and location placing the driver, centring the map and reaching the search.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainScreenTest extends AppTest {

    @Test
    public void theScreenOpensWithBalanceSupportAndThePermissionsDialog() throws Exception {
        Activity main = openMain();
        MapView map = main.findViewById(R.id.mapView);
        // The tile source is set from a server reply, so the test waits for it.
        await(() -> ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getBaseUrl().equals("https://tiles.standin/tiles/"));
        // The exact text: the label, a newline, then 2,500,000 grouped and the currency word with
        // no space between them.
        assertEquals("موجودی:\n2,500,000ریال", text(main, R.id.button_mali));
        // Any shown dialog whose message contains that word counts as the permissions dialog.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog -> Dialog.isShowing()
                && Dialog.findViewById(android.R.id.message) != null
                && ((TextView) Dialog.findViewById(android.R.id.message)).getText().toString().contains("مجوزها")));
        // The support button gets its listener only later, so clicking before that would do
        // nothing.
        await(() -> main.findViewById(R.id.pshtibanibtn).hasOnClickListeners());
        main.findViewById(R.id.pshtibanibtn).performClick();
        assertEquals("tel:02155551234", dialled(main));
    }

    @Test
    public void theSwitchTakesTheDriverOnlineAndOffline() throws Exception {
        Activity main = openMain();
        main.findViewById(R.id.online_switch).performClick();
        assertEquals("آنلاین", text(main, R.id.status_text));
        await(() -> backend.driver(DRIVER).optString("online").equals("1"));
        main.findViewById(R.id.online_switch).performClick();
        assertEquals("آفلاین", text(main, R.id.status_text));
        await(() -> backend.driver(DRIVER).optString("online").equals("0"));
    }

    @Test
    public void anOnlineDriverSeesTheOfferWithPriceRouteTimerAndNotification() throws Exception {
        Activity main = openMain();
        goOnlineAndWaitForAnOffer(main);
        assertEquals("میدان ونک", text(main, R.id.start_address));
        assertEquals("میدان آزادی", text(main, R.id.end_address));
        assertEquals("350,000 ریال", text(main, R.id.price_text));
        assertTrue(!shown(main, R.id.round_trip_badge) && !shown(main, R.id.final_destination_layout));
        // Exact counts for the first offer; the next offer, which has a last address, adds one
        // more marker.
        assertEquals(2, overlays(main, Marker.class));
        assertEquals(2, overlays(main, Polyline.class));
        int secondsLeft = Integer.parseInt(text(main, R.id.timer_text));
        // Some seconds may already have gone by while waiting, so any value above 20 and up to 30
        // is accepted.
        assertTrue(secondsLeft > 20 && secondsLeft <= 30);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1001));

        // The next offer has a last address and is a round trip.
        main.findViewById(R.id.reject_button).performClick();
        assertEquals("تجریش", text(main, R.id.start_address));
        assertEquals("پایانه جنوب", text(main, R.id.final_address));
        assertTrue(shown(main, R.id.round_trip_badge) && shown(main, R.id.final_destination_layout));
        assertEquals(3, overlays(main, Marker.class));

        // The timer's end passes it; after the last offer the panel hides.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(!shown(main, R.id.trip_panel) && shown(main, R.id.menu));
        assertEquals("تمام سفرهای موجود نمایش داده شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptWithoutANewPriceTakesThePassengersPrice() throws Exception {
        Activity main = openMain();
        goOnlineAndWaitForAnOffer(main);
        main.findViewById(R.id.accept_button).performClick();
        await(() -> backend.trip("201").optString("driver").equals(DRIVER));
        // With the new-price field left empty, the backend records the passenger's own price and
        // level "2".
        assertEquals("350000", backend.trip("201").optString("price"));
        assertEquals("2", backend.trip("201").optString("level"));
        assertTrue(!shown(main, R.id.trip_panel));
    }

    @Test
    public void aNewPriceBelowThePassengersIsRefusedAndAHigherOneIsSent() throws Exception {
        Activity main = openMain();
        goOnlineAndWaitForAnOffer(main);
        ((TextView) main.findViewById(R.id.newprice)).setText("300000");
        main.findViewById(R.id.accept_button).performClick();
        assertEquals("خطای قیمت گذاری", dialogText(R.id.dialogTitle));
        // Confirming the error dialog empties the new-price field.
        click(R.id.confirmButton);
        assertEquals("", text(main, R.id.newprice));

        // Waits, advancing five seconds of looper time per pass, until the panel is shown again.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return shown(main, R.id.trip_panel);
        });
        ((TextView) main.findViewById(R.id.newprice)).setText("400000");
        // The field formats itself as it is filled: 400000 shows as "400,000", yet the backend
        // receives "400000".
        assertEquals("400,000", text(main, R.id.newprice));
        main.findViewById(R.id.accept_button).performClick();
        await(() -> backend.trip("201").optString("driver").equals(DRIVER));
        assertEquals("400000", backend.trip("201").optString("price"));
    }

    @Test
    public void aFailedAcceptIsTold() throws Exception {
        Activity main = openMain();
        goOnlineAndWaitForAnOffer(main);
        // With the backend stopped, the accept request fails and the toast carries Volley's
        // NoConnectionError in its text.
        backend.stop();
        main.findViewById(R.id.accept_button).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("NoConnectionError"));
    }

    @Test
    public void locationGrantedInThePromptPlacesTheDriverTheButtonCentresOnItAndTheSearchSendsIt() throws Exception {
        Activity main = openMain();
        // The screen's last permission request is answered as granted, as the system prompt would
        // answer it.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.72);
        location.setLongitude(51.40);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // The simulated fix gives exactly one marker, the driver's.
        assertEquals(1, overlays(main, Marker.class));
        MapView map = main.findViewById(R.id.mapView);
        // Moves the centre away first, so the button's effect can be seen.
        map.getController().setCenter(new org.osmdroid.util.GeoPoint(35.0, 51.0));
        main.findViewById(R.id.my_location_fab).performClick();
        // Two seconds of looper time let the map's move finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(35.72, map.getMapCenter().getLatitude(), 0.01);

        goOnlineAndWaitForAnOffer(main);
        // The backend stores the numbers as text, so 51.40 arrives as "51.4".
        assertEquals("35.72", backend.search().optString("lat"));
        assertEquals("51.4", backend.search().optString("lng"));
    }
}
