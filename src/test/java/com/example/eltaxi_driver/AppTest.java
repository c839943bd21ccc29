/*
 * Base for Robolectric screen tests. Before each test Host.up() starts the Backend the app talks
 * to. After each test the backend is stopped, the app's singleton instances are reset by
 * reflection, and pending java.util.Timer tasks are dropped, so nothing carries into the next
 * test. Helpers drive the app as a user and Android would. signIn and openMain go through Login
 * and Select_App, and follow starts the requested activity and records it in current.
 * deliverServiceIntents feeds started-service intents to one DriverBackgroundService, and await
 * pumps the main looper while replies arrive from other threads.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.osmdroid.views.MapView;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import java.util.function.BooleanSupplier;

import standin.Backend;
import standin.Host;

/** What the screens' tests share: the stand-in, the start, and waiting for replies. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public abstract class AppTest {
    /**
     * signIn types these into Login, and tests look up the driver's record in the backend by
     * DRIVER.
     */
    protected static final String DRIVER = "0012345678";
    protected static final String PHONE = "09121234567";
    protected Backend backend;
    /** The controller of the activity that follow() started last. */
    protected ActivityController<? extends Activity> current;
    /**
     * Created on the first started-service intent and reused for every later one in the test, as
     * one running service would be.
     */
    private ServiceController<DriverBackgroundService> service;
    /**
     * Increases with each delivered intent, so every startCommand gets a new id starting from 1.
     */
    private int startId;
    private HttpServer textServer;
    /** How many calls the server of answerEverythingWith has had. */
    protected volatile int textReplies;

    @Before
    public void standInUp() throws Exception {
        backend = Host.up();
    }

    @After
    public void standInDown() throws ReflectiveOperationException {
        backend.stop();
        // Only set if answerEverythingWith ran during the test.
        if (textServer != null) textServer.stop(0);
        // Each test is a fresh process: the app's singletons start again.
        for (Class<?> singleton : new Class<?>[]{NetworkManager.class, NetworkStateManager.class}) {
            // The static field named instance is set to null, so no object built during this test
            // is seen by the next one.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // and the old process's timers end with it, as Timer.cancel() ends them.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Timer threads are found by their JDK class name. queue and newTasksMayBeScheduled
            // are that class's private fields, which is why they are reached through reflection.
            if (!thread.getClass().getName().equals("java.util.TimerThread")) continue;
            Field queueField = thread.getClass().getDeclaredField("queue");
            Field scheduling = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
            queueField.setAccessible(true);
            scheduling.setAccessible(true);
            Object queue = queueField.get(thread);
            synchronized (queue) {
                // This runs under the queue's lock, as Timer.cancel() does: scheduling is stopped,
                // the queue is emptied and the waiting thread is woken, so it finds nothing left
                // to run and ends.
                scheduling.set(thread, false);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                clear.invoke(queue);
                queue.notify();
            }
        }
    }

    /** Replaces the stand-in with a server that answers every call with this text, as a failing server does. */
    protected void answerEverythingWith(String text) throws IOException {
        backend.stop();
        // Port 0 takes any free local port. The port actually bound is then published under the
        // standin.port system property.
        textServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        textServer.createContext("/", exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // Counted before the reply is written, so a test that waits on textReplies does not
            // need the body to have been sent.
            textReplies++;
            // The status is always 200, so the app sees success at the HTTP level whatever the
            // text says.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        textServer.start();
        System.setProperty("standin.port", String.valueOf(textServer.getAddress().getPort()));
    }

    /** How many live threads there are of the given class, such as a Timer's. */
    protected static long threads(String className) {
        // Counts every live thread in the JVM whose class name matches exactly, for example
        // "java.util.TimerThread".
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getClass().getName().equals(className)).count();
    }

    /** Runs the main looper until the condition holds, as replies arrive from the stand-in. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Uses a ten-second real-time limit.
        await(10000, condition);
    }

    protected static void await(long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Each pass runs all main-looper work that is due now, so callbacks posted by network
            // threads are applied before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails only after a pass that found the condition false once the deadline had gone
            // by. The 20 ms sleep gives other threads time to deliver.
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
        // Waits until a dialog with this title is showing, then presses its confirm button, after
        // which Login's requested activity is taken up by follow.
        await(() -> dialogText(R.id.dialogTitle).equals("تایید هویت"));
        click(R.id.confirmButton);
        return follow(login);
    }

    /** Presses the button and starts the screen that it opens. */
    protected Activity open(Activity from, int button) {
        from.findViewById(button).performClick();
        return follow(from);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // a single-top intent for the screen on top goes to that screen, as a second trip popup does
        while (next != null && (next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                && next.getComponent().getClassName().equals(from.getClass().getName())) {
            next = shadowOf(from).getNextStartedActivity();
        }
        assertTrue("no activity started", next != null);
        // The empty body drains the remaining queue, so a later follow or dialled sees only starts
        // made after this point.
        while (shadowOf(from).getNextStartedActivity() != null) {
            // what was started before it (settings screens) stays behind
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, post-create and resume, and makes
            // it visible, with the intent that asked for it.
            current = Robolectric.buildActivity(type, next).setup();
            return current.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The latest dialog on screen that holds the given view. */
    private static Dialog showing(int id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the most recently shown dialog backwards, so the newest match wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            // Dialogs whose activity is finishing are skipped, so one left open by a closed screen
            // is never matched.
            boolean ownerGone = owner instanceof Activity && ((Activity) owner).isFinishing();
            if (dialog.isShowing() && !ownerGone && dialog.findViewById(id) != null) return dialog;
        }
        return null;
    }

    /** The number that the activity last asked the phone app to dial. */
    protected static String dialled(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        while (!Intent.ACTION_DIAL.equals(intent.getAction())) intent = shadowOf(activity).getNextStartedActivity();
        return intent.getDataString();
    }

    /** Hands the service the intents that the app started it with, as Android does. */
    protected DriverBackgroundService deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The controller is created lazily on the first intent, so tests whose app never
            // starts the service get null.
            if (service == null) service = Robolectric.buildService(DriverBackgroundService.class).create();
            // Each intent is delivered in the order it was started, with a new start id.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return service == null ? null : service.get();
    }

    protected static String dialogText(int id) {
        Dialog dialog = showing(id);
        // Returns "" when no such dialog is showing, so await can poll for a title before the
        // dialog appears.
        return dialog == null ? "" : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static void click(int id) {
        // A dialog holding this view must be showing.
        showing(id).findViewById(id).performClick();
        // Lets the dialog's exit animation run, as it does before a reply comes over a network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Signs in, then opens the taxi screen from Select_App's button. */
    protected Activity openMain() throws Exception {
        Activity selectApp = signIn();
        Activity main = open(selectApp, R.id.eltaxibutton);
        // Waits for the balance figure, which shows that the server's first reply to the screen
        // has been applied.
        await(() -> text(main, R.id.button_mali).contains("2,500,000"));
        return main;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static long overlays(Activity activity, Class<?> type) {
        return ((MapView) activity.findViewById(R.id.mapView)).getOverlays().stream().filter(type::isInstance).count();
    }

    /** Takes the driver online and waits for the first offer. */
    protected void goOnlineAndWaitForAnOffer(Activity main) throws Exception {
        main.findViewById(R.id.online_switch).performClick();
        // Waits until the backend's record of this driver says online is "1".
        await(() -> backend.driver(DRIVER).optString("online").equals("1"));
        await(() -> {
            // Advances the looper's clock five seconds per pass, so polling scheduled on it runs
            // without waiting in real time, inside await's ten-second limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return shown(main, R.id.trip_panel);
        });
    }
}
