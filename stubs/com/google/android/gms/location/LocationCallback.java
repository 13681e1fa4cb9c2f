// Stand-in for Play services' LocationCallback, written for this app: the real location client
// needs Google Play services on the device. The app overrides onLocationResult.
package com.google.android.gms.location;

public class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
