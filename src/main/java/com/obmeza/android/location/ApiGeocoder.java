/*
 * Turns a device Location into an address by calling a remote reverse-geocoding service and
 * mapping its first result. It returns null when the location is null, the reply or its result
 * list is null or empty, or the call fails. The constructor builds the service client once and
 * keeps the mapper. resolveAddress guards against null and delegates to the private search, which
 * formats the coordinates, fetches, checks each layer of the reply and hands the first result's
 * components, geometry and formatted text to the mapper.
 */
package com.obmeza.android.location;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmeza.android.datasource.api.GeoReverseService;
import com.obmeza.android.datasource.api.GoogleApi;
import com.obmeza.android.datasource.entities.address.AddressComponent;
import com.obmeza.android.datasource.entities.address.GoogleAddressResponse;
import com.obmeza.android.datasource.entities.address.Result;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.LetgoAddress;

import java.util.List;

import retrofit.RetrofitError;

import timber.log.Timber;

public class ApiGeocoder extends CustomGeocoder {

    private AddressMapper mapper;

    private GeoReverseService geoReverseService;

    public ApiGeocoder(AddressMapper mapper) {
        geoReverseService = GoogleApi.buildGeocodeGoogleService();
        this.mapper = mapper;
    }

    @Override
    public LetgoAddress resolveAddress(Location location) {
        return (location == null) ? null : performGoogleGeocodeSearch(location);
    }

    @Nullable
    private LetgoAddress performGoogleGeocodeSearch(@NonNull Location location) {
        LetgoAddress address = null;
        // Coordinates are sent as "latitude,longitude" using Double's string form, so 41.39 and
        // 2.17 give "41.39,2.17".
        String formattedLocation = location.getLatitude() + "," + location.getLongitude();

        try {
            GoogleAddressResponse responseBody = geoReverseService.fetch(formattedLocation);
            if (responseBody != null) {
                List<Result> data = responseBody.getResults();
                if (data != null && !data.isEmpty()) {
                    // Only the first result is mapped
                    Result firstResult = data.get(0);

                    List<AddressComponent> addressComponent = firstResult.getAddressComponents();

                    address = mapper.fromGoogleAddress(addressComponent, firstResult.getGeometry(),
                            location, firstResult.getFormattedAddress());
                }
            }
        } catch (RetrofitError error) {
            // A Retrofit failure is only logged, so address stays null and callers see the same
            // result as for an empty reply.
            Timber.w("Error fetching data from google reverse geocoder");
            if (error.getKind() == RetrofitError.Kind.NETWORK) {
            }
        }

        return address;
    }
}
