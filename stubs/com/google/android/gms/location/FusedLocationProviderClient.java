// Stand-in for Play services' fused location client, written for this app: the real one needs
// Google Play services on the device, so this one hands on to android.location.LocationManager
// (the application context's): updates are its GPS fixes, the last location its last known GPS,
// else network, fix. Tasks complete on the main thread after the call returns, as with the real SDK.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** GPS fixes go to callback.onLocationResult on the looper (the caller's when null). */
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback,
                                             Looper looper) {
        final Looper target = looper != null ? looper
                : Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return onMainThread(new Callable<Void>() {
            @Override
            public Void call() {
                synchronized (listeners) {
                    LocationListener old = listeners.remove(callback);
                    if (old != null) {
                        locationManager.removeUpdates(old);
                    }
                    LocationListener listener = new Forwarder(callback);
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                            0f, listener, target);
                    listeners.put(callback, listener);
                }
                return null;
            }
        });
    }

    public Task<Void> removeLocationUpdates(final LocationCallback callback) {
        return onMainThread(new Callable<Void>() {
            @Override
            public Void call() {
                synchronized (listeners) {
                    LocationListener listener = listeners.remove(callback);
                    if (listener != null) {
                        locationManager.removeUpdates(listener);
                    }
                }
                return null;
            }
        });
    }

    /** The last known GPS fix, else the last network fix, else null. */
    public Task<Location> getLastLocation() {
        return onMainThread(new Callable<Location>() {
            @Override
            public Location call() {
                Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                return gps != null ? gps : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        });
    }

    /** Hands each fix of the LocationManager to the app's callback. */
    private static final class Forwarder implements LocationListener {
        private final LocationCallback callback;

        Forwarder(LocationCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onLocationChanged(Location location) {
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /** Runs the work on the main looper after the caller returns; a thrown exception (e.g. a
     *  SecurityException without the location permission) fails the task. */
    static <T> Task<T> onMainThread(final Callable<T> work) {
        return Tasks.call(TaskExecutors.MAIN_THREAD, work);
    }
}
