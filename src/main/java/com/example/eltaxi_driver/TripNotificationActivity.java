/*
 * Shows an incoming trip offer as a full-screen popup that can appear over the lock screen. It
 * reads the trip fields from the launching intent, trying fallback keys and placeholder text where
 * a key is absent. It also runs a 30-second countdown. Accepting or rejecting cancels the
 * countdown, starts DriverBackgroundService with an ACCEPT_TRIP or REJECT_TRIP action and sends a
 * "TRIP_RESPONSE" broadcast carrying the trip id. Accepting also opens DriverMainActivity, and a
 * countdown that runs out takes the reject path.
 */
package com.example.eltaxi_driver;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.progressindicator.CircularProgressIndicator;

public class TripNotificationActivity extends AppCompatActivity {
    private static final String TAG = "TripNotification";
    
    private TextView tvOrigin, tvDestination, tvPrice, tvTimer;
    private Button btnAccept, btnReject;
    private CircularProgressIndicator progressTimer;
    /**
     * Created in startTimer and cancelled by acceptTrip, rejectTrip and onDestroy, so a pending
     * countdown cannot fire rejectTrip after the popup has already been answered or destroyed.
     */
    private CountDownTimer countDownTimer;
    /**
     * Set once in loadTripData and read by both response paths, which pass it on in each intent
     * and broadcast they send.
     */
    private String tripId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // تنظیمات برای نمایش روی lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            // Before API 27 the same lock-screen behaviour comes from window flags, and
            // FLAG_DISMISS_KEYGUARD is only requested on this path.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        } else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        
        setContentView(R.layout.activity_trip_notification);
        
