// Stand-in for Play services' LocationRequest, written for this app: the real location client
// needs Google Play services on the device. It holds what the app asks for; the stand-in client
// uses the interval as the LocationManager's minimum time between GPS fixes, and the GPS provider
// whatever the priority.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000L;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
