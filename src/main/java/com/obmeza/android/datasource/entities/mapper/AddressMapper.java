package com.obmeza.android.datasource.entities.mapper;

import android.location.Address;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmeza.android.datasource.entities.address.AddressComponent;
import com.obmeza.android.datasource.entities.address.Result;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.LetgoAddress;

import java.util.List;

/**
 * Turns the answers of the geocoders (platform Geocoder or Google Geocoding API) and saved user
 * locations into a LetgoAddress. The point of the address is the device location that was
 * geocoded, as in ExtendedAddress, and the provider is that location's provider.
 */
public class AddressMapper {

    private static final String TYPE_LOCALITY = "locality";
    private static final String TYPE_ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";
    private static final String TYPE_COUNTRY = "country";
    private static final String TYPE_POSTAL_CODE = "postal_code";

    @NonNull
    public LetgoAddress fromAddress(@NonNull Address address, @NonNull Location location) {
        String city = address.getLocality();
        if (city == null) {
            city = address.getSubAdminArea();
        }
        // The first address line is the whole street address, like formatted_address of the API.
        String streetName = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0)
                : address.getThoroughfare();

        return new LetgoAddress(city, address.getCountryCode(),
                new LatitudeLongitude(location.getLatitude(), location.getLongitude()),
                streetName, address.getPostalCode(), location.getProvider());
    }

    /**
     * @param addressComponents components of the first geocoding result
     * @param geometry          position of the result, used only when there is no device location
     * @param location          device location that was geocoded
     * @param formattedAddress  the whole address as one line, kept as the street name
     */
    @NonNull
    public LetgoAddress fromGoogleAddress(@Nullable List<AddressComponent> addressComponents,
                                          @Nullable Result.Geometry geometry,
                                          @Nullable Location location,
                                          @Nullable String formattedAddress) {
        String city = null;
        String area = null;
        String countryCode = null;
        String zipCode = null;

        if (addressComponents != null) {
            for (AddressComponent component : addressComponents) {
                if (component.hasType(TYPE_LOCALITY)) {
                    city = component.getLongName();
                } else if (component.hasType(TYPE_ADMINISTRATIVE_AREA_LEVEL_2)) {
                    area = component.getLongName();
                } else if (component.hasType(TYPE_COUNTRY)) {
                    countryCode = component.getShortName();
                } else if (component.hasType(TYPE_POSTAL_CODE)) {
                    zipCode = component.getLongName();
                }
            }
        }
        if (city == null) {
            city = area;
        }

        LatitudeLongitude point = null;
        String provider = null;
        if (location != null) {
            point = new LatitudeLongitude(location.getLatitude(), location.getLongitude());
            provider = location.getProvider();
        } else if (geometry != null && geometry.getLocation() != null) {
            point = new LatitudeLongitude(geometry.getLocation().getLat(), geometry.getLocation().getLng());
        }

        return new LetgoAddress(city, countryCode, point, formattedAddress, zipCode, provider);
    }

    /**
     * Address of a saved location: only its point and provider are known.
     */
    @NonNull
    public LetgoAddress fromUserLocation(@NonNull CurrentUserLocation location) {
        return new LetgoAddress(null, null, location.getLatitudeLongitude(), null, null,
                location.getProvider());
    }
}
