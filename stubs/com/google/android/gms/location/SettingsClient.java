// Stand-in for Play services' location settings client, written for this app: the real one needs
// Google Play services on the device, so this one asks android.location.LocationManager (the
// application context's) whether location is on: GPS provider enabled and, from API 28, location
// enabled. When it is off the task fails with a ResolvableApiException (RESOLUTION_REQUIRED) whose
// resolution opens the system location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Callable;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<LocationSettingsResponse> checkLocationSettings(final LocationSettingsRequest request) {
        return FusedLocationProviderClient.onMainThread(new Callable<LocationSettingsResponse>() {
            @Override
            public LocationSettingsResponse call() throws Exception {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                boolean on = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && (Build.VERSION.SDK_INT < 28 || manager.isLocationEnabled());
                if (!on) {
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
                    PendingIntent openSettings = PendingIntent.getActivity(context, 0,
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), flags);
                    throw new ResolvableApiException(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                            "Location is off", openSettings));
                }
                return new LocationSettingsResponse();
            }
        });
    }
}
