// Stand-in for Play services location's entry point, written for this app: the real client needs
// Google Play services on the device (absent under Robolectric), so these clients hand on to
// android.location.LocationManager of the application context.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
