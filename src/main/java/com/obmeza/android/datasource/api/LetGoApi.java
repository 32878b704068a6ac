package com.obmeza.android.datasource.api;

import retrofit.RestAdapter;

/**
 * Builds the Retrofit services of the app's own REST API.
 */
public class LetGoApi {

    private static final String API_ENDPOINT = "http://api.marketplace.example/v1/api";

    private LetGoApi() {
    }

    public static SynchronizeDBService buildSynchronizeDBService() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(API_ENDPOINT)
                .build();
        return restAdapter.create(SynchronizeDBService.class);
    }
}
