package com.obmeza.android.datasource.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.LetgoAddress;
import com.obmeza.android.utils.PreferenceConstants;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Address cache kept in the shared preferences file of the location: the location is one JSON
 * value {"latitude", "longitude", "provider"} under the address key.
 */
public class PrefsAddressCache implements AddressCache {

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String PROVIDER = "provider";

    private final SharedPreferences preferences;
    private final AddressMapper addressMapper;

    public PrefsAddressCache(Context context, AddressMapper addressMapper) {
        this.preferences = context.getApplicationContext()
                .getSharedPreferences(PreferenceConstants.LOCATION_PREFERENCE, Context.MODE_PRIVATE);
        this.addressMapper = addressMapper;
    }

    @Override
    public void saveLocation(CurrentUserLocation location) {
        if (location == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put(LATITUDE, location.getLatitude());
            json.put(LONGITUDE, location.getLongitude());
            json.put(PROVIDER, location.getProvider());
            preferences.edit().putString(PreferenceConstants.PREF_ADDRESS, json.toString()).apply();
        } catch (JSONException e) {
            // Latitude or longitude is NaN or infinite: not a location worth keeping.
            Timber.w(e, "saveLocation : not saved %s", location);
        }
    }

    @Nullable
    @Override
    public CurrentUserLocation restoreLocation() {
        String saved = preferences.getString(PreferenceConstants.PREF_ADDRESS, null);
        if (saved == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(saved);
            String provider = json.isNull(PROVIDER) ? null : json.getString(PROVIDER);
            return new CurrentUserLocation(json.getDouble(LATITUDE), json.getDouble(LONGITUDE), provider);
        } catch (JSONException e) {
            Timber.w(e, "restoreLocation : unreadable %s", saved);
            return null;
        }
    }

    @Nullable
    @Override
    public LetgoAddress restoreAddress() {
        CurrentUserLocation location = restoreLocation();
        return location == null ? null : addressMapper.fromUserLocation(location);
    }
}
