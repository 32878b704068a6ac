package com.obmeza.android.models;

/**
 * The address fields every geocoded address has: the point it was looked up for, the locality,
 * the country code and the postal code.
 */
public class AmbatanaAddress {

    private double latitude;
    private double longitude;
    private String locality;
    private String country;
    private String postal_code;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getLocality() {
        return locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    /**
     * The country's short name as the geocoder gives it, e.g. "BR".
     */
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostal_code() {
        return postal_code;
    }

    public void setPostal_code(String postal_code) {
        this.postal_code = postal_code;
    }

    @Override
    public String toString() {
        return "latitude=" + latitude +
                ", longitude=" + longitude +
                ", locality='" + locality + '\'' +
                ", country='" + country + '\'' +
                ", postal_code='" + postal_code + '\'' +
                ", ";
    }
}
