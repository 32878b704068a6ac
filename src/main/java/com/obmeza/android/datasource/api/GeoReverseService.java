package com.obmeza.android.datasource.api;

import com.obmeza.android.datasource.entities.address.GoogleAddressResponse;

import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Reverse geocoding endpoint of the Google Geocoding API.
 */
public interface GeoReverseService {

    /**
     * Synchronous call: it blocks the calling thread and throws a RetrofitError on failure.
     *
     * @param latLng "latitude,longitude" in decimal degrees, e.g. "-23.55,-46.63"
     */
    @GET("/maps/api/geocode/json?sensor=false")
    GoogleAddressResponse fetch(@Query("latlng") String latLng);
}
