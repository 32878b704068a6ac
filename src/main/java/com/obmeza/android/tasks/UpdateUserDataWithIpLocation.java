/*
 * Resolves the device's location from an IP lookup on a background thread and applies it on the
 * main thread. doInBackground fetches the IP-location JSON and converts it to a Location, or null
 * on failure. onPostExecute writes the coordinates into the CurrentUserLocation singleton and
 * stores that object through a PrefsAddressCache. Subclasses override onPostExecute and call super
 * first, as ProductIpLocationTask does, so the shared state is updated before they act on the
 * result.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.utils.JsonTools;
import com.obmeza.android.utils.ParseHandler;

import java.net.MalformedURLException;

import timber.log.Timber;

public abstract class UpdateUserDataWithIpLocation extends AsyncTask<Void, Void, Location> {

    protected final Context context;

    public UpdateUserDataWithIpLocation(Context context) {
        this.context = context;
    }

    @Override
    protected Location doInBackground(Void... voids) {
        Location location = null;
        try {
            final String ipLocationJsonString = JsonTools.getIpLocationJsonString(context);
            Timber.d("UpdateUserDataWithIpLocation : ipLocationJsonString : %s", ipLocationJsonString);

            // ParseHandler.acquireUserLocationIpAndSave converts the fetched JSON into the
            // Location that onPostExecute receives.
            location = ParseHandler.acquireUserLocationIpAndSave(ipLocationJsonString);

        } catch (MalformedURLException e) {
            Timber.e(e, "doInBackground");
        }

        return location;
    }

    @Override
    protected void onPostExecute(@Nullable Location location) {

        // A null location leaves both the singleton and the cache unchanged.
        if (location != null) {
            final CurrentUserLocation currentUserLocation = CurrentUserLocation.getInstance();
            final String addressKey = "UserLocationByIp";
            currentUserLocation.updateLocationData(location.getLatitude(), location.getLongitude(), addressKey);
            // Without a context only the in-memory singleton is updated; with one, the same
            // CurrentUserLocation is also persisted.
            if (context != null) {
                AddressCache addressCache = new PrefsAddressCache(context, new AddressMapper());
                addressCache.saveLocation(currentUserLocation);
            }
        }
    }
}
