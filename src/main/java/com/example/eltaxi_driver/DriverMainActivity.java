package com.example.eltaxi_driver;

import static android.content.ContentValues.TAG;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.orhanobut.hawk.Hawk;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

/**
 * The activity is its own LocationListener: requestLocationUpdates registers it with both the GPS
 * and network providers, so onLocationChanged receives positions from whichever provider delivers,
 * and onDestroy unregisters it with removeUpdates.
 */
public class DriverMainActivity extends AppCompatActivity implements LocationListener {

    /**
     * A fixed id makes each new-trip notification replace the previous one instead of stacking,
     * because notify with an id that is already showing updates that entry.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Seconds an offered trip stays on the panel before onFinish calls showNextTrip; it is also
     * the progress indicator's maximum, so one second equals one progress unit.
     */
    private static final int TRIP_TIMER_SECONDS = 30;
Integer locstep = 0;
Integer nextsafar = 0;
/**
 * Set to 1 when view_travel finds an active trip; a later "0" reply with startsafar at 1 resets
 * the trip views once and clears it, so repeated "0" replies do nothing further.
 */
Integer startsafar =0;
private TextView startAddress;
    private TextView endAddress;
    private TextView finalAddress;
    private TextView priceText;
    private TextView roundTripBadge;
    private TextView timerText;
    private ImageView statusIcon;
    private TextView statusText;
    private Switch onlineSwitch;
    private MapView mapView;
    private RouteManager routeManager;
    private LinearLayout tripPanel;
    private LinearLayout status_container;
    private CircularProgressIndicator timerProgress;
    private MaterialButton acceptButton;
    private MaterialButton rejectButton;
    EditText newPrice;
    Button btntavaghf;
    Button button_mali;
    Button chengstep;
    Button canceltrip;
    ConstraintLayout box_user;
    ConstraintLayout finallayout;
    ConstraintLayout menu;
    /**
     * Driver id read from Hawk key "user" in onCreate and posted as iddriver by
     * updateDriverStatus, sendTripAcceptance, view_travel, nextstep and SELECT_DRIVER, so it has
     * to be read before any of those requests is queued.
     */
    String codedriver;
    EditText chengprice;
    TextView fullname_user;
    TextView price_user;
    TextView txtgocome;
    /**
     * The offered trip currently on the panel, taken by showTripDetails from tripsArray at
     * currentTripIndex.
     */
    JSONObject trip;
    private TextView checkpardakht;

    ImageButton btn_profile;
    /**
     * Price text captured from newPrice when Accept is tapped; it still carries the comma grouping
     * added by the TextWatcher, and acceptCurrentTrip replaces an empty value with the trip's
     * userprice before it is posted as price.
     */
    String txtnewprice;
    
    TextView btn_masiryabi;
    TextView startaddressview1;
    TextView endaddressview1;
    TextView endaddressview3;

    ImageButton btncall;
    ImageButton poshtibanibtn;
    ConstraintLayout profbox;
    /**
     * Filled by SELECT_DRIVER from the "mojodi" field of each array element; only index 0 is
     * shown.
     */
    String[]mojodi;
    private FloatingActionButton myLocationFab;
    /**
     * Waypoint list handed to RouteManager.showRoute; showTripOnMap clears and refills the same
     * list for every trip it draws.
     */
    List<GeoPoint> points;
    MessageDialog messageDialog;
    private LoadingDialog loadingDialog;
    /**
     * Break stopwatch state: seconds counts elapsed seconds, isRunning keeps runnabletavaghf
     * rescheduling itself, and handler, created in onCreate on the main thread, carries those
     * one-second posts.
     */
    private int seconds;
    private boolean isRunning;
    private Handler handler;
    /**
     * Posted as level by sendTripAcceptance and tested again in its reply: "1" shows a
     * confirmation dialog, "2" loads the trip through view_travel.
     */
    String safarlevel;
    private Runnable runnabletavaghf;
    /**
     * Parallel arrays rebuilt by each non-"0" view_travel reply: index i of every array holds one
     * field of the i-th JSON element, and the screen reads only index 0, the first active trip.
     */
    String[] ok_startlat,ok_startlang,ok_startaddress,ok_endlat,ok_endlang,ok_endaddress,ok_level,ok_phone,ok_fullname,ok_price,ok_date,ok_step,ok_idsafar,ok_newname,ok_newphone,ok_tavaghof,ok_tavaghoftime,ok_finishadress,ok_finishlat,ok_finishlang,ok_gocome;

    // متغیرهای جدید برای سیستم جستجوی سفر
    private List<Marker> tripMarkers = new ArrayList<>();
    /**
     * Latest list of offered trips from fetchAvailableTrips; currentTripIndex walks it from 0 as
     * trips are rejected or time out.
     */
    private JSONArray tripsArray;
    private int currentTripIndex = 0;
    /**
     * Besides being the poll target, this string is the Volley tag of every poll request, which
     * lets stopTripPolling cancel pending polls with cancelAll(serverUrl).
     */
    private String serverUrl = "https://ride-service.example/app/selcard.php";
    /**
     * Built with the no-argument constructor while the activity is constructed on the main thread,
     * so the polling runnable runs on the main thread and may touch views directly.
     */
    private final Handler tripPollingHandler = new Handler();