        // The view fields must be bound first, because loadTripData writes into the TextViews and
        // startTimer drives tvTimer and progressTimer.
        initViews();
        loadTripData();
        startTimer();
    }

    private void initViews() {
        tvOrigin = findViewById(R.id.tv_origin);
        tvDestination = findViewById(R.id.tv_destination);
        tvPrice = findViewById(R.id.tv_price);
        tvTimer = findViewById(R.id.tv_timer);
        btnAccept = findViewById(R.id.btn_accept);
        btnReject = findViewById(R.id.btn_reject);
        progressTimer = findViewById(R.id.progress_timer);
        
        btnAccept.setOnClickListener(v -> acceptTrip());
        btnReject.setOnClickListener(v -> rejectTrip());
    }

    private void loadTripData() {
        Intent intent = getIntent();
        
        // استخراج trip_id با fallback های مختلف
        tripId = extractTripId(intent);
        // Both null and empty count as missing; without an id, neither response could name the
        // trip.
        if (tripId == null || tripId.isEmpty()) {
            Log.e(TAG, "Trip ID is missing, finishing activity");
            finish();
            return;
        }
        
        Log.d(TAG, "Loading trip data for trip ID: " + tripId);
        
        // استخراج سایر فیلدها
        String origin = extractPickupAddress(intent);
        String destination = extractDestinationAddress(intent);
        String fare = extractFare(intent);
        String distance = extractDistance(intent);
        String passengerName = extractPassengerName(intent);
        
        // نمایش اطلاعات در UI
        tvOrigin.setText(origin);
        tvDestination.setText(destination);
        tvPrice.setText(fare);
        
        Log.d(TAG, String.format("Trip data loaded: %s -> %s, fare: %s, passenger: %s", 
                origin, destination, fare, passengerName));
    }
    

    private String extractTripId(Intent intent) {
        String tripId = intent.getStringExtra("trip_id");
        if (tripId == null || tripId.isEmpty()) {
            try {
                // Reached when "trip_id" was sent as an int instead of a string. The -1 default
                // means an int id of -1 is treated the same as a missing id, and the method then
                // returns null or the empty string.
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
    
    private String extractPickupAddress(Intent intent) {
        String origin = intent.getStringExtra("pickup_address");
        // The second key is only read when the first is null or empty. If "startaddress" is itself
        // empty, the empty string is returned, because only null gets the placeholder.
        if (origin == null || origin.isEmpty()) {
            origin = intent.getStringExtra("startaddress");
        }
        if (origin == null) {
            origin = "آدرس نامشخص";
        }
        return origin;
    }
    
    private String extractDestinationAddress(Intent intent) {
        String destination = intent.getStringExtra("destination_address");
        // Uses the same fallback order as the pickup address: "destination_address", then
        // "endaddress", then the placeholder, which is applied to null only.
        if (destination == null || destination.isEmpty()) {
            destination = intent.getStringExtra("endaddress");
        }
        if (destination == null) {
            destination = "مقصد نامشخص";
        }
        return destination;
    }
    
    private String extractFare(Intent intent) {
        String fare = intent.getStringExtra("fare");
        if (fare == null || fare.isEmpty()) {
            // The raw "user_price" is used only when "fare" is null or empty. If "fare" is empty
            // and there is no usable "user_price", the empty string is returned.
            String userPrice = intent.getStringExtra("user_price");
            if (userPrice != null && !userPrice.isEmpty()) {
                try {
                    int priceNum = Integer.parseInt(userPrice);
                    // Adds grouping separators using the default locale. For example, "150000"
                    // becomes "150,000 تومان" under an English locale.
                    fare = String.format("%,d تومان", priceNum);
                } catch (NumberFormatException e) {
                    // A non-integer such as "12.5", or a value beyond int range, is shown
                    // unformatted, for example "12.5 تومان".
                    fare = userPrice + " تومان"; // fallback if not a plain number
                }
            }
        }
        if (fare == null) {
            fare = "نامشخص";
        }
        return fare;
    }
    
    private String extractDistance(Intent intent) {
        String distance = intent.getStringExtra("distance");
        if (distance == null || distance.isEmpty()) {
            distance = "نامشخص";
        }
        return distance;
    }
    
    /**
     * The name is only logged by loadTripData and is not shown in the UI.
     */
    private String extractPassengerName(Intent intent) {
        String passengerName = intent.getStringExtra("passenger_name");
        if (passengerName == null || passengerName.isEmpty()) {
            passengerName = intent.getStringExtra("full_name");
        }
        if (passengerName == null || passengerName.isEmpty()) {
            passengerName = "نامشخص";
        }
        return passengerName;
    }

    private void startTimer() {
        // The maximum and starting progress are in whole seconds, so they match the 30000 ms total
        // of the timer below.
        progressTimer.setMax(30);
        progressTimer.setProgress(30);
        
        countDownTimer = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 29,980 ms left shows 29 and the ring drops to 29
                // of 30.
                int seconds = (int) (millisUntilFinished / 1000);
                tvTimer.setText(String.valueOf(seconds));
                progressTimer.setProgress(seconds);
            }
            
            @Override
            public void onFinish() {
                Log.d(TAG, "Timer finished, auto-rejecting trip");
                // Running out of time is handled exactly like a driver tapping reject.
                rejectTrip();
            }
        };
        
        countDownTimer.start();
        Log.d(TAG, "30-second timer started");
    }

    private void acceptTrip() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        
        Log.d(TAG, "Trip accepted by user, trip_id: " + tripId);
        
        // ارسال به DriverBackgroundService
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        // کپی تمام extras از intent اصلی
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Copied first, so that the action and trip id set below replace the popup's own
            // "action" (NEW_TRIP) and "trip_id".
            serviceIntent.putExtras(extras);
        }
        // These two puts come after the copied extras, so the popup's own "action" and "trip_id"
        // values are replaced.
        serviceIntent.putExtra("action", "ACCEPT_TRIP");
        serviceIntent.putExtra("trip_id", tripId);
        
        startService(serviceIntent);
        
        // ارسال broadcast پاسخ سفر
        Intent responseIntent = new Intent("TRIP_RESPONSE");
        // The broadcast uses ACCEPT and REJECT, while the service intent uses ACCEPT_TRIP and
        // REJECT_TRIP.
        responseIntent.putExtra("action", "ACCEPT");
        responseIntent.putExtra("trip_id", tripId);
        sendBroadcast(responseIntent);
        
        // باز کردن DriverMainActivity
        Intent mainIntent = new Intent(this, DriverMainActivity.class);
        // CLEAR_TOP brings an existing DriverMainActivity to the front and removes anything above
        // it, instead of stacking a second copy.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.setAction("TRIP_ACCEPTED");
        mainIntent.putExtra("trip_id", tripId);
        
        // انتقال تمام extras
        if (extras != null) {
            // The extras are copied after the "trip_id" put, so any key from the launching intent
            // overrides it here, including the original "trip_id" in whatever type it was sent.
            mainIntent.putExtras(extras);
        }
        
        startActivity(mainIntent);
        finish();
    }

    private void rejectTrip() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        
        Log.d(TAG, "Trip rejected by user, trip_id: " + tripId);
        
        // ارسال به DriverBackgroundService
        Intent serviceIntent = new Intent(this, DriverBackgroundService.class);
        // Unlike the accept path, no original extras are copied, so the service receives only the
        // action and the id.
        serviceIntent.putExtra("action", "REJECT_TRIP");
        serviceIntent.putExtra("trip_id", tripId);
        startService(serviceIntent);
        
        // ارسال broadcast پاسخ سفر
        Intent responseIntent = new Intent("TRIP_RESPONSE");
        responseIntent.putExtra("action", "REJECT");
        responseIntent.putExtra("trip_id", tripId);
        sendBroadcast(responseIntent);
        
        finish();
    }

    @Override
    public void onBackPressed() {
        // جلوگیری از بستن صفحه با دکمه back
        // فقط با کلیک روی دکمه قبول یا رد بسته شود
        Log.d(TAG, "Back button pressed, but ignored");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where the activity is destroyed before startTimer has
        // created the timer.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            Log.d(TAG, "Timer cancelled in onDestroy");
        }
    }
}
