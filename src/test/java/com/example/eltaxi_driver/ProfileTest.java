/*
 * Tests the profile screen and the trip-history screen opened from it. openProfile waits for the
 * full name from get_driver.php, so fields, spinners and the picture are loaded before any
 * assertion. Tests change backend records first to steer what the screens load, then check both
 * the views and the profile the backend stores. The history tests read one finished seeded trip.
 * They switch the manage-external-storage app op between ignored and allowed to decide whether the
 * invoice click opens the settings page or writes a file.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ProfileTest extends AppTest {

    private Activity openProfile() throws Exception {
        Activity main = openMain();
        Activity profile = open(main, R.id.btn_profile);
        await(() -> text(profile, R.id.fullname).equals("رضا احمدی"));
        return profile;
    }

    private static String selected(Activity activity, int spinner) {
        // String.valueOf gives "null" for a spinner with no selection instead of throwing, so a
        // missing selection fails the comparison.
        return String.valueOf(((Spinner) activity.findViewById(spinner)).getSelectedItem());
    }

    @Test
    public void theProfileOpensFilledAndEachTabShowsItsCard() throws Exception {
        // The fuel type is changed before opening, so the spinner must select the stored value,
        // not its first item.
        backend.driver(DRIVER).optJSONObject("profile").put("sokht", "دوگانه سوز");
        Activity profile = openProfile();
        assertEquals("دوگانه سوز", selected(profile, R.id.fuel_type_spinner));
        assertEquals("09121234567", text(profile, R.id.phone));
        assertEquals("6037991234567890", text(profile, R.id.cart_bank));
        // The four plate parts are joined with | so that one assertion covers them all.
        assertEquals("12|ب|345|67", text(profile, R.id.pelak1) + "|" + text(profile, R.id.pelak2) + "|"
                + text(profile, R.id.pelak3) + "|" + text(profile, R.id.pelak4));
        // The city selection comes after the other fields have loaded, so it is awaited before the
        // state is read.
        await(() -> selected(profile, R.id.city).equals("تهران"));
        assertEquals("تهران", selected(profile, R.id.state));
        assertNotNull(((ImageView) profile.findViewById(R.id.piccarfor)).getDrawable());

        // Each tab button shows its own card and hides the other three.
        profile.findViewById(R.id.btncar).performClick();
        assertTrue(shown(profile, R.id.cartkhodro));
        assertFalse(shown(profile, R.id.cartkarbary) || shown(profile, R.id.cartbanki) || shown(profile, R.id.cartpic));
        profile.findViewById(R.id.btnpic).performClick();
        assertTrue(shown(profile, R.id.cartpic) && !shown(profile, R.id.cartkhodro));
    }

    @Test
    public void submitStoresTheChangesAndThePickedPictureAndAReloadShowsThem() throws Exception {
        Activity profile = openProfile();
        profile.findViewById(R.id.picurl).performClick();
        // The picture button starts ACTION_PICK for a result. The image bytes are registered for
        // the content URI before RESULT_OK is delivered, so the screen can read them when the
        // result arrives.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(profile.getContentResolver()).registerInputStream(picture,
                new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/tile.png"))));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        ((TextView) profile.findViewById(R.id.fullname)).setText("رضا احمدی نیا");
        ((TextView) profile.findViewById(R.id.cart_bank)).setText("6104337712345678");
        ((TextView) profile.findViewById(R.id.pelak4)).setText("88");
        // updateDriver stores the cart-bank field as cartbank and the picture part under
        // uploads/<melicod>/picurl.jpg, which is what the two backend assertions read.
        profile.findViewById(R.id.btnSubmit).performClick();
        await(() -> "تغییرات با موفقیت ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("رضا احمدی نیا", text(profile, R.id.fullname));
        assertEquals("6104337712345678", backend.driver(DRIVER).optJSONObject("profile").optString("cartbank"));
        assertEquals("uploads/" + DRIVER + "/picurl.jpg", backend.driver(DRIVER).optJSONObject("profile").optString("picurl"));

        // A freshly built Profile shows the saved values come back from the backend, not from the
        // first screen's views.
        Activity again = Robolectric.buildActivity(Profile.class).setup().get();
        await(() -> text(again, R.id.fullname).equals("رضا احمدی نیا"));
        assertEquals("88", text(again, R.id.pelak4));
    }

    @Test
    public void aFailedSaveGivesTheErrorToast() throws Exception {
        Activity profile = openProfile();
        ((TextView) profile.findViewById(R.id.melicod)).setText("1111111111");
        profile.findViewById(R.id.btnSubmit).performClick();
        await(() -> "خطا در ذخیره تغییرات".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("رضا احمدی", backend.driver(DRIVER).optJSONObject("profile").optString("fullname"));
    }

    @Test
    public void aSaveAnsweredWithoutItsSqlStillSucceeds() throws Exception {
        Activity profile = openProfile();
        // The reply has success but no sql key, and the screen still counts the save as done.
        answerEverythingWith("{\"success\": true}");
        profile.findViewById(R.id.btnSubmit).performClick();
        await(() -> "تغییرات با موفقیت ذخیره شد".equals(ShadowToast.getTextOfLatestToast()));
    }

    private Activity openHistory() throws Exception {
        Activity profile = openProfile();
        return open(profile, R.id.pishin_btn);
    }

    @Test
    public void theHistoryListsPastTripsAndARowWritesItsInvoice() throws Exception {
        Activity pishin = openHistory();
        RecyclerView list = pishin.findViewById(R.id.recpishine);
        // pishinedriver.php lists only this driver's trips at step 3 or later. One row means one
        // such seeded trip, and the adapter is set only when the reply arrives.
        await(() -> list.getAdapter() != null && list.getChildCount() == 1);
        // The price is formatted with thousands separators and followed by the unit and a trailing
        // space.
        assertEquals("450,000 ریال ", text(list.getChildAt(0), R.id.texprice));
        assertEquals("پژو ۴۰۵", text(list.getChildAt(0), R.id.textcar));
        assertEquals("رضا احمدی", text(list.getChildAt(0), R.id.textdriver));

        ShadowAppOpsManager appOps = shadowOf(pishin.getSystemService(AppOpsManager.class));
        // With the manage-external-storage op ignored, the invoice click opens the
        // all-files-access settings page instead of writing anything.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), pishin.getPackageName(), AppOpsManager.MODE_IGNORED);
        list.getChildAt(0).findViewById(R.id.setfactor).performClick();
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(pishin).getNextStartedActivity().getAction());

        // Once the op is allowed, the same click writes exactly one non-empty factor_ file under
        // eltaxi in external storage.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), pishin.getPackageName(), AppOpsManager.MODE_ALLOWED);
        list.getChildAt(0).findViewById(R.id.setfactor).performClick();
        File[] invoices = new File(Environment.getExternalStorageDirectory(), "eltaxi").listFiles();
        assertEquals(1, invoices.length);
        assertTrue(invoices[0].getName().startsWith("factor_") && invoices[0].length() > 0);

        // Back both finishes the history screen and starts Profile again.
        pishin.findViewById(R.id.back).performClick();
        assertTrue(pishin.isFinishing());
        assertEquals(Profile.class.getName(), shadowOf(pishin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPastTripWithNoPriceIsListedAsItCame() throws Exception {
        // An empty price is shown as is: the empty text followed by the unit, with no formatting
        // and no error.
        backend.trip("101").put("price", "");
        Activity pishin = openHistory();
        RecyclerView list = pishin.findViewById(R.id.recpishine);
        await(() -> list.getAdapter() != null && list.getChildCount() == 1);
        assertEquals(" ریال ", text(list.getChildAt(0), R.id.texprice));
    }

    @Test
    public void aFailedHistoryRequestClosesTheLoadingDialog() throws Exception {
        Activity profile = openProfile();
        // The backend is stopped before the history opens, so its request fails. The loading
        // dialog must still close and a toast mentioning Error must appear.
        backend.stop();
        Pishin pishin = (Pishin) open(profile, R.id.pishin_btn);
        await(() -> !pishin.dialog.isShowing());
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Error"));
    }

    @Test
    public void withNoPastTripsTheHistoryToasts() throws Exception {
        // With trip 101 unassigned, the driver has no finished trip, so pishinedriver.php returns
        // an empty array.
        backend.trip("101").put("driver", "");
        openHistory();
        await(() -> "درحال حاظر سفری برای نمایش وجود ندارد".equals(ShadowToast.getTextOfLatestToast()));
    }
}
