/*
 * Posts two JSON calls for the driver app through one shared Volley queue: a poll for a newly
 * assigned trip, and the driver's answer to a trip. Results go back through the two listener
 * interfaces. Each attempt first checks a cached connectivity flag that NetworkStateManager
 * notifications keep up to date. When that flag reads offline, the call waits on a temporary
 * listener until a connection comes or five minutes pass. Failed network attempts are re-sent from
 * a main-looper handler with growing delays, and destroy clears the handler, the queue and the
 * listener registration.
 */
package com.example.eltaxi_driver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.orhanobut.hawk.Hawk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A process-wide singleton that registers itself with NetworkStateManager, so isNetworkAvailable
 * follows connectivity changes.
 */
public class NetworkManager implements NetworkStateManager.NetworkStateListener {
    private static final String TAG = "NetworkManager";
    private static final String BASE_URL = "https://ride.example/app/newdriver/";

    /**
     * Retries allowed after the first attempt: attemptCount runs from 0 to 5, so one chain sends a
     * request at most six times.
     */
    private static final int MAX_RETRY_ATTEMPTS = 5;
    /**
     * Base step of the retry delay. Network failures wait this times the next attempt number (5,
     * 10, 15, 20, 25 s), while request-building failures wait exactly this.
     */
    private static final int RETRY_DELAY_MS = 5000;
    /**
     * Per-request timeout handed to Volley, which is told to make no retries of its own.
     */
    private static final int REQUEST_TIMEOUT_MS = 15000;
    private static final int NETWORK_WAIT_TIMEOUT_MS = 300000;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static NetworkManager instance;
    private RequestQueue requestQueue;
    private Context context;
    private NetworkStateManager networkStateManager;
    /**
     * Bound to the main looper, so every delayed retry, wait timeout and post-reconnect retry runs
     * on the main thread; destroy clears it with a null token.
     */
    private Handler retryHandler;
    /**
     * Cached connectivity, written by onNetworkStateChanged and checked at the start of each
     * attempt.
     */
    private boolean isNetworkAvailable = false;

    /**
     * Results arrive on the main thread, whether they come from Volley's delivery or from a posted
     * retry or timeout.
     */
    public interface TripCheckListener {
        void onNewTripFound(JSONObject tripData);
        void onNoNewTrip();
        void onError(String error);
    }

    /**
     * success mirrors the server's success field on a parsed reply, and is false for every local,
     * network or parse failure.
     */
    public interface TripResponseListener {
        void onResponse(boolean success, String message);
    }

    private NetworkManager(Context context) {
        // Keeps only the application context, so the singleton holds no Activity; this must run
        // before getRequestQueue, which builds the queue from it.
        this.context = context.getApplicationContext();
        this.requestQueue = getRequestQueue();
        this.retryHandler = new Handler(Looper.getMainLooper());

        // شروع مانیتورینگ شبکه
        networkStateManager = NetworkStateManager.getInstance(context);
        // addListener calls back at once with the shared cached state, and the next line then
        // replaces that value with a fresh query of the active network.
        networkStateManager.addListener(this);
        isNetworkAvailable = networkStateManager.isNetworkConnected();

        Log.d(TAG, "NetworkManager initialized. Network available: " + isNetworkAvailable);
    }

    /**
     * Only the first caller's context is used, and only its application context; later arguments
     * are ignored.
     */
    public static synchronized NetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    /**
     * Builds the Volley queue on first use; the constructor calls this, so requestQueue is set
     * from then on.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // Only stores the flag; requests already waiting in waitForNetworkAndRetry rely on their
        // own temporary listeners, not on this callback.
        this.isNetworkAvailable = isConnected;
        Log.d(TAG, "Network state changed: " + (isConnected ? "Available" : "Unavailable"));
    }

    /**
     * Starts a fresh chain at attempt 0 and returns at once; the outcome comes through the
     * listener.
     */
    public void checkForNewTrips(String driverId, TripCheckListener listener) {
        checkForNewTripsWithRetry(driverId, listener, 0);
    }

