package com.example.eltaxi_driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Host;

/** What the screens' tests share: the stand-in, the start, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public abstract class AppTest {
    protected static final String DRIVER = "0012345678";
    protected static final String PHONE = "09121234567";
    protected Backend backend;

    @Before
    public void standInUp() throws Exception {
        backend = Host.up();
    }

    @After
    public void standInDown() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, as replies arrive from the stand-in. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs in through Login, as the driver does, and returns the screen it opens (Select_App). */
    protected Activity signIn() throws Exception {
        Activity login = Host.launch().get();
        ((TextView) login.findViewById(R.id.phoneEditText)).setText(PHONE);
        ((TextView) login.findViewById(R.id.natsionalCodeEditText)).setText(DRIVER);
        login.findViewById(R.id.termsCheckbox).performClick();
        login.findViewById(R.id.loginButton).performClick();
        await(() -> dialogText(R.id.dialogTitle).equals("تایید هویت"));
        click(R.id.confirmButton);
        return follow(login);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", next != null);
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    protected static void click(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
