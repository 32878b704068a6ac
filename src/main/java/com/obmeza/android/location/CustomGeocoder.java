package com.obmeza.android.location;

import android.location.Location;

import com.obmeza.android.models.LetgoAddress;

/**
 * Base class of geocoders, changes in the underlying geocoder are transparent
 * from others points of the app.
 */
public abstract class CustomGeocoder {

    /**
     * Returns the address for a location, or null when it is null or cannot be resolved.
     */
    public abstract LetgoAddress resolveAddress(Location location);
}
