package com.obmeza.android.datasource.entities.address;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One address of a geocoding answer: its components, the whole address as one line and its
 * position.
 */
public class Result {

    @SerializedName("address_components")
    private List<AddressComponent> addressComponents;

    @SerializedName("formatted_address")
    private String formattedAddress;

    @SerializedName("geometry")
    private Geometry geometry;

    public List<AddressComponent> getAddressComponents() {
        return addressComponents;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * Position of the address, {"location": {"lat": .., "lng": ..}}.
     */
    public static class Geometry {

        @SerializedName("location")
        private GeometryLocation location;

        public GeometryLocation getLocation() {
            return location;
        }
    }

    public static class GeometryLocation {

        @SerializedName("lat")
        private double lat;

        @SerializedName("lng")
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
