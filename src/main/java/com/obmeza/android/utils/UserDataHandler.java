package com.obmeza.android.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.LatitudeLongitude;

/**
 * Resolves the user's coordinates from the cached address first, then from the Parse user's stored
 * point.
 */
public class UserDataHandler {

    /**
     * Return user geo coordinates if available.
     *
     * @param cache Addresses cache.
     * @return Latitude/Longitude co-ordinates.
     */
    @Nullable
    public static LatitudeLongitude getUserLocation(AddressCache cache) {
        // Without a current Parse user there is no stored point to fall back on.
        ParseUser user = ParseUser.getCurrentUser();

        // get user geo coordinates if available
        ParseGeoPoint parseGeoPoint = user == null ? null : user.getParseGeoPoint("gpscoords");

        CurrentUserLocation location = cache.restoreLocation();
        // Updates the shared CurrentUserLocation singleton as a side effect, even when the cached
        // location is then rejected.
        CurrentUserLocation.getInstance().updateLocationData(location);
        LatitudeLongitude latitudeLongitude =  CurrentUserLocation.getInstance().getLatitudeLongitude();
        if(!LatitudeLongitude.isValidLocation(latitudeLongitude.getLatitude(), latitudeLongitude.getLongitude())) {
            // The fallback is not itself validated, so the result may still be invalid; callers
            // check with isValid.
            latitudeLongitude = new LatitudeLongitude(parseGeoPoint);
        }
        return latitudeLongitude;
    }

    public static boolean userCorrectlyGeoLocated(Context context) {
        AddressCache addressCache = new PrefsAddressCache(context, new AddressMapper());
        LatitudeLongitude latitudeLongitude = getUserLocation(addressCache);
        // Builds a fresh preferences-backed cache each call, so it reads the latest stored
        // address.
        return latitudeLongitude != null && latitudeLongitude.isValid();
    }
}
