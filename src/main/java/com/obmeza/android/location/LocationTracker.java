package com.obmeza.android.location;

import android.app.Activity;
import android.location.Location;
import android.support.annotation.Nullable;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.LocationUpdatedEvent;
import com.obmeza.android.events.NoProvidersAvailableEvent;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.tasks.LocationTrackerRetrieveUserLocationGeoReverse;

import java.util.Collections;

import timber.log.Timber;

/**
 * Base of the device location trackers. Subclasses decide where fixes come from; this class
 * publishes every fix: it becomes the current user location, is written to the address cache and
 * is posted as a LocationUpdatedEvent. Fresh fixes are also saved to the Parse user and
 * reverse-geocoded, which stops the updates once an address was stored.
 */
public abstract class LocationTracker implements LocationListener {

    /**
     * Activity the tracker works for; Play Services shows its settings dialog on it.
     */
    protected final Activity context;

    protected final AddressCache addressCache;

    public LocationTracker(Activity context, AddressCache addressCache) {
        this.context = context;
        this.addressCache = addressCache;
    }

    /**
     * Prepares the tracker and starts asking for locations.
     */
    public abstract void initialize();

    public abstract void startLocationUpdates();

    public abstract void stopLocationUpdates();

    /**
     * Whether no location source is enabled on the device.
     */
    public abstract boolean areProvidersDisabled();

    /**
     * A single fix from the fused location provider, handed on as a result of one location.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }
    }

    public void onLocationResult(LocationResult locationResult) {
        updateUserLocation(locationResult.getLastLocation());
    }

    /**
     * When locations stop being available, listeners are told that there is no provider.
     */
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        if (!locationAvailability.isLocationAvailable()) {
            notifyNoProviders();
        }
    }

    protected void notifyNoProviders() {
        Timber.i("No location provider is enabled");
        BusProvider.getInstance().post(new NoProvidersAvailableEvent());
    }

    /**
     * Publishes the fix a provider kept from earlier, so a location is known at once. It may be
     * old, so it is not written to the Parse user; null (no earlier fix) is ignored.
     */
    protected void updateLastUserKnownLocation(@Nullable Location location) {
        if (location != null) {
            publishLocation(location);
        }
    }

    /**
     * Publishes a fresh fix and saves it, with its address, to the Parse user in the background.
     */
    protected void updateUserLocation(@Nullable Location location) {
        if (location != null) {
            publishLocation(location);
            new LocationTrackerRetrieveUserLocationGeoReverse(this, location).execute();
        }
    }

    private void publishLocation(Location location) {
        CurrentUserLocation currentUserLocation = CurrentUserLocation.getInstance();
        currentUserLocation.updateLocationData(location.getLatitude(), location.getLongitude(),
                location.getProvider());
        addressCache.saveLocation(currentUserLocation);
        BusProvider.getInstance().post(new LocationUpdatedEvent(location));
    }
}
