/*
 * Resolves a Location into an address with the platform Geocoder and maps the first match through
 * the shared mapper. resolveAddress skips null locations, and getFromLocation asks for candidates
 * and maps only the first. getAddressList wraps the platform call so that any exception is logged
 * and turned into a null list, which makes a failure end as a null address just like an empty
 * answer.
 */
package com.obmeza.android.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.LetgoAddress;

import java.io.IOException;
import java.util.List;

import timber.log.Timber;

public class BuiltInGeocoder extends CustomGeocoder {

    /**
     * Up to two candidates are requested, but only the one at index 0 is ever mapped.
     */
    private final static int MAX_RESULTS = 2;
    final Geocoder geocoder;
    final AddressMapper addressMapper;

    public BuiltInGeocoder(Geocoder geocoder, AddressMapper addressMapper) {
        this.geocoder = geocoder;
        this.addressMapper = addressMapper;
    }

    @Override
    public LetgoAddress resolveAddress(@Nullable Location location) {
        LetgoAddress address = null;

        if (location != null) {
            try {
                address = getFromLocation(location, MAX_RESULTS);
            } catch (IOException e) {
                Timber.w(e, "Built in Geocoder is not working");
            }
        }
        return address;
    }

    @Nullable
    private LetgoAddress getFromLocation(@NonNull Location location, int maxResults) throws IOException {
        LetgoAddress address;
        List<Address> addresses = getAddressList(location.getLatitude(), location.getLongitude(), maxResults);

        // A null list here covers both an exception caught in getAddressList and an answer that
        // could not be produced, and an empty list is treated the same way.
        if (addresses != null && !addresses.isEmpty()) {
            Address firstAddress = addresses.get(0);
            address = addressMapper.fromAddress(firstAddress, location);
        } else {
            address = null;
        }

        return address;
    }

    @Nullable
    private List<Address> getAddressList(double latitude, double longitude, int maxResults) {
        List<Address> addressList;
        try {
            addressList = geocoder.getFromLocation(latitude, longitude, maxResults);
        } catch (Exception exception) {
            Timber.w(exception, "Built in Geocoder is not working");
            addressList = null;
        }
        return addressList;
    }
}
