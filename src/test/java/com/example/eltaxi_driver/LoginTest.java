/*
 * Tests Login through its fields, terms checkbox and button against the backend. Correct phone and
 * national code store DRIVER in Hawk under "user" and lead to Select_App, whose button asks for
 * DriverMainActivity. A wrong code shows an error dialog that empties both fields and stores
 * nothing. Missing input or unticked terms only raise a toast.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class LoginTest extends AppTest {

    @Test
    public void rightPhoneAndCodeStoreTheDriverAndOpenSelectAppWhoseButtonOpensTheTaxiScreen() throws Exception {
        Activity selectApp = signIn();
        assertEquals(Select_App.class, selectApp.getClass());
        assertEquals(DRIVER, Hawk.get("user"));
        selectApp.findViewById(R.id.eltaxibutton).performClick();
        // Checks only the requested intent; DriverMainActivity itself is not started.
        assertEquals(DriverMainActivity.class.getName(),
                shadowOf(selectApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongNationalCodeGivesTheErrorDialogAndClearsBothFields() throws Exception {
        Activity login = Host.launch().get();
        TextView phone = login.findViewById(R.id.phoneEditText);
        TextView code = login.findViewById(R.id.natsionalCodeEditText);
        phone.setText(PHONE);
        // Any code other than DRIVER counts as wrong.
        code.setText("9999999999");
        // Ticked once only. performClick toggles the box, so the retry loop below leaves it alone.
        login.findViewById(R.id.termsCheckbox).performClick();
        login.findViewById(R.id.loginButton).performClick();
        await(() -> dialogText(R.id.dialogTitle).equals("خطای احراز"));
        click(R.id.confirmButton);
        assertEquals("", phone.getText().toString());
        assertEquals("", code.getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // Hawk returns the default "0", so nothing was stored under "user".
        assertEquals("0", Hawk.get("user", "0"));

        // Closed with the back key, the dialog comes again on the next try.
        for (int attempt = 1; attempt <= 2; attempt++) {
            phone.setText(PHONE);
            code.setText("9999999999");
            login.findViewById(R.id.loginButton).performClick();
            await(() -> dialogText(R.id.dialogTitle).equals("خطای احراز"));
            // Back closes the dialog without confirmButton. If the dialog did not return, the
            // second pass would time out in await.
            ShadowDialog.getLatestDialog().onBackPressed();
            shadowOf(login.getMainLooper()).idle();
        }
    }

    @Test
    public void anEmptyFieldOrUntickedTermsOnlyToast() throws Exception {
        Activity login = Host.launch().get();
        ((TextView) login.findViewById(R.id.phoneEditText)).setText(PHONE);
        // The code field is still empty, so only a toast appears. The second press has the code
        // filled but the terms unticked.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("اطلاعات را به صورت کامل وارد نمایید", ShadowToast.getTextOfLatestToast());

        ((TextView) login.findViewById(R.id.natsionalCodeEditText)).setText(DRIVER);
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("قوانین و مقررات را تایید کنید", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
