/*
 * Tracks the device position through the platform LocationManager and registers itself as the
 * listener for network and GPS updates. initialize reads which providers are enabled and starts
 * updates. startLocationUpdates rereads those flags and reports when neither provider is on.
 * Otherwise it seeds the last known fix and subscribes, taking the network provider first and
 * adding GPS only when no network fix was cached. The provider enable and disable callbacks keep
 * the two flags current, and each new location is forwarded to the base tracker.
 */
package com.obmeza.android.location;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.obmeza.android.datasource.cache.AddressCache;

import timber.log.Timber;

public class OldLocationTracker extends LocationTracker implements LocationListener {

    private static final String TAG = OldLocationTracker.class.getSimpleName();

    /**
     * 5 * 1000 = 5000 meters, passed together with a one-minute interval as the minimum distance
     * between requested updates.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5 * 1000; // meters

    private LocationManager locationManager;

    private boolean isGPSEnabled = false;
    private boolean isNetworkEnabled = false;

    private Location lastKnownLocation;

    OldLocationTracker(Activity context,
                              AddressCache addressCache,
                              LocationManager locationManager
    ) {
        super(context, addressCache);
        this.locationManager = locationManager;
    }

    @Override
    public void initialize() {
        setProvidersState(locationManager);
        startLocationUpdates();
    }

    private void setProvidersState(LocationManager locationManager) {
        isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void startLocationUpdates() {
        try {
            // The flags are refreshed on every start, because onProviderEnabled calls back into
            // this method once a provider is turned on.
            setProvidersState(locationManager);
            if (areProvidersDisabled()) {
                notifyNoProviders();
            } else {
                // If Network Provider is enabled, request location updates from it
                if (isNetworkEnabled) {
                    // The network fix read here is stored in lastKnownLocation, and that field
                    // decides below whether GPS is also used; a null cached network fix still lets
                    // GPS in.
                    updateWithLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    requestUpdateAndGetLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }

                // If located not yet, request updates from GPS
                if (isGPSEnabled && lastKnownLocation == null) {
                    updateWithLastKnownLocation(LocationManager.GPS_PROVIDER);
                    requestUpdateAndGetLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            }
        } catch (Exception e) {
            // Any exception, such as a SecurityException from a missing permission, is logged and
            // swallowed, so the caller does not see it.
            Timber.e(e, "acquireLocation");
        }
    }

    @Override
    public boolean areProvidersDisabled() {
        return !isGPSEnabled && !isNetworkEnabled;
    }

    private void requestUpdateAndGetLastKnownLocation(String locationProvider) {
        locationManager.requestLocationUpdates(
                locationProvider,
                DateUtils.MINUTE_IN_MILLIS,
                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                this);
    }

    private void updateWithLastKnownLocation(String locationProvider) {
        if (locationManager != null) {
            lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
            updateLastUserKnownLocation(lastKnownLocation);
        }
    }

    @Override
    public void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        updateUserLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling a provider only clears the matching flag; registered updates stay in place
        // until stopLocationUpdates removes this listener.
        if (LocationManager.GPS_PROVIDER.equalsIgnoreCase(provider)) {
            isGPSEnabled = false;
        } else if (LocationManager.NETWORK_PROVIDER.equalsIgnoreCase(provider)) {
            isNetworkEnabled = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        startLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Nothing to do here
    }
}