    private void checkForNewTripsWithRetry(String driverId, TripCheckListener listener, int attemptCount) {
        if (!isNetworkAvailable) {
            Log.w(TAG, "Network not available, waiting for connection...");
            // The restarted chain begins again at attempt 0, so time spent offline uses up no
            // network retries; on timeout the listener gets the same text getErrorMessage gives a
            // NoConnectionError.
            waitForNetworkAndRetry(() -> checkForNewTripsWithRetry(driverId, listener, 0),
                    () -> listener.onError(getErrorMessage(new NoConnectionError())));
            return;
        }

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("driver_id", driverId);
            jsonParams.put("status", "online");

            // Add location if available
            String lat = Hawk.get("driver_lat", "");
            // Location is stored as strings, and both must be non-empty to be sent. A value that
            // is not a number makes parseDouble throw, which lands in the outer catch and is
            // retried like any building failure.
            String lng = Hawk.get("driver_lng", "");
            if (!lat.isEmpty() && !lng.isEmpty()) {
                jsonParams.put("driver_lat", Double.parseDouble(lat));
                jsonParams.put("driver_lng", Double.parseDouble(lng));
            }

            Log.d(TAG, "Checking for new trips. Attempt: " + (attemptCount + 1) + "/" + MAX_RETRY_ATTEMPTS);
            Log.d(TAG, "Request params: " + jsonParams.toString());

            // The whole JSON object becomes the POST body.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    BASE_URL + "check-trips.php",
                    jsonParams,
                    response -> {
                        try {
                            Log.d(TAG, "Trip check response: " + response.toString());

                            // getBoolean throws when success is missing or not a boolean, and the
                            // catch below turns that into onError without a retry.
                            boolean success = response.getBoolean("success");
                            if (!success) {
                                String errorMsg = response.optString("message", "خطای نامشخص");
                                Log.e(TAG, "Server returned error: " + errorMsg);
                                listener.onError(errorMsg);
                                return;
                            }

                            // A successful reply must also carry has_new_trip, and a trip object
                            // when it is true; otherwise the catch reports a parse error.
                            boolean hasNewTrip = response.getBoolean("has_new_trip");
                            if (hasNewTrip) {
                                JSONObject trip = response.getJSONObject("trip");

                                // تبدیل ساختار جدید به فرمت قدیمی برای سازگاری
                                JSONObject formattedTrip = formatTripData(trip);

                                Log.d(TAG, "New trip found: " + formattedTrip.toString());
                                listener.onNewTripFound(formattedTrip);
                            } else {
                                String message = response.optString("message", "سفر جدیدی یافت نشد");
                                Log.d(TAG, "No new trips: " + message);
                                listener.onNoNewTrip();
                            }

                        } catch (Exception e) {
                            // Catches JSON failures here and anything thrown by the listener calls
                            // above; none of these are retried.
                            Log.e(TAG, "Error parsing trip check response: " + e.getMessage(), e);
                            listener.onError("خطا در تجزیه پاسخ سرور: " + e.getMessage());
                        }
                    },
                    error -> {
                        Log.e(TAG, "Trip check network error: " + error.toString());

                        String errorMsg = getErrorMessage(error);

                        // Only transport-level failures are retried, while an HTTP error reply or
                        // a parse failure goes straight to onError. After the third failure
                        // (attemptCount 2), the next try waits 5000 × 3 = 15000 ms.
                        if (isNetworkError(error) && attemptCount < MAX_RETRY_ATTEMPTS) {
                            Log.w(TAG, "Network error, retrying trip check... Attempt: " + (attemptCount + 1));
                            int delay = RETRY_DELAY_MS * (attemptCount + 1); // Delay grows linearly with each attempt
                            retryHandler.postDelayed(() -> {
                                // Re-enters the whole method, so the network check and the
                                // parameters, including stored location, are taken again.
                                checkForNewTripsWithRetry(driverId, listener, attemptCount + 1);
                            }, delay);
                        } else {
                            Log.e(TAG, "Final trip check error: " + errorMsg);
                            listener.onError(errorMsg);
                        }
                    }
            )
            {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");

                    String token = Hawk.get("auth_token", "");
                    if (!token.isEmpty()) {
                        headers.put("Authorization", "Bearer " + token);
                    }

                    return headers;
                }
            };

            // تنظیم زمان timeout
            request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, 1.0f));
            // The policy above turns Volley's own retries off, so only this class's counter
            // decides re-sends; the tag lets destroy cancel every request queued here.
            request.setTag(TAG);

            requestQueue.add(request);

        } catch (Exception e) {
            Log.e(TAG, "Error creating trip check request: " + e.getMessage(), e);
            // Building failures, such as a JSON put error or a bad stored coordinate, are retried
            // on a flat RETRY_DELAY_MS whatever the attempt number.
            if (attemptCount < MAX_RETRY_ATTEMPTS) {
                retryHandler.postDelayed(() -> {
                    checkForNewTripsWithRetry(driverId, listener, attemptCount + 1);
                }, RETRY_DELAY_MS);
            } else {
                listener.onError("خطا در ایجاد درخواست: " + e.getMessage());
            }
        }
    }

    /**
     * تبدیل داده‌های سفر از فرمت جدید به فرمت قدیمی برای سازگاری با کدهای موجود
     */
    private JSONObject formatTripData(JSONObject trip) throws Exception {
        // Each nested group found in trip is kept under its own key and also spread into flat
        // keys; a group that is absent adds neither.
        JSONObject formatted = new JSONObject();

        // اطلاعات اساسی
        formatted.put("trip_id", trip.optInt("trip_id"));
        formatted.put("user_id", trip.optString("user_id"));
        formatted.put("status", trip.optString("status"));

        // اطلاعات مکان مبدا
        JSONObject pickup = trip.optJSONObject("pickup_location");
        if (pickup != null) {
            // Keep original structure
            formatted.put("pickup_location", pickup);
            // Also add flat structure for backward compatibility
            formatted.put("startlat", pickup.optDouble("latitude"));
            formatted.put("startlng", pickup.optDouble("longitude"));
            formatted.put("startaddress", pickup.optString("address"));
        }

        // اطلاعات مکان مقصد
        JSONObject destination = trip.optJSONObject("destination");
        if (destination != null) {
            formatted.put("destination", destination);
            formatted.put("endlat", destination.optDouble("latitude"));
            formatted.put("endlng", destination.optDouble("longitude"));
            formatted.put("endaddress", destination.optString("address"));
        }

        // Add final destination info
        JSONObject finalDestination = trip.optJSONObject("final_destination");
        if (finalDestination != null) {
            formatted.put("final_destination", finalDestination);
        }

        // اطلاعات قیمت‌گذاری
        JSONObject pricing = trip.optJSONObject("pricing");
        if (pricing != null) {
            formatted.put("pricing", pricing);
            // For backward compatibility
            formatted.put("user_price", pricing.optInt("user_price"));
            formatted.put("eltaxi_price", pricing.optInt("eltaxi_price"));
        }

        // اطلاعات سفر
        JSONObject tripInfo = trip.optJSONObject("trip_info");
        if (tripInfo != null) {
            formatted.put("trip_info", tripInfo);
            // Flat structure
            formatted.put("date", tripInfo.optString("date"));
            formatted.put("time", tripInfo.optString("time"));
            formatted.put("car_model", tripInfo.optString("car_model"));
            formatted.put("service_level", tripInfo.optString("service_level"));
            formatted.put("unique_code", tripInfo.optString("unique_code"));
        }

        // اطلاعات مسافر
        JSONObject passengerInfo = trip.optJSONObject("passenger_info");
        if (passengerInfo != null) {
            formatted.put("passenger_info", passengerInfo);
            formatted.put("passenger_phone", passengerInfo.optString("phone"));
            formatted.put("passenger_name", passengerInfo.optString("full_name"));
        }

        return formatted;
    }

    /**
     * پاسخ به سفر (قبول/رد) با قابلیت retry
     */
    public void respondToTrip(String tripId, String action, TripResponseListener listener) {
        respondToTripWithRetry(tripId, action, listener, 0);
    }

    private void respondToTripWithRetry(String tripId, String action, TripResponseListener listener, int attemptCount) {
        if (!isNetworkAvailable) {
            Log.w(TAG, "Network not available for trip response, waiting...");
            // As with trip checks, the chain restarts at attempt 0 once a connection comes back.
            waitForNetworkAndRetry(() -> respondToTripWithRetry(tripId, action, listener, 0),
                    () -> listener.onResponse(false, getErrorMessage(new NoConnectionError())));
            return;
        }

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("trip_id", tripId);
            // A null action throws here and is handled by the building-failure retries below;
            // otherwise "ACCEPT" is sent as "accept".
            jsonParams.put("action", action.toLowerCase());
            // driver_id comes from storage (the national code Login stores under "user"), not
            // from the caller, and falls back to an empty string.
            jsonParams.put("driver_id", Hawk.get("user", ""));

            Log.d(TAG, "Responding to trip " + tripId + " with action: " + action + ". Attempt: " + (attemptCount + 1) + "/" + MAX_RETRY_ATTEMPTS);
            Log.d(TAG, "Request params: " + jsonParams.toString());

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    BASE_URL + "respond.php",
                    jsonParams,
                    response -> {
                        try {
                            Log.d(TAG, "Trip response received: " + response.toString());

                            boolean success = response.getBoolean("success");
                            // A reply with success false is passed on as a normal result with the
                            // server's message and is not retried.
                            String message = response.optString("message", "پاسخ دریافت شد");

                            listener.onResponse(success, message);

                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing trip response: " + e.getMessage(), e);
                            listener.onResponse(false, "خطا در پردازش پاسخ: " + e.getMessage());
                        }
                    },
                    error -> {
                        Log.e(TAG, "Trip response network error: " + error.toString());

                        String errorMsg = getErrorMessage(error);

                        // Same retry rule as the trip check: network-level failures only, a delay
                        // of 5000 × (attemptCount + 1) ms, and no more retries once attemptCount
                        // reaches 5.
                        if (isNetworkError(error) && attemptCount < MAX_RETRY_ATTEMPTS) {
                            Log.w(TAG, "Network error, retrying trip response... Attempt: " + (attemptCount + 1));
                            int delay = RETRY_DELAY_MS * (attemptCount + 1);
                            retryHandler.postDelayed(() -> {
                                respondToTripWithRetry(tripId, action, listener, attemptCount + 1);
                            }, delay);
                        } else {
                            Log.e(TAG, "Final trip response error: " + errorMsg);
                            listener.onResponse(false, errorMsg);
                        }
                    }
            )
            {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");

                    String token = Hawk.get("auth_token", "");
                    if (!token.isEmpty()) {
                        headers.put("Authorization", "Bearer " + token);
                    }

                    return headers;
                }
            };

            // Volley's own retries are off, so the counter above is the only retry limit.
            request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS, 0, 1.0f));
            request.setTag(TAG);

            requestQueue.add(request);

        } catch (Exception e) {
            Log.e(TAG, "Error creating trip response request: " + e.getMessage(), e);
            if (attemptCount < MAX_RETRY_ATTEMPTS) {
                retryHandler.postDelayed(() -> {
                    respondToTripWithRetry(tripId, action, listener, attemptCount + 1);
                }, RETRY_DELAY_MS);
            } else {
                listener.onResponse(false, "خطا در ایجاد درخواست: " + e.getMessage());
            }
        }
    }

    /**
     * The retry runs 2 s after the first connected notification. That includes the one addListener
     * sends at once when the shared state already reads connected. If no connection comes within
     * NETWORK_WAIT_TIMEOUT_MS (300000 ms, five minutes), the listener is dropped and timeoutAction
     * tells the caller's listener.
     */
    private void waitForNetworkAndRetry(Runnable retryAction, Runnable timeoutAction) {
        Log.d(TAG, "Waiting for network connection...");

        // Each wait gets its own listener and timeout, so several requests can wait at once
        // without affecting each other.
        NetworkStateManager.NetworkStateListener tempListener = new NetworkStateManager.NetworkStateListener() {
            @Override
            public void onNetworkStateChanged(boolean isConnected) {
                if (isConnected) {
                    Log.d(TAG, "Network reconnected, retrying operation...");
                    // Removing itself first stops later connect and disconnect flips from
                    // scheduling a second retry.
                    networkStateManager.removeListener(this);
                    // The timeout below is posted with this listener as its token.
                    retryHandler.removeCallbacksAndMessages(this);
                    // After this pause the retried method re-reads isNetworkAvailable and, if it
                    // still reads false, starts a new wait.
                    retryHandler.postDelayed(retryAction, 2000);
                }
            }
        };

        // Posted before the listener is added, so that a connection reported at once removes it.
        retryHandler.postAtTime(() -> {
            // Runs on the main thread at the deadline, unless the listener removed it by token
            // first.
            networkStateManager.removeListener(tempListener);
            // Integer division gives 300000 / 1000 / 60 = 5 minutes.
            Log.w(TAG, "Network wait timeout exceeded (" + (NETWORK_WAIT_TIMEOUT_MS/1000/60) + " minutes)");
            timeoutAction.run();
        }, tempListener, SystemClock.uptimeMillis() + NETWORK_WAIT_TIMEOUT_MS);

        // May call tempListener synchronously on this thread with the cached state.
        networkStateManager.addListener(tempListener);
    }

    /**
     * Any VolleyError without a networkResponse counts as a network error, except a ParseError: a
     * reply that came but could not be read is not sent again.
     */
    private boolean isNetworkError(VolleyError error) {
        // An AuthFailureError carrying a 401 response is not retried, while the same error with no
        // response at all is.
        return error instanceof NetworkError ||
                error instanceof TimeoutError ||
                error instanceof NoConnectionError ||
                (error.networkResponse == null && !(error instanceof ParseError));
    }

    private String getErrorMessage(VolleyError error) {
        String errorMsg;

        // In Volley, NoConnectionError is a subclass of NetworkError, so this branch covers both.
        if (error instanceof NetworkError || error instanceof NoConnectionError) {
            errorMsg = "عدم دسترسی به اینترنت";
        } else if (error instanceof TimeoutError) {
            errorMsg = "زمان انتظار تمام شد";
        } else if (error instanceof ServerError) {
            // A ServerError without a response reports code 0.
            errorMsg = "خطای سرور (کد: " + (error.networkResponse != null ? error.networkResponse.statusCode : 0) + ")";
        } else if (error instanceof ParseError) {
            errorMsg = "خطا در پردازش داده";
        } else {
            // Other errors, such as an authentication failure, append Volley's message, which
            // prints as "null" when it is absent.
            errorMsg = "خطای نامشخص: " + error.getMessage();
        }

        return errorMsg;
    }

    public boolean isNetworkAvailable() {
        return isNetworkAvailable;
    }

    /**
     * Removes this object's own connectivity listener, drops every pending retry and wait timeout,
     * cancels requests tagged TAG and stops the queue.
     */
    public void destroy() {
        Log.d(TAG, "Destroying NetworkManager...");

        try {
            if (networkStateManager != null) {
                networkStateManager.removeListener(this);
            }

            if (retryHandler != null) {
                retryHandler.removeCallbacksAndMessages(null);
            }

            if (requestQueue != null) {
                // Cancelled requests deliver no response, so their listeners get no callback.
                requestQueue.cancelAll(TAG);
                requestQueue.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error during NetworkManager cleanup: " + e.getMessage());
        }
    }
}
