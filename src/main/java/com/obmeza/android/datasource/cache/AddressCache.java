package com.obmeza.android.datasource.cache;

import android.support.annotation.Nullable;

import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.LetgoAddress;

/**
 * Keeps the last known location of the user between app runs.
 */
public interface AddressCache {

    void saveLocation(CurrentUserLocation location);

    /**
     * @return the saved location, or null when none was saved yet
     */
    @Nullable
    CurrentUserLocation restoreLocation();

    /**
     * @return the address of the saved location, or null when none was saved yet
     */
    @Nullable
    LetgoAddress restoreAddress();
}
