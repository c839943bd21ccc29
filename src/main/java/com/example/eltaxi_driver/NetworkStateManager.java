/*
 * Keeps one process-wide view of whether the device has a usable network and pushes changes to
 * registered listeners. On API 24 and later a ConnectivityManager callback feeds it, and on older
 * releases a connectivity broadcast receiver does. Both end in notifyNetworkStateChanged, which
 * updates the cached flag and notifies only when the value actually changes. A new listener gets
 * the current cached value as soon as it registers.
 */
package com.example.eltaxi_driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NetworkStateManager {
    private static final String TAG = "NetworkStateManager";
    /**
     * Set once by getInstance; the constructor registers the system callback or receiver at that
     * moment.
     */
    private static NetworkStateManager instance;

    private Context context;
    private ConnectivityManager connectivityManager;
    private BroadcastReceiver networkReceiver;
    private NetworkCallback networkCallback;
    private Set<NetworkStateListener> listeners;
    /**
     * Seeded from isNetworkConnected at start and then changed only by notifyNetworkStateChanged;
     * NetworkCallback methods write it from the system's callback thread while addListener reads
     * it elsewhere.
     */
    private volatile boolean isConnected = false;

    public interface NetworkStateListener {
        void onNetworkStateChanged(boolean isConnected);
    }

    private NetworkStateManager(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Listeners are added on the main thread and notified from the connectivity thread.
        this.listeners = new CopyOnWriteArraySet<>();
        initNetworkMonitoring();
    }

    public static synchronized NetworkStateManager getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkStateManager(context);
        }
        return instance;
    }

    private void initNetworkMonitoring() {
        // بررسی اولیه وضعیت شبکه
        isConnected = isNetworkConnected();
        Log.d(TAG, "Initial network state: " + (isConnected ? "Connected" : "Disconnected"));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // برای API 24 و بالاتر - استفاده از NetworkCallback
            networkCallback = new NetworkCallback();
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // An empty builder gives the platform's default request, and the callback then hears
            // about every network that matches it.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        } else {
            // برای API های پایین‌تر - استفاده از BroadcastReceiver
            networkReceiver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkReceiver, filter);
        }
    }

    /**
     * Queries the system live instead of reading the cached flag. It is true only for an active
     * network on Wi-Fi, cellular or Ethernet transport, so an active Bluetooth-only link, a
     * missing piece or an exception reads as disconnected.
     */
    public boolean isNetworkConnected() {
        try {
            if (connectivityManager == null) return false;

            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) return false;

            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) return false;

            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

        } catch (Exception e) {
            Log.e(TAG, "Error checking network connection: " + e.getMessage());
            return false;
        }
    }

    public void addListener(NetworkStateListener listener) {
        // The current value goes to the new listener on the caller's thread before this returns,
        // even when unchanged; waitForNetworkAndRetry in NetworkManager relies on this.
        listeners.add(listener);
        // اطلاع‌رسانی وضعیت فعلی
        listener.onNetworkStateChanged(isConnected);
    }

    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyNetworkStateChanged(boolean isConnected) {
        // Equal values are dropped, so repeated onAvailable calls for several networks notify only
        // once.
        if (this.isConnected != isConnected) {
            this.isConnected = isConnected;
            Log.d(TAG, "Network state changed: " + (isConnected ? "Connected" : "Disconnected"));

            // Iterate over a copy, since listeners may remove themselves while being notified
            for (NetworkStateListener listener : new HashSet<>(listeners)) {
                try {
                    // An exception from one listener is logged, and the rest are still notified.
                    listener.onNetworkStateChanged(isConnected);
                } catch (Exception e) {
                    Log.e(TAG, "Error notifying listener: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Unregisters whichever mechanism init chose and forgets all listeners; the cached flag keeps
     * its last value.
     */
    public void destroy() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkCallback != null) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } else if (networkReceiver != null) {
                context.unregisterReceiver(networkReceiver);
            }
            listeners.clear();
        } catch (Exception e) {
            Log.e(TAG, "Error destroying NetworkStateManager: " + e.getMessage());
        }
    }

    // BroadcastReceiver برای API های پایین‌تر
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The broadcast's own extras are not read; the live query decides.
                boolean connected = isNetworkConnected();
                notifyNetworkStateChanged(connected);
            }
        }
    }

    // NetworkCallback برای API 24 و بالاتر
    private class NetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            // These callbacks fire for any network matching the request, not only the active one.
            notifyNetworkStateChanged(true);
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            // Losing one network leaves the device connected while another remains active.
            notifyNetworkStateChanged(isNetworkConnected());
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network,
                                          @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Needs both the internet and validated capabilities, so a network that is up but not
            // validated, such as one behind a sign-in page, reports disconnected.
            boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            notifyNetworkStateChanged(hasInternet);
        }
    }
}
