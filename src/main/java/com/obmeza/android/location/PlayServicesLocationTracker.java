/*
 * Tracks the device position through the Google Play Services fused location provider, using a
 * short-interval request until a first fix is seen and a long-interval request afterwards. The
 * constructor builds the API client and both requests, and initialize connects and checks location
 * settings, which either leads to starting updates or shows the settings dialog. Once connected,
 * onConnected reads the last location and subscribes with the fast or slow request depending on
 * whether one exists. onLocationResult forwards each fix and switches to the slow request on the
 * first one. lastKnowLocation is the state that decides which request is active.
 */
package com.obmeza.android.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.LocationSettingsDialogOpened;

import timber.log.Timber;

/**
 * A class which uses Google Play Services for getting the device Location
 */
public class PlayServicesLocationTracker extends LocationTracker
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = PlayServicesLocationTracker.class.getSimpleName();

    /**
     * Constants for Location Updates
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5 * DateUtils.MINUTE_IN_MILLIS;
    /**
     * This pairs with the five-minute interval above: the slow request accepts updates as often as
     * every two minutes.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 2 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * The fast request wants updates every 10 s and accepts them every 5 s; it is used only while
     * no location is known.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS_FAST = 10 * DateUtils.SECOND_IN_MILLIS;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS_FAST = 5 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Both requests are built once in the constructor and reused for every subscription and for
     * the settings check in initialize.
     */
    private LocationRequest slowLocationRequest;
    private LocationRequest fastLocationRequest;

    /**
     * A single client is shared for the connection, the settings check and all location requests.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Last known location of the user
     */
    private Location lastKnowLocation;

    public PlayServicesLocationTracker(Activity context, AddressCache addressCache) {
        super(context, addressCache);
        buildGoogleApiClient(context);
        createLocationRequests();
    }

    /**
     * Builds a GoogleApiClient for Location Services
     */
    protected synchronized void buildGoogleApiClient(Context context) {
        Timber.d("Building GoogleApiClient");
        // The null check lets repeated calls keep the existing client and the callbacks already
        // registered on it.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Sets up the slow and the fast location requests.
     */
    private void createLocationRequests() {
        if (slowLocationRequest == null) {
            slowLocationRequest = createLocationRequest(
                    UPDATE_INTERVAL_IN_MILLISECONDS,
                    FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS,
                    LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }

        if (fastLocationRequest == null) {
            fastLocationRequest = createLocationRequest(
                    UPDATE_INTERVAL_IN_MILLISECONDS_FAST,
                    FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS_FAST,
                    LocationRequest.PRIORITY_LOW_POWER);
        }
    }

    @Override
    public void initialize() {
        // Connect to Location Services
        googleApiClient.connect();

        // Check Location Settings
        // Used for ask the user to turn their Location settings on
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        // Both requests are added so that the settings check covers the fast low-power needs as
        // well as the slow balanced-accuracy ones.
        builder.addLocationRequest(fastLocationRequest);
        builder.addLocationRequest(slowLocationRequest);
        builder.setAlwaysShow(true);

        // The check runs through the same client that was just told to connect, and its answer
        // arrives asynchronously in the callback below.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                locationSettingsResult.getLocationSettingsStates();

                // connect() has already been called above, so onConnected can still subscribe
                // whatever this outcome is. startLocationUpdates only reconnects if the client is
                // not connected by then, and any status code not listed starts nothing here.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All location settings are satisfied.
                        startLocationUpdates();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied.
                        // But could be fixed by showing a dialog.
                        try {
                            // Subscribers on the bus are notified before the dialog is started;
                            // the user's choice comes back to the activity, not to this tracker.
                            BusProvider.getInstance().post(new LocationSettingsDialogOpened());

                            // Show the dialog by calling startResolutionForResult(),
                            // the result arrives in onActivityResult().
                            status.startResolutionForResult(context, 433);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                    // Settings cannot be changed from here, so the tracker carries on with
                    // whatever location is available.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied and can't be fixed with a dialog.
                        startLocationUpdates();
                        break;
                }
            }
        });
    }

    /**
     * @param updateInterval        the desired interval for active location updates, in milliseconds
     * @param fastestUpdateInterval the fastest interval for location updates, in milliseconds
     * @param priority              the priority of the request
     */
    private LocationRequest createLocationRequest(long updateInterval, long fastestUpdateInterval, int priority) {
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(updateInterval);
        locationRequest.setFastestInterval(fastestUpdateInterval);
        // The max wait time is twice the interval, which lets updates arrive batched: 10 minutes
        // for the slow request and 20 seconds for the fast one.
        locationRequest.setMaxWaitTime(updateInterval * 2);
        locationRequest.setPriority(priority);
        return locationRequest;
    }

    /**
     * Connects to Location Services if not connected
     */
    @Override
    public void startLocationUpdates() {
        // This only connects; the subscription itself happens in onConnected, so calling it while
        // already connected does nothing.
        if (googleApiClient != null) {
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            }
        }
    }

    @Override
    public boolean areProvidersDisabled() {
        return !isLocationAvailable();
    }

    /**
     * Whether the fused location provider reports a location as available.
     */
    private boolean isLocationAvailable() {
        // A null availability is treated as unavailable.
        LocationAvailability locationAvailability =
                LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
        return locationAvailability != null && locationAvailability.isLocationAvailable();
    }

    @Override
    public void stopLocationUpdates() {
        if (googleApiClient != null) {
            // Updates are removed before disconnecting, and only when connected; on a disconnected
            // client this does nothing.
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                googleApiClient.disconnect();
            }
        }
    }

    // ----------------------- GOOGLE API CALLBACKS ----------------------------

    @Override
    public void onConnected(Bundle bundle) {
        Timber.d("Location services connected");

        // Stored so that onLocationResult can tell whether a fix has been seen; null here means
        // there is no cached location.
        lastKnowLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

        Timber.i("Location availability %s", isLocationAvailable());

        updateLastUserKnownLocation(lastKnowLocation);

        // With no cached fix, the fast request asks for updates every 10 s at low power; with a
        // cached fix, the slow request asks every 5 minutes at balanced accuracy. Callbacks run on
        // the main looper.
        if (lastKnowLocation == null) {
            // get a location quickly
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, fastLocationRequest,
                    this, Looper.getMainLooper());
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, slowLocationRequest,
                    this, Looper.getMainLooper());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting leads back to onConnected, which rereads the last location and subscribes
        // again.
        googleApiClient.connect(); // Try to Re-Connect to Google Services
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        // Every result is forwarded, including the first one that triggers the switch.
        updateUserLocation(locationResult.getLastLocation());

        // The first fix ends the fast request; the slow one replaces it for the same listener.
        if (lastKnowLocation == null && googleApiClient.isConnected()) {
            // Recording the fix makes the switch happen only once, and the connection check above
            // keeps it from running on a client that stopLocationUpdates has already disconnected.
            lastKnowLocation = locationResult.getLastLocation();
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, slowLocationRequest,
                    this, Looper.getMainLooper());
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // The failure is only logged; no reconnect or resolution is attempted.
        Timber.i("Connection failed: ConnectionResult.getErrorCode() = %d", connectionResult.getErrorCode());
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        // When location becomes available again, the client is reconnected if needed, while a
        // report of unavailability is ignored.
        if (locationAvailability.isLocationAvailable()) {
            startLocationUpdates();
        }
    }
}