    // موقعیت جغرافیایی
    private LocationManager locationManager;
    /**
     * 0.0 stands for "no position yet": the location button and updateDriverLocationOnMap do
     * nothing while either coordinate is still 0.0, and fetchAvailableTrips sends whatever value
     * is current.
     */
    private double currentLat = 0.0;
    private double currentLng = 0.0;
    /**
     * At most one driver marker exists; updateDriverLocationOnMap removes the previous one before
     * adding its replacement, and hideTripPanel leaves it in place.
     */
    private Marker driverLocationMarker;
    private RequestQueue requestQueue;
/**
 * 0 until the first position has zoomed and animated the camera to the driver, then 1, so later
 * updates only move the marker and leave the driver's own panning alone.
 */
private int centeredOnDriver=0;
/**
 * In-memory copy of Hawk "driverstatus", "1" meaning online; the polling runnable and
 * onLocationChanged read it, and updateDriverStatus refreshes it from the server's reply.
 */
String driverStatus;
    /**
     * One Timer for the payment poll; a null timerTaskpardakht means no poll has been scheduled
     * yet, which view_travel checks so it never schedules a second task.
     */
    Timer timerpardakht;
    TimerTask timerTaskpardakht;
    private Timer timer;
    /**
     * "no" until check_pardakht receives "online", then "ok"; view_travel schedules the payment
     * poll only while this is "no".
     */
    String pardakht;
    MediaPlayer pardakht_sound;
/**
 * Runs before onCreate, so the payment Timer exists before view_travel can schedule on it; every
 * new activity instance gets a fresh, uncancelled Timer here.
 */
public DriverMainActivity(){
    timerpardakht = new Timer();
    timerTaskpardakht = null;
    pardakht="no";

}
    private String Up_Online = "https://ride-service.example/app/newdriver/setdriveronline.php";
    /**
     * The request carries only iddriver, not the switch position, so the resulting status is
     * whatever the server answers; the reply is stored in Hawk and copied into driverStatus, which
     * the trip poll and onLocationChanged check.
     */
    private void updateDriverStatus() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Up_Online,
                response -> {
                    try {
                        // The raw server reply is shown to the driver as well as stored.
                        Toast.makeText(this, ":وضعیت:" + response, Toast.LENGTH_SHORT).show();
                        Hawk.put("driverstatus", response);
                        // Re-reading from Hawk keeps the field equal to the stored value; the "0"
                        // default applies only when the key is absent.
                        driverStatus=Hawk.get("driverstatus","0");
                    } catch (Exception e) {
                        Toast.makeText(this, "خطا در پردازش پاسخ", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    String errorMessage;
                    if (error instanceof NetworkError) {
                        errorMessage = "خطای شبکه";
                    } else if (error instanceof TimeoutError) {
                        errorMessage = "اتصال timeout شد";
                    } else if (error instanceof NoConnectionError) {
                        errorMessage = "اتصال اینترنت وجود ندارد";
                    } else {
                        // Any other VolleyError is shown by its toString text.
                        errorMessage = error.toString();
                    }

                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it sends the request, so the value codedriver holds
                // at that moment is posted.
                params.put("iddriver",codedriver);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // تنظیمات اضافی برای بهبود پایداری درخواست
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, // زمان انتظار به میلی‌ثانیه
                1,   // حداکثر تعداد تلاش مجدد
                1.0f   // ضریب backoff
        ));

        // اجرای درخواست
        requestQueue.add(stringRequest);
    }
    private NotificationManager notificationManager;
    private CountDownTimer countDownTimer;
    /**
     * Setup order matters: Hawk must be initialised before codedriver and the stored flags are
     * read, initViews must run before setupMap and setupClickListeners because both use its views,
     * and listeners are attached after initViews so its initial setChecked does not fire
     * updateDriverStatus.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Check and request necessary permissions using PermissionHelper
        PermissionHelper.checkAndRequestPermissions(this);

        // Initialize Hawk
        Hawk.init(this).build();

        // Read after Hawk.init, which has to precede any Hawk access.
        codedriver= Hawk.get("user");


        // Initialize dialogs
        messageDialog = new MessageDialog(this);
        loadingDialog = new LoadingDialog(this);

        // Initialize Volley RequestQueue, before the views: an offline start stops the trip search there
        requestQueue = Volley.newRequestQueue(this);

        // Initialize views and components
        initViews();
        // setupMap configures mapView, which initViews has just looked up.
        setupMap();
        setupLocation();
        setupNotification();
        // Attached only now, so the setChecked call inside initViews restored the switch silently,
        // without sending a status request.
        setupClickListeners();

        // Setup amount EditText
        setupAmountEditText();
try {
    // Loads the balance label; its success handler then chains Poshtibani for the support number.
    SELECT_DRIVER();
} catch (JSONException e) {
    throw new RuntimeException(e);
}
        // Check permissions
        if (!PermissionHelper.hasAllPermissions(this)) {
            // PermissionHelper has already asked for permissions above; this dialog offers to ask
            // again when any are still missing.
            showPermissionDialog();
        }

        // Start background service
        startBackgroundService();

// Main-thread Handler for the break stopwatch, created before any view_travel reply can start
// runnabletavaghf.
handler=new Handler();
        seconds=0;
        isRunning=false;

        timer = new Timer();
// With no trip stored as active, view_travel runs at once and then every 10 s so an accepted trip
// appears by itself; the Timer works on its own thread, so each tick posts to the main looper
// before touching views.
if(Hawk.get("Start_travel","0").equals("0")) {
    timer.schedule(new TimerTask() {
        @Override
        public void run() {


            // Views may only change on the main thread, so the tick hands view_travel to a Handler
            // bound to the main looper.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        view_travel();

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }, 0, 10000); // هر 10000 میلی ثانیه (ده ثانیه) اجرا می شود
}else {
    // Resuming a stored active trip: the driver is marked offline in Hawk and view_travel runs
    // once. initViews has already read "driverstatus", so this write affects later reads such as
    // those in onResume and onPause.
    Hawk.put("driverstatus","0");
    try {
        view_travel();
    } catch (JSONException e) {
        throw new RuntimeException(e);
    }
}
    }

    /**
     * Looks up every view, then restores the online switch and status from Hawk "driverstatus";
     * setOnlineStatus(true) here already starts the trip poll.
     */
    private void initViews() {
        mapView = findViewById(R.id.mapView);
        onlineSwitch = findViewById(R.id.online_switch);
        statusText = findViewById(R.id.status_text);
        statusIcon = findViewById(R.id.status_icon);
        newPrice=findViewById(R.id.newprice);
        tripPanel = findViewById(R.id.trip_panel);
        timerText = findViewById(R.id.timer_text);
        timerProgress = findViewById(R.id.timer_progress);
        startAddress = findViewById(R.id.start_address);
        endAddress = findViewById(R.id.end_address);
        finalAddress = findViewById(R.id.final_address);
        priceText = findViewById(R.id.price_text);
        roundTripBadge = findViewById(R.id.round_trip_badge);
        finalDestinationLayout = findViewById(R.id.final_destination_layout);
        acceptButton = findViewById(R.id.accept_button);
        rejectButton = findViewById(R.id.reject_button);
        myLocationFab = findViewById(R.id.my_location_fab);
        status_container=findViewById(R.id.status_container);
        box_user=findViewById(R.id.box_user);
        finallayout=findViewById(R.id.finallayoyt);
        checkpardakht=findViewById(R.id.checkpardakht);
        btntavaghf=findViewById(R.id.btntavaghf);
        fullname_user=findViewById(R.id.fullname_user);
        btncall=findViewById(R.id.btntel);
        price_user=findViewById(R.id.price_user);
        box_user=findViewById(R.id.box_user);
        // Created once per activity and replayed each time an online payment is reported;
        // onDestroy releases it.
        pardakht_sound = MediaPlayer.create(DriverMainActivity.this, R.raw.cashier);
        chengstep=findViewById(R.id.chengstep);
        canceltrip=findViewById(R.id.cancel_trip);
        btn_profile=findViewById(R.id.btn_profile);
        startaddressview1=findViewById(R.id.startaddressview1);
        endaddressview1=findViewById(R.id.endaddressview1);
        endaddressview3=findViewById(R.id.endaddressview3);
        txtgocome=findViewById(R.id.round_trip_badge2);
    btn_masiryabi=findViewById(R.id.masiryabi_btn);
    button_mali=findViewById(R.id.button_mali);
    poshtibanibtn=findViewById(R.id.pshtibanibtn);
        menu=findViewById(R.id.menu);

        // No position has arrived yet, so currentLat and currentLng are still 0.0 and this call
        // adds nothing; later calls come from onLocationChanged.
        updateDriverLocationOnMap();
// driverStatus is set before setOnlineStatus so the polling runnable it posts sees the stored
// value on its first run.
driverStatus=Hawk.get("driverstatus","0");
        if(Hawk.get("driverstatus","0").equals("1")) {
            onlineSwitch.setChecked(true);
            setOnlineStatus(true);
        }else {
            onlineSwitch.setChecked(false);
            setOnlineStatus(false);
        }
    }

    private LinearLayout finalDestinationLayout;

    /**
     * Tunes the global osmdroid configuration, loads the tile server address on a background
     * thread and sets the initial camera; RouteManager and the points list are created here, so
     * showTripOnMap depends on this having run.
     */
    private void setupMap() {
        // Configure OSMDroid with enhanced settings for better quality and loading
        Configuration.getInstance().setTileDownloadThreads((short) 8);
        Configuration.getInstance().setTileDownloadMaxQueueSize((short) 1000);
        Configuration.getInstance().setTileFileSystemCacheMaxBytes(1024L * 1024L * 1024L); // 1GB cache
        Configuration.getInstance().setTileFileSystemCacheTrimBytes(512L * 1024L * 1024L); // 512MB trim
        Configuration.getInstance().setCacheMapTileCount((short) 120);
        Configuration.getInstance().setCacheMapTileOvershoot((short) 20);
        Configuration.getInstance().setUserAgentValue("Ride_Driver/1.0"); // Set proper User-Agent
        // Two calls in a row: the second replaces the first, so the package name is the User-Agent
        // that tile requests send.
        Configuration.getInstance().setUserAgentValue(getPackageName());
        // Fetch URL from PHP file, off the main thread, where network calls are refused
        new Thread(() -> {
            String fetchedUrl = fetchUrlFromPhp();
            // Zoom levels 0 to 18 with 256 px PNG tiles under the fetched base URL; until this is
            // applied on the UI thread the map keeps osmdroid's default tile source.
            XYTileSource customTileSource = new XYTileSource("Custom", 0, 18, 256, ".png", new String[]{fetchedUrl});
            runOnUiThread(() -> mapView.setTileSource(customTileSource));
        }).start();

        // Enhanced map settings for better quality and loading
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true); // Better quality on high-DPI devices
        mapView.setMinZoomLevel(3.0); // Allow more zoom out for better coverage
        mapView.setMaxZoomLevel(21.0); // Higher max zoom for better detail
        mapView.setUseDataConnection(true); // Ensure data connection is used
        mapView.setBuiltInZoomControls(true); // Enable zoom controls for better UX
        mapView.setClickable(true);

        // Set enhanced map controller
        IMapController mapController = mapView.getController();
        mapController.setZoom(15.0);
        // Fixed starting centre, kept until the first location update animates the camera to the
        // driver.
        mapController.setCenter(new GeoPoint(35.6892, 51.389));

        // Initialize route manager
        routeManager = new RouteManager(mapView, this);

