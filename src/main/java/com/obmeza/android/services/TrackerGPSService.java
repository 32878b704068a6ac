/*
 * Posts the user's saved location to a tracking endpoint, but skips the post when the location
 * matches the last value recorded on disk. For each intent, IntentService runs onHandleIntent on
 * its worker thread. onHandleIntent reads coordinates from a preferences-backed address cache,
 * builds a "lat_lon" key and compares it with the "latlon" entry of a DiskCache. sendLatLon builds
 * a Tracking record from the coordinates and the current Parse user id, serializes it with the
 * shared Gson and hands it to HTTPHelper.POST. Any exception from a run is caught and logged
 * rather than propagated.
 */
package com.obmeza.android.services;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.parse.ParseUser;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.Tracking;
import com.obmeza.android.utils.DiskCache;
import com.obmeza.android.utils.HTTPHelper;
import com.obmeza.android.utils.UserDataHandler;

import java.util.Date;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class TrackerGPSService extends IntentService {
    Location locLast = null;
    Gson gson = new Gson();
    /**
     * Keeps the most recent non-null fix in locLast; the status and provider callbacks do nothing.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Log.d("service location", location.getLatitude() + "");
                locLast = location;
            }
        }
    };

    /**
     * Android instantiates services through a public no-argument constructor; the name passed to
     * super labels the worker thread.
     */
    public TrackerGPSService() {
        super("TrackerGPSService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public TrackerGPSService(String name) {
        super(name);
    }

    /**
     * Returns true only when an active network exists and is connected or connecting. With no
     * active network, getActiveNetworkInfo yields null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d("Log tracker", "TrackerCalling");
            Location myLocation = new Location("");
            DiskCache dCache = DiskCache.get(getApplicationContext());
            AddressCache cache = new PrefsAddressCache(this, new AddressMapper());
            LatitudeLongitude latitudeLongitude = UserDataHandler.getUserLocation(cache);
            // Coordinates are copied only from a non-null, valid cached location; otherwise
            // myLocation keeps the values it was constructed with.
            if (latitudeLongitude != null && latitudeLongitude.isValid()) {
                myLocation.setLatitude(latitudeLongitude.getLatitude());
                myLocation.setLongitude(latitudeLongitude.getLongitude());
            }
            // Key compared against the cache; for example, latitude 40.5 and longitude -3.7 give
            // "40.5_-3.7".
            String here = myLocation.getLatitude() + "_" + myLocation.getLongitude();
            String latlon = dCache.getAsString("latlon");
            // Null means no key was ever stored. The key is written first and the post is made
            // after, so a post that throws here still leaves the key cached.
            if (latlon == null) {
                dCache.put("latlon", here);
                //save into api
                sendLatLon(latitudeLongitude);

            } else {
                Log.d("LogCache", latlon);
                Log.d("LogCache", myLocation.getLatitude() + " _  " + myLocation.getLongitude());
                // Nothing is posted while both coordinates equal the cached ones; the cache is
                // rewritten after a later post.
                if (latlon.equals(here)) {

                } else {
                    // A null latitudeLongitude throws inside sendLatLon, and the catch below
                    // logs it.
                    sendLatLon(latitudeLongitude);
                    // Written only after sendLatLon returns, so a post that throws leaves the old
                    // key in place and the next run tries again.
                    dCache.put("latlon", here);
                }
            }
        } catch (Exception e) {
            Log.e("Log tracker", "Tracking failed", e);
        }

    }

    /**
     * Needs a logged-in Parse user and a non-null argument; otherwise a NullPointerException
     * reaches the caller, which from onHandleIntent is its catch block.
     */
    public void sendLatLon(LatitudeLongitude myLocation) {
        Tracking tracking = new Tracking();
        tracking.setUpdatedAt(new Date());
        tracking.setId(ParseUser.getCurrentUser().getObjectId());
        tracking.setLatitude(myLocation.getLatitude());
        tracking.setLongitude(myLocation.getLongitude());
        String jsonLatLon = gson.toJson(tracking);
        HTTPHelper.POST("https://api.service-host.example/v1/api/trackings", jsonLatLon);
        Log.d("LOGTracker", jsonLatLon);
    }
}
