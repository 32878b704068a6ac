/*
 * Runs on a background thread to record a new device location in Parse, turn its coordinates into
 * an address, and attach that address to the Parse user. The constructor reads the coordinates for
 * the geocoding delegate. doInBackground saves the raw location, fetches the JSON, parses an
 * address and saves the user with it. It returns null when no address is parsed, no user comes
 * back or the save fails. onPostExecute runs on the UI thread and only stops the tracker's updates
 * and posts UserGeoReadyEvent when the result is non-null.
 */
package com.obmeza.android.tasks;

import android.location.Location;
import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.UserGeoReadyEvent;
import com.obmeza.android.location.LocationExtractorDelegate;
import com.obmeza.android.location.LocationTracker;
import com.obmeza.android.models.ExtendedAddress;
import com.obmeza.android.utils.ParseHandler;

import timber.log.Timber;

public class LocationTrackerRetrieveUserLocationGeoReverse extends AsyncTask<Void, Void, ExtendedAddress> {
    private final LocationExtractorDelegate locationExtractorDelegate;
    final Location location;
    private LocationTracker locationTracker;


    public LocationTrackerRetrieveUserLocationGeoReverse(LocationTracker oldLocationTracker, Location updaLocation) {
        // The Location must be non-null; its latitude and longitude are read once here.
        locationExtractorDelegate = new LocationExtractorDelegate(updaLocation.getLatitude(), updaLocation.getLongitude());
        location = updaLocation;
        locationTracker = oldLocationTracker;
    }

    @Override
    protected ExtendedAddress doInBackground(Void... params) {
        ExtendedAddress extendedAddress;
        try {
            // A failed save is only logged, so geocoding still runs.
            ParseHandler.saveParseUserLocation(location);
        } catch (ParseException e) {
            Timber.e(e, "Error saving location data into parse");
        }

        final String jsonResults = locationExtractorDelegate.getJsonResults();
        extendedAddress = locationExtractorDelegate.getAmbatanaAddress(jsonResults);
        if (extendedAddress != null) {
            final ParseUser parseUser = ParseHandler.getParseUserWithLocation(extendedAddress);
            if (parseUser == null) {
                Timber.d("Error! Parse User geolocated is NULL");
                // Nulling the result makes onPostExecute treat this run as a failure.
                extendedAddress = null;
            } else {
                try {
                    // The processed flag is reset to false on every successful address update.
                    parseUser.put("processed", false);
                    parseUser.save();
                    Timber.d("User location updated in parse ");
                } catch (ParseException e) {
                    Timber.e(e, "Error saving user location into parse");
                    extendedAddress = null;
                }
            }
        }
        return extendedAddress;
    }

    @Override
    protected void onPostExecute(ExtendedAddress location) {
        if (location != null) {
            // Updates stop only on success, so after a failure the tracker keeps delivering
            // locations.
            locationTracker.stopLocationUpdates();
            BusProvider.getInstance().post(new UserGeoReadyEvent());
        } else {
            Timber.w("onPostExecute : location retrieval failed");
        }
    }
}
