/*
 * Picks the location tracker: the Play Services tracker when the caller says those services are
 * available, and otherwise the LocationManager-based tracker, which also receives the system
 * LocationManager fetched from the activity. Both receive the same activity and address cache.
 */
package com.obmeza.android.location;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import com.obmeza.android.datasource.cache.AddressCache;

public class LocationFactory {

    public static LocationTracker createLocationTracker(
            @NonNull Activity context,
            @NonNull AddressCache addressCache,
            boolean isPlayServicesAvailable) {

        LocationTracker locationTracker;

        if (isPlayServicesAvailable) {
            locationTracker = new PlayServicesLocationTracker(context, addressCache);
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            locationTracker = new OldLocationTracker(context, addressCache, locationManager);
        }

        return locationTracker;
    }
}
