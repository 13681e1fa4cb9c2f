// Stand-in for Play services' LocationSettingsRequest, written for this app: the real location
// client needs Google Play services on the device. The stand-in settings client checks whether
// location is on at all, so the request carries nothing it reads.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