        // Initialize points list
        points = new ArrayList<>();
    }
    /**
     * Reads only the first line of the reply and trims it. Any failure falls back to the public
     * OpenStreetMap tile server, including an empty body: readLine then returns null and trim
     * throws a NullPointerException, which the same catch handles. Runs on the worker thread
     * started in setupMap.
     */
    private String fetchUrlFromPhp() {
        try {
            URL url = new URL(URL_Mapaddress);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = reader.readLine();
            reader.close();

            return line.trim();
        } catch (Exception e) {
            e.printStackTrace();
            return "https://a.tile.openstreetmap.org/";
        }
    }

    /**
     * When permission is missing it is requested with code 1, and onRequestPermissionsResult
     * starts the updates after the user answers.
     */
    private void setupLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED) {
            requestLocationUpdates();
        } else {
            ActivityCompat.requestPermissions(this, 
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    /**
     * Both providers report to this activity at most every 5000 ms and only after 10 m of
     * movement. The permission is checked again because onRequestPermissionsResult calls this
     * whatever the outcome.
     */
    private void requestLocationUpdates() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) 
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 5000, 10, this);
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 5000, 10, this);
        }
    }

    /**
     * Creates the high-importance "DRIVER_CHANNEL" used by showNotification; on Android 8.0 and
     * later a notification's vibration, lights and importance come from its channel rather than
     * from the builder.
     */
    private void setupNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // Create notification channel for Android 8.0 and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "DRIVER_CHANNEL",
                    "سفرهای جدید",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("اعلان‌های سفرهای جدید");
            channel.enableVibration(true);
            channel.setLightColor(Color.BLUE);
            
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void setupClickListeners() {
        // The status request and the local UI change happen together; driverStatus itself changes
        // only when the server's reply arrives, so polls that run before that reply see the
        // previous value.
        onlineSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updateDriverStatus();
            setOnlineStatus(isChecked);
        });

        acceptButton.setOnClickListener(v -> {
            // Captured before acceptCurrentTrip, which compares it with the trip's userprice.
            txtnewprice= String.valueOf(newPrice.getText());
           acceptCurrentTrip(); });

        rejectButton.setOnClickListener(v -> rejectCurrentTrip());

        myLocationFab.setOnClickListener(v -> {
            // Centring is skipped until a real position has replaced the 0.0 defaults.
            if (currentLat != 0.0 && currentLng != 0.0) {
                GeoPoint currentLocation = new GeoPoint(currentLat, currentLng);
                mapView.getController().setZoom(17);
                mapView.getController().animateTo(currentLocation);
            }
        });
        // Advances the active trip one step on the server; nextstep then refreshes the box through
        // view_travel.
        chengstep.setOnClickListener(v -> {
            try {
            nextstep();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
        canceltrip.setOnClickListener(v -> {
           messageDialog.setType(MessageDialog.MessageType.WARNING)
                    .setTitle("لغو سفر")
                    .setMessage("آیا میخواید سفر را لغو کنید")
                    .setConfirmButton("تایید", () -> {
                        // Cancel_Safar closes this loading dialog in both its success and error
                        // handlers.
                        loadingDialog.show("در حال لغو سفر"); // Show loading

try {
    Cancel_Safar();
} catch (JSONException e) {
    throw new RuntimeException(e);
}
                        // The question dialog closes right after the request is queued;
                        // Cancel_Safar's reply reuses the same messageDialog to show its result.
                        messageDialog.dismiss();
                    })
                   .setCancelable(true)
                    .show();
        });
// Profile and Mali open as new activities on top; this screen stays in the back stack beneath
// them.
btn_profile.setOnClickListener(v-> {
    startActivity(new Intent(DriverMainActivity.this, Profile.class));

});
        button_mali.setOnClickListener(v-> {
            startActivity(new Intent(DriverMainActivity.this, Mali.class));

        });
        btn_masiryabi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNavigationDialog();
            }
        });




    }
    /**
     * Keeps only ASCII digits (Java's \d without UNICODE_CHARACTER_CLASS is 0-9) and parses them:
     * "25,000" gives 25000; null, "" or text without digits gives 0; more than an int holds, such
     * as "3,000,000,000", throws NumberFormatException and also gives 0.
     */
    public static int parseFormattedNumber(String formattedNumber) {
        try {
            if (formattedNumber == null || formattedNumber.isEmpty()) {
                return 0; // Return 0 if the input is null or empty
            }

            // Remove every non-digit character
            String cleanNumber = formattedNumber.replaceAll("[^\\d]", "");

            if (cleanNumber.isEmpty()) {
                return 0; // Return 0 if no digits found
            }

            // Convert to int
            return Integer.parseInt(cleanNumber);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0; // Default on error
        }
    }

    /**
     * Regroups the price field with commas as the driver types. current remembers the last text
     * this watcher wrote, and the watcher detaches itself around setText so its own change does
     * not trigger it again. Typing "12345" yields "12,345" with the cursor at the end; clearing
     * leaves "".
     */
    private void setupAmountEditText() {
        newPrice.addTextChangedListener(new TextWatcher() {
            private String current = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(current)) {
                    newPrice.removeTextChangedListener(this);

                    // Clean and format the input
                    String cleanString = s.toString().replaceAll("[^\\d]", "");
                    // Long.parseLong throws for more than 19 digits; the exception is only logged,
                    // the field keeps the raw text and the watcher is reattached below.
                    if (!cleanString.isEmpty()) {
                        try {
                            long parsed = Long.parseLong(cleanString);
                            DecimalFormat formatter = new DecimalFormat("#,###");
                            String formatted = formatter.format(parsed);

                            current = formatted;
                            newPrice.setText(formatted);
                            newPrice.setSelection(formatted.length());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else {
                        current = "";
                        newPrice.setText("");
                    }

                    // Reattached on every path through the block, so the watcher keeps working
                    // after empty or unparseable input.
                    newPrice.addTextChangedListener(this);
                }
            }
        });
    }

    /**
     * Going online starts the poll; going offline hides any offer and cancels both the pending
     * poll runnable and in-flight poll requests.
     */
    private void setOnlineStatus(boolean isOnline) {
        if (isOnline) {
            statusText.setText("آنلاین");
            statusIcon.setImageResource(R.drawable.ic_online);
            startTripPolling();
        } else {
            statusText.setText("آفلاین");
            statusIcon.setImageResource(R.drawable.ic_offline);
            hideTripPanel();
            stopTripPolling();
        }
    }

    /**
     * Runs once at once and then every 5 s. A fetch happens only while driverStatus is "1" and the
     * offer panel is hidden, so an offer on screen is never replaced; the runnable reposts itself
     * even when it skips, which lets polling resume by itself once hideTripPanel runs. Each call
     * starts a new chain, and stopTripPolling removes them all together.
     */
    private void startTripPolling() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Check if driver is still online
                if (driverStatus.equals("1") &&
                        tripPanel.getVisibility() == View.GONE) {
                    fetchAvailableTrips();
                }

                // Poll every 5 seconds
                tripPollingHandler.postDelayed(this, 5000);
            }
        };

        tripPollingHandler.post(runnable);
    }

    /**
     * removeCallbacksAndMessages(null) drops every pending runnable on tripPollingHandler, and
     * cancelAll with the shared tag stops queued poll requests, whose replies Volley then never
     * delivers, so none can open the panel after going offline.
     */
    private void stopTripPolling() {
        tripPollingHandler.removeCallbacksAndMessages(null);
        requestQueue.cancelAll(serverUrl);
    }

    /**
     * The current position is copied into params when the poll fires, so each request carries the
     * latest coordinates. A reply of five characters or fewer, such as "0" or "[]", counts as no
     * trips; otherwise the JSON array replaces tripsArray, the first trip is shown and the driver
     * is alerted by notification and sound. Errors are dropped and the next 5 s tick simply asks
     * again.
     */
    private void fetchAvailableTrips() {
        // Location parameters, sent with the request
        Map<String, String> params = new HashMap<>();
        params.put("driver_lat", String.valueOf(currentLat));
        params.put("driver_lng", String.valueOf(currentLng));

        StringRequest request = new StringRequest(
                Request.Method.POST,
                serverUrl,
                response -> {
                    // Handle response
                    if (response.length() > 5) {
                        try {
                            tripsArray = new JSONArray(response);
                            // An empty array keeps the panel hidden, though tripsArray has already
                            // been replaced by it.
                            if (tripsArray.length() > 0) {
                                currentTripIndex = 0;
                                showTripDetails();
                                showNotification();
                                playTripSound();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                error -> {
                    // Errors are ignored
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Add request to queue
        request.setTag(serverUrl);
        // Tagged with serverUrl just above so stopTripPolling can cancel it.
        requestQueue.add(request);
    }

    /**
     * Shows tripsArray at currentTripIndex and restarts the 30 s countdown. A missing key makes
     * getString throw JSONException, which is only logged, so the panel keeps whatever it showed
     * before.
     */
    private void showTripDetails() {
        try {
            if (tripsArray != null && currentTripIndex < tripsArray.length()) {
        trip = tripsArray.getJSONObject(currentTripIndex);

                // Update trip information in the UI
                startAddress.setText(trip.getString("startaddress"));
                endAddress.setText(trip.getString("endaddress"));

                // Handle final address (may be empty)
                String finalAddr = trip.getString("akharadress");
                // The final address is shown only when longer than three characters; shorter
                // values, including short placeholders, hide the row.
                if (finalAddr != null && !finalAddr.isEmpty() && finalAddr.length() > 3) {
                    finalAddress.setText(finalAddr);
                    finalDestinationLayout.setVisibility(View.VISIBLE);
                } else {
                    finalDestinationLayout.setVisibility(View.GONE);
                }

                // Format price with commas
                String priceStr = trip.getString("userprice");
                DecimalFormat formatter = new DecimalFormat("#,###");
                // Parsed as a double, so "25000" and "25000.0" both render as "25,000".
                String formattedPrice = formatter.format(Double.parseDouble(priceStr));
                priceText.setText(formattedPrice + " ریال");

                // Check if round trip
                String gocome = trip.getString("gocame");
                // Only the exact string "1" shows the round-trip badge.
                if (gocome.equals("1")) {
                    roundTripBadge.setVisibility(View.VISIBLE);
                } else {
                    roundTripBadge.setVisibility(View.GONE);
                }

                // Show route on map
                showTripOnMap(trip);

                // Show trip panel
                tripPanel.setVisibility(View.VISIBLE);
                // The bottom menu stays hidden while an offer is on screen; hideTripPanel brings
                // it back.
                menu.setVisibility(View.GONE);

                // Start timer
                startTimer();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one trip: removes the previous trip's markers, adds start and end markers plus a final
     * marker when "akharnlat" is longer than three characters, frames start and end, and gives
     * RouteManager the waypoints. Called for offers by showTripDetails and for each active trip by
     * view_travel; every call clears what the previous call drew, so after view_travel's loop the
     * last element's markers remain.
     */
    private void showTripOnMap(JSONObject trip) throws JSONException {
        // Clear previous markers
        for (Marker marker : tripMarkers) {
            // Only markers tracked in tripMarkers are removed; the driver marker is held
            // separately and stays.
            mapView.getOverlays().remove(marker);
        }
        tripMarkers.clear();
        // The same list object is reused for every trip, so it is emptied before the new waypoints
        // are added.
        points.clear();

        // Add start marker with start flag icon
        double startLat = Double.parseDouble(trip.getString("startlat"));
        double startLng = Double.parseDouble(trip.getString("startlang"));
        GeoPoint startPoint = new GeoPoint(startLat, startLng);

        Marker startMarker = new Marker(mapView);
        startMarker.setPosition(startPoint);
        startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

        // Scale the marker using our helper method
        Bitmap scaledStartIcon = createScaledIcon(R.drawable.location_start, 16, 20);
        if (scaledStartIcon != null) {
            startMarker.setIcon(new BitmapDrawable(getResources(), scaledStartIcon));
        }

        // Marker click only centers the map
        startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {

                // Center map on marker only
                mapView.getController().setCenter(marker.getPosition());
                mapView.getController().setZoom(16);

                return false;
            }
        });
        mapView.getOverlays().add(startMarker);
        tripMarkers.add(startMarker);

        // Add end marker with end flag icon
        double endLat = Double.parseDouble(trip.getString("endlat"));
        double endLng = Double.parseDouble(trip.getString("endlang"));
        GeoPoint endPoint = new GeoPoint(endLat, endLng);

        Marker endMarker = new Marker(mapView);
        endMarker.setPosition(endPoint);
        endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
        endMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                mapView.getController().setCenter(marker.getPosition());
                mapView.getController().setZoom(16);
                return false;
            }
        });
        // Scale the marker using our helper method
        Bitmap scaledEndIcon = createScaledIcon(R.drawable.location_stop, 16, 20);
        if (scaledEndIcon != null) {
            endMarker.setIcon(new BitmapDrawable(getResources(), scaledEndIcon));
        }
        mapView.getOverlays().add(endMarker);
        tripMarkers.add(endMarker);

        String SLat=trip.getString("akharnlat");
        String SLang=trip.getString("akharlang");
        // Only a value longer than three characters counts as a final destination, so empty
        // strings and short placeholders skip the third marker; the same test guards the waypoint
        // further down.
        if (SLat != null && SLat.length() > 3) {
            double finalLat = Double.parseDouble(SLat);
              double finalLng = Double.parseDouble(SLang);
         // Using the values from trip JSON
            GeoPoint finalPoint = new GeoPoint(finalLat, finalLng);

            Marker finalMarker = new Marker(mapView);
            finalMarker.setPosition(finalPoint);
            finalMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);

            // Set click behavior
            finalMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    mapView.getController().setCenter(marker.getPosition());
                    mapView.getController().setZoom(16);
                    return false;
                }
            });

            // Scale and set icon similar to start and end markers
            Bitmap finalIcon = createScaledIcon(R.drawable.location_end, 16, 20);
            if (finalIcon != null) {
                finalMarker.setIcon(new BitmapDrawable(getResources(), finalIcon));
            }

            // Add marker to map and track it
            mapView.getOverlays().add(finalMarker);
            tripMarkers.add(finalMarker);
            points.add(new GeoPoint(finalLat, finalLng));
        }

        // Zoom to show both markers
        List<GeoPoint> boundsPoints = Arrays.asList(startPoint, endPoint);
        BoundingBox boundingBox = BoundingBox.fromGeoPoints(boundsPoints);
        mapView.zoomToBoundingBox(boundingBox, true, 300); // Fixed padding at 300px

        mapView.invalidate();

        // Appends the driver's current position followed by the trip's start and end; with a final
        // destination that point is appended after them as well.
        points.add(new GeoPoint(currentLat, currentLng));
        points.add(new GeoPoint(startLat, startLng));
        points.add(new GeoPoint(endLat, endLng));

      if (SLat != null && SLat.length() > 3) {
          points.add(new GeoPoint(Double.parseDouble(SLat), Double.parseDouble(SLang)));
      }
        // Show route
        routeManager.showRoute(points);
    }

    /**
     * Any earlier countdown is cancelled first so only one can fire showNextTrip. It ticks every
     * second from 30 s; each tick shows millisUntilFinished divided by 1000 with truncation, so
     * 9,800 ms shows 9, and from 10 down the ring and text switch to the warning colour.
     */
    private void startTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        timerProgress.setMax(TRIP_TIMER_SECONDS);
        timerProgress.setProgress(TRIP_TIMER_SECONDS);
        countDownTimer = new CountDownTimer(TRIP_TIMER_SECONDS * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                timerText.setText(String.valueOf(secondsRemaining));
                timerProgress.setProgress(secondsRemaining);

                // Change color based on remaining time
                if (secondsRemaining <= 10) {
                    timerProgress.setIndicatorColor(ContextCompat.getColor(DriverMainActivity.this, R.color.warning_color));
                    timerText.setTextColor(ContextCompat.getColor(DriverMainActivity.this, R.color.warning_color));
                }
            }

            @Override
            public void onFinish() {
                // Auto-reject when timer expires and show next trip
                showNextTrip();
            }
        };

        countDownTimer.start();
    }

    /**
     * The countdown is cancelled first so an auto-reject cannot fire mid-decision. An empty price
     * field accepts at userprice; a lower price shows an error, restarts the full 30 s countdown
     * and returns before hideTripPanel, leaving the offer open; otherwise the typed price is sent.
     * With userprice "25000", "20,000" parses to 20000 and is refused, while "30,000" is accepted
     * and posted as the text "30,000".
     */
    private void acceptCurrentTrip() {
        
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        try {
            // Get current trip details
            JSONObject currentTrip = tripsArray.getJSONObject(currentTripIndex);

            String tripId = currentTrip.getString("id");

//if empty newprice
            if(txtnewprice.equals(""))
            {
                txtnewprice=currentTrip.getString("userprice");
// add safarlevel
                safarlevel="2";
// send to server with original price
                sendTripAcceptance(tripId);
            }
//if newprice is number

            else if(Integer.parseInt(currentTrip.getString("userprice")) > parseFormattedNumber(txtnewprice))
            {
// PRICE Is lower than user price
                messageDialog.setType(MessageDialog.MessageType.ERROR)
                        .setTitle("خطای قیمت گذاری")
                        .setMessage("قیمت پیشنهادی شما نمی تواند کم تر از قیمت گفته شده باشد")
                        .setConfirmButton("بررسی مجدد", () -> {
                            newPrice.setText("");

                            messageDialog.dismiss();
                        })
                        .show();
                startTimer();
                return;
            }
            else {
                // add safarlevel
                safarlevel="2";
// send to server with new price

                sendTripAcceptance(tripId);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs as soon as the acceptance is queued, before the server answers; the hidden panel
        // also lets the 5 s poll resume fetching.
        hideTripPanel();
    }

    /**
     * Rejection is local: nothing is sent, and the next trip in tripsArray is shown.
     */
    private void rejectCurrentTrip() {
        
        // Move to next trip or hide panel
        showNextTrip();
    }

    /**
     * With three trips, index 2 advances to 3, which equals the length, so the panel hides and a
     * toast reports that every trip was shown.
     */
    private void showNextTrip() {
        currentTripIndex++;
        if (currentTripIndex < tripsArray.length()) {
            showTripDetails();
        } else {
            // No more trips, hide panel
            hideTripPanel();
            Toast.makeText(this, "تمام سفرهای موجود نمایش داده شد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Hides the offer, restores the menu, stops the countdown and removes the trip markers; with
     * the panel GONE the poll runnable fetches again on its next tick.
     */
    private void hideTripPanel() {
        tripPanel.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Clear all markers from the map
        for (Marker marker : tripMarkers) {
            mapView.getOverlays().remove(marker);
        }
        tripMarkers.clear();
        mapView.invalidate();
    }

    public static final String Ok_safar = "https://ride-service.example/app/oksafardriver.php";
    /**
     * A "0" reply shows the duplicate-trip warning; otherwise safarlevel decides: "1" shows a
     * confirmation, "2" calls view_travel so the accepted trip becomes the active trip on screen.
     * Errors are only toasted.
     */
    public void sendTripAcceptance(String idSafar) throws JSONException {

            StringRequest stringRequest = new StringRequest(Request.Method.POST, Ok_safar,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (response.trim().equals("0")) {
                                // Server reports the trip as already added
                                messageDialog.setType(MessageDialog.MessageType.WARNING)
                                        .setTitle("سفر تکراری")
                                        .setMessage("این سفر قبلا به لیست سفر های شما اضافه شده است")
                                        .setConfirmButton("تایید", () -> {
                                            // Dismiss the dialog
                                            messageDialog.dismiss();

                                        })
                                        .show();
                            }
                            else if(safarlevel.equals("1")){

// show success message to driver

                                messageDialog.setType(MessageDialog.MessageType.INFO)
                                        .setTitle("تایید ثبت")
                                        .setMessage("سفر به لیست شما اضافه شد ")
                                        .setConfirmButton("ادامه جستجو", () -> {



                                            messageDialog.dismiss();
                                        })
                                        .show();
                            }
                            else if(safarlevel.equals("2")){

                                try {
                                    view_travel();
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                            }
                            }},
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(DriverMainActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                        }
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // Volley calls getParams when it sends the request, so price and level are the
                    // values txtnewprice and safarlevel hold at that moment.
                    params.put("price", txtnewprice);
                    params.put("iddriver", codedriver);
                    params.put("idsafar", idSafar);
                    params.put("level", safarlevel);


                    return params;
                }

            };

            requestQueue.add(stringRequest);


     }
    String idsafarview;
    String step_travel;
    JSONArray jsonArray;
    JSONArray jsonArraydriver;
    public static final String view_safar = "https://ride-service.example/app/viewsafardriver.php";
    /**
     * Any reply other than "0" is a JSON array of the driver's active trips, and its first element
     * decides the screen: steps "0" and "1" set the step button and navigation target, "2" swaps
     * the cancel button for the break button, "3" closes the trip and restarts the activity. It is
     * called by the 10 s timer, after acceptance, after nextstep and after startBreak, and every
     * call rebuilds the arrays and listeners from scratch.
     */
    public void view_travel() throws JSONException {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, view_safar,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Only the exact reply "0" after trimming means no active trip; anything
                        // else goes to the JSON parser below.
                        if(!response.trim().equals("0") ) {

                            Toast.makeText(DriverMainActivity.this, "سفر شما فعال شد", Toast.LENGTH_SHORT).show();
                            // An online driver who now has a trip gets a server status request and
                            // is marked "0" locally; the server's reply, arriving later,
                            // overwrites that Hawk value with whatever the server returns.
                            if(Hawk.get("driverstatus","0").equals("1")) {
                                updateDriverStatus();
                                Hawk.put("driverstatus", "0");
                            }
                            startsafar=1;
                            locstep=1;
                            // Persisted so a relaunch takes the resume path in onCreate instead of
                            // starting the 10 s timer.
                            Hawk.put("Start_travel", "1");
                            status_container.setVisibility(View.GONE);
                            menu.setVisibility(View.GONE);
                            box_user.setVisibility(View.VISIBLE);

                            try {
                                // Every array is sized to the element count, so index i across all
                                // of them describes the same trip.
                                jsonArray = new JSONArray(response);
                                ok_startlat = new String[jsonArray.length()];
                                ok_startlang = new String[jsonArray.length()];
                                ok_startaddress = new String[jsonArray.length()];
                                ok_endlat = new String[jsonArray.length()];
                                ok_endlang = new String[jsonArray.length()];
                                ok_endaddress = new String[jsonArray.length()];
                                ok_level = new String[jsonArray.length()];
                                ok_phone = new String[jsonArray.length()];
                                ok_fullname = new String[jsonArray.length()];
                                ok_price = new String[jsonArray.length()];
                                ok_date = new String[jsonArray.length()];
                                ok_step = new String[jsonArray.length()];
                                ok_idsafar = new String[jsonArray.length()];
                                ok_newname = new String[jsonArray.length()];
                                ok_newphone = new String[jsonArray.length()];
                                ok_tavaghof = new String[jsonArray.length()];
                                ok_tavaghoftime = new String[jsonArray.length()];
                                ok_finishadress = new String[jsonArray.length()];
                                ok_finishlat = new String[jsonArray.length()];
                                ok_finishlang = new String[jsonArray.length()];
                                ok_gocome = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    ok_startlat[i] = jsonObject.getString("startlat");
                                    ok_startlang[i] = jsonObject.getString("startlang");
                                    ok_startaddress[i] = jsonObject.getString("startaddress");
                                    ok_endlat[i] = jsonObject.getString("endlat");
                                    ok_endlang[i] = jsonObject.getString("endlang");
                                    ok_endaddress[i] = jsonObject.getString("endaddress");
                                    ok_level[i] = jsonObject.getString("level");
                                    ok_phone[i] = jsonObject.getString("phone");
                                    ok_fullname[i] = jsonObject.getString("fullname");
                                    ok_price[i] = jsonObject.getString("price");
                                    ok_date[i] = jsonObject.getString("date");
                                    ok_step[i] = jsonObject.getString("step");
                                    ok_idsafar[i] = jsonObject.getString("idsafar");
                                    ok_newname[i] = jsonObject.getString("fullnamenew");
                                    ok_newphone[i] = jsonObject.getString("phonenew");
                                    ok_tavaghof[i] = jsonObject.getString("tavaghf");
                                    ok_tavaghoftime[i] = jsonObject.getString("tavaghoftime");
                                    ok_finishadress[i] = jsonObject.getString("akharadress");
                                    ok_finishlat[i] = jsonObject.getString("akharnlat");
                                    ok_finishlang[i] = jsonObject.getString("akharlang");
                                    ok_gocome[i] = jsonObject.getString("gocame");
                                    // Each call clears the previous call's markers, so with
                                    // several elements only the last one's trip remains drawn.
                                    showTripOnMap(jsonObject);
                                }

                                step_travel = ok_step[0];
                                idsafarview = ok_idsafar[0];
                                if (ok_gocome[0].trim().equals("1")) {
                                    txtgocome.setVisibility(View.VISIBLE);
                                }
                                else{
                                    txtgocome.setVisibility(View.GONE);
                                }
                                // The pickup point is the default navigation target; only step "1"
                                // switches it to the trip's end point below.
                                destinationLat = Double.parseDouble(ok_startlat[0]); // Using the values from trip JSON
                                destinationLng = Double.parseDouble(ok_startlang[0]);
                                destinationName = "مبدا مسافر"; // You can change this to use a name if available
                                // Shows seconds as mm:ss and, while isRunning, increments and
                                // reposts itself one second later; 125 seconds shows 02:05.
                                runnabletavaghf = new Runnable() {
                                    @Override
                                    public void run() {
                                        int minutes = seconds / 60;
                                        int secs = seconds % 60;
                                        String time = String.format("زمان سپری شده: %02d:%02d", minutes, secs);
                                        btntavaghf.setText(time);
                                        if (isRunning) {
                                            seconds++;
                                            handler.postDelayed(this, 1000);
                                        }
                                    }
                                };
                                // The server's tavaghf value picks the action: "0" or "1" starts
                                // the stopwatch, resuming from tavaghoftime (a stored "90" resumes
                                // at 01:30), and sends startBreak("2"); "2" stops it and sends
                                // startBreak("1") with the elapsed seconds. startBreak's reply
                                // calls view_travel, which reloads tavaghf so the next tap takes
                                // the other branch.
                                btntavaghf.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (ok_tavaghof[0].trim().equals("1") || ok_tavaghof[0].trim().equals("0")) {
                                            // intered start
                                            isRunning = true;
                                            if (ok_tavaghoftime[0].trim().equals("0")) {
                                                seconds = 0;

                                            }
                                            else  {
                                                seconds = Integer.parseInt(ok_tavaghoftime[0]);
                                            }
                                            handler.post(runnabletavaghf);
                                            try {
                                                startBreak("2");
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }

                                        } else if (ok_tavaghof[0].trim().equals("2")) {
                                            // start end
                                            isRunning = false;
                                            btntavaghf.setText("شروع مجدد");
                                            //store time seconds & number of step
                                            try {
                                                startBreak("1");
                                            } catch (JSONException e) {
                                                throw new RuntimeException(e);
                                            }

                                        }
                                    }
                                });
                                // set psage step button
                                if (step_travel.equals("0")) {

                                    chengstep.setText("رسیدن به مبدا");

                                } else if (step_travel.equals("1")) {
                                    // navigation destination becomes the trip's end point
                                    destinationLat = Double.parseDouble(ok_endlat[0]); // Using the values from trip JSON
                                    destinationLng = Double.parseDouble(ok_endlang[0]);
                                    destinationName = "مبدا مسافر";

                                    chengstep.setText("مسافر سوار شد");

                                } else if (step_travel.equals("2")) {
                                    // From step "2" the trip can no longer be cancelled from this
                                    // screen, and the break stopwatch button becomes visible.
                                    canceltrip.setVisibility(View.GONE);
                                    btntavaghf.setVisibility(View.VISIBLE);
                                    // finish button
                                    chengstep.setText("پایان سفر");

                                } else if (step_travel.equals("3")) {
                                    // Step "3" ends the trip: the views and Start_travel are
                                    // reset, a status request is sent, "driverstatus" is set to
                                    // "1" and the activity restarts, so onCreate runs again with
                                    // the 10 s poll and the switch on. Because Start_travel is now
                                    // "0", the payment block further down takes its cancel branch.
                                    status_container.setVisibility(View.VISIBLE);
                                    box_user.setVisibility(View.GONE);
                                    menu.setVisibility(View.GONE);
                                    Toast.makeText(DriverMainActivity.this, "روز خوبی داشته باشید", Toast.LENGTH_SHORT).show();
                                    Hawk.put("Start_travel", "0");
                                    // show final safar
                                    updateDriverStatus();
                                    Hawk.put("driverstatus", "1");
                                    finish(); // Finish the current activity
                                    startActivity(new Intent(DriverMainActivity.this, DriverMainActivity.class));

                                }
                                // A fullnamenew longer than three characters is shown instead of
                                // fullname.
                                if(ok_newname[0].length() > 3){
                                    fullname_user.setText(ok_newname[0]);
                                }
                                else {
                                    fullname_user.setText(ok_fullname[0]);
                                }

                                startaddressview1.setText(ok_startaddress[0]);
                                endaddressview1.setText(ok_endaddress[0]);
                                // Same more-than-three-characters test the offer panel applies to
                                // a final destination.
                                if(ok_finishadress[0]!=null && ok_finishadress[0].length() > 3) {
                                    endaddressview3.setText(ok_finishadress[0]);
                                    finallayout.setVisibility(View.VISIBLE);
                                }
                                else {
                                    // INVISIBLE, unlike GONE, keeps the row's space in the layout.
                                    finallayout.setVisibility(View.INVISIBLE);
                                }
                                btncall.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                        // phonenew is dialled when longer than ten characters,
                                        // otherwise phone; ACTION_DIAL only opens the dialer with
                                        // the number filled in, so no call permission is involved.
                                        if(ok_newphone[0].length() > 10) {
                                            dialIntent.setData(Uri.parse("tel:" + ok_newphone[0]));
                                        }
                                        else{
                                            dialIntent.setData(Uri.parse("tel:" + ok_phone[0]));

                                        }
                                        startActivity(dialIntent);
                                    }
                                });

                                NumberFormat format = new DecimalFormat("#,###");
                                // Commas and dots are removed before parsing, so "25,000" becomes
                                // 25000 and is formatted back as "25,000".
                                Number number = format.parse(ok_price[0].replaceAll("[,.]", ""));
                                String formattedNumber = format.format(number);
                                price_user.setText(formattedNumber + " ریال ");
                                box_user.setVisibility(View.VISIBLE);

                            } catch (JSONException | ParseException e) {
                                e.printStackTrace();
                                return;
                            }
                            // poll the payment status while the trip is active, with one task

                            if (Hawk.get("Start_travel","0").equals("1") && pardakht.equals("no")) {
                                if (timerTaskpardakht != null) {
                                    return; // already polling: a refresh adds no second task
                                }
                                timerTaskpardakht = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Handler h = new Handler(Looper.getMainLooper());
                                        h.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                check_pardakht();
                                            }
                                        });
                                    }
                                };
                                // First check at once, then every 20 s; each tick posts
                                // check_pardakht to the main thread.
                                timerpardakht.schedule(timerTaskpardakht, 0, 20000);
                            } else {
                                // A cancelled java.util.Timer can never schedule again; both
                                // routes into this branch, step "3" or a payment already seen, end
                                // polling for this instance, and a restarted activity gets a new
                                // Timer from the constructor.
                                if (timerpardakht != null) {
                                    timerpardakht.cancel();
                                    timerpardakht.purge();
                                }

                                if (timerTaskpardakht != null) {
                                    timerTaskpardakht.cancel();
                                }
                            }

                        }
                        else{
                            // Taken only when this instance had shown a trip (startsafar 1) and
                            // the server now answers "0".
                            if(startsafar==1) {
                                startsafar=0;
                                status_container.setVisibility(View.VISIBLE);
                                box_user.setVisibility(View.GONE);
                                Toast.makeText(DriverMainActivity.this, "روز خوبی داشته باشید", Toast.LENGTH_SHORT).show();
                                Hawk.put("Start_travel", "0");
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    // Errors are ignored; while the 10 s timer runs, the next tick asks again.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // nothing to see here

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("iddriver", codedriver);


                return params;
            }

        };

        requestQueue.add(stringRequest);
    }

    public static final String URL_Mapaddress ="https://ride-service.example/mapurl.php";


    /**
     * Asks the server how the current trip is being paid. "online" plays the cashier sound,
     * changes the payment label and shows a dialog that closes only through its button, which
     * stops the 20 s poll; pardakht becomes "ok". "naghdi" keeps pardakht "no" so polling
     * continues, and any other reply changes nothing.
     */
    private void check_pardakht() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url_check_pardakht, response -> {

            // response reviwe
            if (response.equals("online")) {

                pardakht_sound.start();
                checkpardakht.setText("هزینه ای از مسافر دریافت نکنید");
                messageDialog.setType(MessageDialog.MessageType.INFO)
                        .setTitle("تراکنش موفق")
                        .setMessage("هزینه سفر به صورت آنلاین پرداخت شد لطفا وجهی دریافت نکنید")
                        .setConfirmButton("تایید", () -> {
                            if (timerpardakht != null) {
                                timerpardakht.cancel();
                                timerpardakht.purge();
                            }

                            if (timerTaskpardakht != null) {
                                timerTaskpardakht.cancel();
                            }
                            messageDialog.dismiss();

                        })
                        .setCancelable(false)
                        .show();
                pardakht = "ok";

            }

            else  if (response.equals("naghdi")) {

                pardakht = "no";
            }


        }, error -> {
            String errorMessage;
            if (error instanceof NetworkError) {
                errorMessage = "خطای شبکه";
            } else if (error instanceof TimeoutError) {
                errorMessage = "اتصال timeout شد";
            } else if (error instanceof NoConnectionError) {
                errorMessage = "اتصال اینترنت وجود ندارد";
            } else {
                errorMessage = error.toString();
            }

            messageDialog.setType(MessageDialog.MessageType.ERROR)
                    .setTitle("خطای مهم")
                    .setMessage(errorMessage)
                    .setConfirmButton("بررسی مجدد", () -> {
                        messageDialog.dismiss();
                        check_pardakht();
                    })
                    .setCancelButton("خروج", () -> {
                        startActivity(new Intent(DriverMainActivity.this, Select_App.class));
                        finish();

                    })
                    .show();

        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // idsafarview is set by view_travel, which is also what schedules this poll, so a
                // trip is always loaded before the first check.
                params.put("idsafar", idsafarview); // Add parameters
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }
        };

        // With a 10,000 ms timeout, one retry and multiplier 1.0, Volley's retry waits 10,000 +
        // 10,000 × 1.0 = 20,000 ms, so an unreachable server reaches the error listener after
        // about 30 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000, // Timeout in milliseconds
                1,   // Max retries
                1.0f   // Backoff multiplier
        ));

        requestQueue.add(stringRequest);
    }

    public static final String url_check_pardakht = "https://ride-service.example/app/newdriver/checkpardakht.php";


    /**
     * Posts step_travel + 1 for the loaded trip, for example "1" becomes "2", then reloads through
     * view_travel, which relabels the button for the new step. The reply's content is ignored and
     * errors are dropped, so a failed press leaves the screen unchanged. step_travel and
     * idsafarview come from view_travel, which must have loaded a trip first.
     */
    public void nextstep() throws JSONException {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, up_step,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        try {
                            view_travel();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // nothing to see here

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("iddriver", codedriver);
                // Computed when Volley sends the request, from step_travel as it is then.
                params.put("step", (Integer.parseInt(step_travel)+1)+"");
                params.put("idsafar", idsafarview);
                return params;
            }

        };

        requestQueue.add(stringRequest);
    }
    public static final String up_step ="https://ride-service.example/app/upsteptravel.php";

    /**
     * "2" is sent when the stopwatch starts and "1" when it stops, with time carrying seconds; the
     * reply is toasted and view_travel reloads the break state.
     */
    public void startBreak(String step) throws JSONException {


        StringRequest stringRequest = new StringRequest(Request.Method.POST, startbreak,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Toast.makeText(DriverMainActivity.this, response, Toast.LENGTH_SHORT).show();

                        try {
                            view_travel();
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Toast.makeText(DriverMainActivity.this,error.toString(), Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("step",step);
                // On start, seconds holds the resumed total from tavaghoftime; on stop, the
                // elapsed total including that starting value.
                params.put("time",seconds+"");
                params.put("idsafar", idsafarview);
                return params;
            }

        };

        requestQueue.add(stringRequest);
    }
    public static final String startbreak ="https://ride-service.example/app/startbreak.php";

    public static final String cancel_URL = "https://ride-service.example/app/newdriver/cancelsafar2.php";
    /**
     * Only a "1" reply shows the success dialog, whose button resets the trip flag and restarts
     * the activity; any other reply just closes the loading dialog and leaves the trip as it was.
     */
    public void Cancel_Safar() throws JSONException {


        StringRequest stringRequest = new StringRequest(Request.Method.POST, cancel_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadingDialog.dismiss(); // Dismiss loading when response received
                        if(response.trim().equals("1")) {
                            // driver ok
                            messageDialog.setType(MessageDialog.MessageType.INFO)
                                    .setTitle("تایید لغو")
                                    .setMessage("سفر شما با موفقیت لغو شد")
                                    .setConfirmButton("تایید", () -> {
                                        // Reset trip state and restart the activity
                                        startsafar=0;
                                        status_container.setVisibility(View.VISIBLE);
                                        menu.setVisibility(View.VISIBLE);
                                        box_user.setVisibility(View.GONE);
                                        Hawk.put("Start_travel", "0");
                                        // finish() with startActivity replaces this instance with
                                        // a fresh one that goes through onCreate with Start_travel
                                        // "0".
                                        finish();
                                        startActivity(new Intent(DriverMainActivity.this, DriverMainActivity.class));
                                        messageDialog.dismiss();
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadingDialog.dismiss(); // Dismiss loading on error
                        Toast.makeText(DriverMainActivity.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("idsafar", idsafarview);
                return params;
            }

        };

        requestQueue.add(stringRequest);
    }

    /**
     * Expects a JSON array whose first element carries "mojodi", shown on button_mali with comma
     * grouping, e.g. "1250000" becomes "1,250,000". Poshtibani is called only from this success
     * path, so the support button gets its click listener only after the balance has loaded.
     */
    public void SELECT_DRIVER() throws JSONException {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, seldriver,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {


                        try {
                            jsonArraydriver = new JSONArray(response);
                            mojodi  = new String[jsonArraydriver.length()];
                            for (int i=0;i<jsonArraydriver.length();i++)
                            {
                                JSONObject jsonObject=jsonArraydriver.getJSONObject(i);
                                mojodi[i]=jsonObject.getString("mojodi");

                            }

                            NumberFormat format = new DecimalFormat("#,###");
                            Number number = format.parse(mojodi[0].replaceAll("[,.]", ""));
                            String formattedNumber = format.format(number);
                            button_mali.setText("موجودی:\n" + formattedNumber + "ریال");
                            Poshtibani();
                        } catch (JSONException | ParseException e) {
                            throw new RuntimeException(e);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("iddriver", codedriver);
                return params;
            }

        };

        requestQueue.add(stringRequest);
    }
    public static final String seldriver ="https://ride-service.example/app/seldriver.php";

    public static final String sel_phone ="https://ride-service.example/app/poshtibani.php";
    /**
     * The trimmed reply body becomes the support phone number; the button does nothing until this
     * reply has installed its listener.
     */
    public void Poshtibani() throws JSONException {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, sel_phone,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The response holds the support phone number
                        poshtibanibtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent dialIntent = new Intent(Intent.ACTION_DIAL);
                                dialIntent.setData(Uri.parse("tel:" + response.trim()));
                                startActivity(dialIntent);
                            }
                        });

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error){
                        Toast.makeText(DriverMainActivity.this,error.toString(), Toast.LENGTH_LONG).show();

                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                return params;
            }

        };

        requestQueue.add(stringRequest);
    }

    // Navigation related variables
    private double destinationLat = 35.6892; // مختصات تهران
    /**
     * Navigation target shared by every open* method; view_travel points it at the pickup or, at
     * step "1", at the trip's end point.
     */
    private double destinationLng = 51.389;
    private String destinationName = "مقصد من";
    
    /**
     * Lists only the navigation apps installed on the device, always followed by a generic option.
     * When that generic option is the only entry the dialog is skipped and openNavigationOptions
     * runs directly; otherwise the tapped label is matched against the same literals added above,
     * so a label must be changed in both places.
     */
    private void showNavigationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب برنامه مسیریابی");
        
        // بررسی نصب بودن برنامه‌های مختلف
        List<String> availableApps = new ArrayList<>();
        
        if (isGoogleMapsInstalled()) {
            availableApps.add("Google Maps");
        }
        if (isWazeInstalled()) {
            availableApps.add("Waze");
        }
        if (isNeshanInstalled()) {
            availableApps.add("نشان");
        }
        if (isBaladInstalled()) {
            availableApps.add("بلد");
        }
        availableApps.add("سایر برنامه‌ها");
        
        if (availableApps.size() == 1) {
            // فقط گزینه سایر برنامه‌ها موجود است
            openNavigationOptions();
            return;
        } else {
            String[] appsArray = availableApps.toArray(new String[0]);
            builder.setItems(appsArray, (dialog, which) -> {
                String selectedApp = appsArray[which];
                switch (selectedApp) {
                    case "Google Maps":
                        openGoogleMaps();
                        break;
                    case "Waze":
                        openWaze();
                        break;
                    case "نشان":
                        openNeshan();
                        break;
                    case "بلد":
                        openBalad();
                        break;
                    case "سایر برنامه‌ها":
                        openNavigationOptions();
                        break;
                }
            });
        }
        
        builder.setNegativeButton("انصراف", null);
        builder.show();
    }
    
    /**
     * Builds a geo URI centred on the driver with the destination as query; Locale.US keeps '.' as
     * the decimal separator, so 35.6892 becomes "35.689200" in any device locale. A chooser lets
     * the driver pick the app; when nothing handles the URI, or building the intent throws,
     * openInBrowser is used.
     */
    private void openNavigationOptions() {
        if (!isValidLocation()) {
            Toast.makeText(this, "مختصات مقصد معتبر نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // بهبود فرمت URI برای پشتیبانی بهتر از برنامه‌های مختلف
            String geoUri = String.format(Locale.US,
                    "geo:%f,%f?q=%f,%f",
                    currentLat, currentLng, destinationLat, destinationLng);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geoUri));
            Log.d(TAG, "مختصات: " + destinationLat + "," + destinationLng);

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, "انتخاب برنامه مسیریابی"));
            } else {
                // اگر هیچ برنامه‌ای پشتیبانی نشد، نقشه در مرورگر باز شود
                openInBrowser();
            }
        } catch (Exception e) {
            Log.e(TAG, "خطا در باز کردن مسیریاب عمومی: " + e.getMessage());
            openInBrowser();
        }
    }
    
    /**
     * Three attempts in order, each limited to the Google Maps package; || stops at the first that
     * finds a handler and starts it, and the toast appears only when all three fail.
     */
    private void openGoogleMaps() {
        if (!isValidLocation()) {
            return;
        }

        // Try navigation, then geo intent, then web Google Maps
        if (tryGoogleMapsNavigation() || tryGoogleMapsGeo() || tryGoogleMapsHttp()) {
            return;
        }
        Toast.makeText(this, "خطا در باز کردن Google Maps", Toast.LENGTH_SHORT).show();
    }

    /**
     * resolveActivity returns null when the pinned package is absent or cannot handle the URI, so
     * the method returns false instead of letting startActivity throw.
     */
    private boolean tryGoogleMapsNavigation() {
        try {
            String googleMapsUri = String.format(Locale.US,
                    "google.navigation:q=%f,%f",
                    destinationLat, destinationLng);

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsUri));
            intent.setPackage("com.google.android.apps.maps");

            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Google Maps Navigation failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Uses the destination both as the map centre and as the search query.
     */
    private boolean tryGoogleMapsGeo() {
        try {
            String googleMapsGeoUri = String.format(Locale.US,
                    "geo:%f,%f?q=%f,%f",
                    destinationLat, destinationLng, destinationLat, destinationLng);

            Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapsGeoUri));
            geoIntent.setPackage("com.google.android.apps.maps");

            if (geoIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(geoIntent);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Google Maps Geo failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Even this web link is pinned to the app's package, so it never opens in a browser;
     * openInBrowser is the path that does.
     */
    private boolean tryGoogleMapsHttp() {
        try {
            String webUri = String.format(Locale.US,
                    "https://www.google.com/maps/dir/?api=1&destination=%f,%f&travelmode=driving",
                    destinationLat, destinationLng);

            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
            webIntent.setPackage("com.google.android.apps.maps");

            if (webIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(webIntent);
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Google Maps HTTP failed: " + e.getMessage());
        }
        return false;
    }
    
    /**
     * Tries the app's own scheme first, then the same destination as a web link with no package
     * set, which any browser may handle.
     */
    private void openWaze() {
        if (!isValidLocation()) {
            return;
        }
        
        try {
            String wazeUri = String.format(Locale.US,
                    "waze://?ll=%f,%f&navigate=yes",
                    destinationLat, destinationLng);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wazeUri));
            
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                // Fallback to Waze web
                String webUri = String.format(Locale.US,
                        "https://waze.com/ul?ll=%f,%f&navigate=yes",
                        destinationLat, destinationLng);
                
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
                
                if (webIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(webIntent);
                } else {
                    Toast.makeText(this, "Waze نصب نیست یا قابل دسترسی نیست", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "خطا در باز کردن Waze: " + e.getMessage());
            Toast.makeText(this, "خطا در باز کردن Waze", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Only the app's own scheme is tried; there is no web fallback, so a missing handler ends in a
     * toast.
     */
    private void openNeshan() {
        if (!isValidLocation()) {
            return;
        }
        
        try {
            String neshanUri = String.format(Locale.US,
                    "neshan://destination?lat=%f&lng=%f",
                    destinationLat, destinationLng);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(neshanUri));
            
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "نشان نصب نیست", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "خطا در باز کردن نشان: " + e.getMessage());
            Toast.makeText(this, "خطا در باز کردن نشان", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Same pattern as openNeshan, with its own scheme and lat/lng query parameters.
     */
    private void openBalad() {
        if (!isValidLocation()) {
            return;
        }
        
        try {
            String baladUri = String.format(Locale.US,
                    "balad://navigation?lat=%f&lng=%f",
                    destinationLat, destinationLng);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(baladUri));
            
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "بلد نصب نیست", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "خطا در باز کردن بلد: " + e.getMessage());
            Toast.makeText(this, "خطا در باز کردن بلد", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * No package is set, so the device's default handler for web links opens the directions URL.
     */
    private void openInBrowser() {
        try {
            String browserUri = String.format(Locale.US,
                    "https://www.google.com/maps/dir/?api=1&destination=%f,%f",
                    destinationLat, destinationLng);
            
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(browserUri));
            
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                Toast.makeText(this, "هیچ برنامه‌ای برای نمایش نقشه یافت نشد", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "خطا در باز کردن مرورگر: " + e.getMessage());
            Toast.makeText(this, "خطا در باز کردن نقشه", Toast.LENGTH_SHORT).show();
        }
    }
    
    // Helper methods to check if apps are installed
    private boolean isGoogleMapsInstalled() {
        return isPackageInstalled("com.google.android.apps.maps");
    }
    
    private boolean isWazeInstalled() {
        return isPackageInstalled("com.waze");
    }
    
    private boolean isNeshanInstalled() {
        return isPackageInstalled("org.rajman.neshan");
    }
    
    private boolean isBaladInstalled() {
        return isPackageInstalled("ir.balad.main");
    }
    
    /**
     * getPackageInfo throws NameNotFoundException for an unknown package, which becomes false; on
     * Android 11 and later a package hidden by the platform's package-visibility rules also
     * reports false.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    // Validation methods
    private boolean isValidLocation() {
        if (destinationLat < -90 || destinationLat > 90 || 
            destinationLng < -180 || destinationLng > 180) {
            Log.e(TAG, "مختصات نامعتبر: " + destinationLat + "," + destinationLng);
            return false;
        }
        
        if (destinationLat == 0 && destinationLng == 0) {
            Log.e(TAG, "مختصات تنظیم نشده");
            return false;
        }
        
        return true;
    }
    
    // Method to update destination coordinates
    public void setDestination(double lat, double lng, String name) {
        this.destinationLat = lat;
        this.destinationLng = lng;
        this.destinationName = name != null ? name : "مقصد";
        
        Log.d(TAG, "مقصد تنظیم شد: " + lat + "," + lng + " - " + name);
    }
    
    // Method to get current destination coordinates
    public String getDestinationCoordinates() {
        return String.format(Locale.US, "%f,%f", destinationLat, destinationLng);
    }
    

    /**
     * Tapping opens this activity through a PendingIntent; FLAG_IMMUTABLE is required on Android
     * 12 and later, and FLAG_UPDATE_CURRENT refreshes an existing one. The vibration pattern waits
     * 0 ms, vibrates 500 ms and pauses 1,000 ms; on Android 8.0 and later the channel's settings
     * take precedence.
     */
    private void showNotification() {
        Intent intent = new Intent(this, DriverMainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DRIVER_CHANNEL")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("سفر جدید!")
                .setContentText("یک سفر جدید برای شما پیدا شد")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 500, 1000})
                .setLights(Color.BLUE, 3000, 3000);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Each alert gets its own MediaPlayer, released when playback completes; if create returns
     * null, the resulting NullPointerException is caught and only logged.
     */
    private void playTripSound() {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.car_horn);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> mp.release());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

/**
 * On Android 8.0 and later the service is started as a foreground service, which must then call
 * startForeground within the platform's time limit.
 */
private void startBackgroundService() {
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    // LocationListener methods
    @Override
    public void onLocationChanged(@NonNull Location location) {
        currentLat = location.getLatitude();
        currentLng = location.getLongitude();
        
        // Update driver location on map
        updateDriverLocationOnMap();
        
        if (driverStatus.equals("1")) {
            Hawk.put("driver_lat", String.valueOf(currentLat));
            Hawk.put("driver_lng", String.valueOf(currentLng));
        }
    }



/**
 * Replaces the driver marker rather than moving it, and zooms to 17 and animates to the driver
 * only on the first update, as centeredOnDriver records.
 */
private void updateDriverLocationOnMap() {
        if (currentLat != 0.0 && currentLng != 0.0) {
            GeoPoint driverLocation = new GeoPoint(currentLat, currentLng);
            
            // Remove old marker if exists
            if (driverLocationMarker != null) {
                mapView.getOverlays().remove(driverLocationMarker);
            }
            
            // Create new marker with arrow icon and scale it
            driverLocationMarker = new Marker(mapView);
            driverLocationMarker.setPosition(driverLocation);
            driverLocationMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);

// Scale the marker using our helper method
            Bitmap scaledIcon = createScaledIcon(R.drawable.location_driver, 16, 20);
            if (scaledIcon != null) {
                driverLocationMarker.setIcon(new BitmapDrawable(getResources(), scaledIcon));

            }

            if(centeredOnDriver==0){
                mapView.getController().setZoom(17);
                mapView.getController().animateTo(driverLocation);
                centeredOnDriver=1;
            }
            // Add marker to map
            mapView.getOverlays().add(driverLocationMarker);
            mapView.invalidate();
        }
    }
/**
 * Converts dp to pixels with the screen density and truncates: 16×20 dp at density 2.75 gives
 * 44×55 px. Vector and other drawables are drawn into a new ARGB bitmap of that size, while a
 * BitmapDrawable's bitmap is scaled with filtering. Returns null when the resource cannot be
 * loaded.
 */
private Bitmap createScaledIcon(int drawableResId, int widthDp, int heightDp) {
        float scale = getResources().getDisplayMetrics().density;
        int width = (int) (widthDp * scale);
        int height = (int) (heightDp * scale);

        Drawable drawable = ContextCompat.getDrawable(DriverMainActivity.this, drawableResId);
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof VectorDrawable || drawable instanceof VectorDrawableCompat) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } else if (drawable instanceof BitmapDrawable) {
            Bitmap original = ((BitmapDrawable) drawable).getBitmap();
            return Bitmap.createScaledBitmap(original, width, height, true);
        } else {
            // Fallback for other drawable types
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }
    }
    /**
     * goOnline and goOffline send DriverBackgroundService an "action" extra through the same start
     * call as startBackgroundService; onPause uses goOnline and onResume goOffline for an online
     * driver.
     */
    private void goOnline() {
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "GO_ONLINE");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    private void goOffline() {
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "GO_OFFLINE");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    /**
     * The positive button repeats the request through PermissionHelper; cancelling leaves
     * permissions as they are.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("نیاز به مجوزها")
                .setMessage("برای کارکرد صحیح اپلیکیشن، لطفاً تمام مجوزها را تأیید کنید.")
                .setPositiveButton("تنظیمات", (dialog, which) -> {
                    PermissionHelper.checkAndRequestPermissions(this);
                })
                .setNegativeButton("انصراف", null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location is asked for by this screen (1) and by PermissionHelper (1001); either grant starts the updates
        requestLocationUpdates();
        // An interrupted request delivers an empty grantResults, which leaves allGranted true and
        // shows no dialog.
        if (requestCode == PermissionHelper.PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (!allGranted) {
                showPermissionDialog();
            }
        }
    }

    /**
     * Coming back from the overlay-permission screen re-shows the dialog when drawing over other
     * apps is still not allowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PermissionHelper.OVERLAY_PERMISSION_REQUEST_CODE) {
            if (!Settings.canDrawOverlays(this)) {
                showPermissionDialog();
            }
        }
    }

    /**
     * An online driver's service is told to go offline while the screen is visible, then told the
     * app is in the foreground; osmdroid requires mapView to be resumed and paused together with
     * the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        // Check if driver is still online when entering foreground
        if (Hawk.get("driverstatus","0").equals("1")) {
            goOffline();
        }
        
        // Notify the service that the app is in the foreground
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "APP_ENTERED_FOREGROUND");
        startService(serviceIntent);
        
        mapView.onResume();
    }
    
    /**
     * Mirror of onResume: an online driver is handed to the service with GO_ONLINE, then the
     * background notice is sent; both calls come before super.onPause, while the app still counts
     * as foreground.
     */
    @Override
    protected void onPause() {
        if (Hawk.get("driverstatus","0").equals("1")) {
            // Force go online when app enters background
            goOnline();
        }
        
        // Notify the service that the app is in the background
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        serviceIntent.putExtra("action", "APP_ENTERED_BACKGROUND");
        startService(serviceIntent);
        
        super.onPause();
        mapView.onPause();
    }

    /**
     * Stops the trip poll and its requests, the offer countdown, location updates, the view_travel
     * timer and the payment timer, and releases the cashier sound; Timer.cancel may be called
     * repeatedly, so an already cancelled payment timer is harmless.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTripPolling();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        timer.cancel();
        timerpardakht.cancel();
        if (pardakht_sound != null) {
            pardakht_sound.release();
        }
    }
}
