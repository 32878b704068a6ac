package com.obmeza.android.datasource.entities.address;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of a Google Geocoding API answer, as Gson reads it.
 */
public class GoogleAddressResponse {

    @SerializedName("results")
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }
}
