package com.obmeza.android.datasource.entities.address;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One part of a geocoded address (street, city, country, postal code...), named by its types.
 */
public class AddressComponent {

    @SerializedName("long_name")
    private String longName;

    @SerializedName("short_name")
    private String shortName;

    @SerializedName("types")
    private List<String> types;

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    /**
     * Whether this component is of the given type, e.g. "locality" or "postal_code".
     */
    public boolean hasType(String type) {
        return types != null && types.contains(type);
    }
}
