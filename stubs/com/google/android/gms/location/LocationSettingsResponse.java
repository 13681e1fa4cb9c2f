// Stand-in for Play services' LocationSettingsResponse, written for this app: the real location
// client needs Google Play services on the device. Getting one means location is on.
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
