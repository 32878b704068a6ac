package com.obmeza.android.datasource.api;

import retrofit.RestAdapter;

/**
 * Builds the Retrofit services that talk to Google web APIs.
 */
public class GoogleApi {

    private static final String GOOGLE_MAPS_API_ENDPOINT = "https://maps.googleapis.com";

    private GoogleApi() {
    }

    public static GeoReverseService buildGeocodeGoogleService() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(GOOGLE_MAPS_API_ENDPOINT)
                .build();
        return restAdapter.create(GeoReverseService.class);
    }
}
