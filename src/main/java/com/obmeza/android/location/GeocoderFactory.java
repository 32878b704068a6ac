/*
 * Chooses the platform Geocoder when the caller reports one as present, and otherwise the
 * remote-service geocoder, passing the same mapper to either.
 */
package com.obmeza.android.location;

import android.content.Context;
import android.location.Geocoder;

import com.obmeza.android.datasource.entities.mapper.AddressMapper;

public class GeocoderFactory {

    public static CustomGeocoder createGeocoder(Context context, AddressMapper addressMapper, boolean isGeocoderPresent) {
        if (isGeocoderPresent) {
            return new BuiltInGeocoder(new Geocoder(context), addressMapper);
        } else {
            return new ApiGeocoder(addressMapper);
        }
    }
}
