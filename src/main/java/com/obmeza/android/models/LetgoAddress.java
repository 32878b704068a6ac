/*
 * Holds one resolved address as immutable values: city, country code, coordinates, street name,
 * zip code and the name of the provider that produced it, with getters and a readable toString.
 */
package com.obmeza.android.models;

public class LetgoAddress {

    private final String city;
    private final String countryCode;
    private final LatitudeLongitude point;
    private final String streetName;
    private final String zipCode;
    private final String provider;

    /**
     * The country argument is stored as the country code and returned by getCountryCode; no
     * argument is checked, so any of them may be null.
     */
    public LetgoAddress(String city, String country, LatitudeLongitude point, String streetName, String zipCode, String provider) {
        this.city = city;
        this.countryCode = country;
        this.point = point;
        this.streetName = streetName;
        this.zipCode = zipCode;
        this.provider = provider;
    }

    public LatitudeLongitude getPoint() {
        return point;
    }

    public String getCity() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getProvider() {
        return provider;
    }

    @Override
    public String toString() {
        return "LetgoAddress{" +
                "point=" + point +
                ", city='" + city + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", streetName='" + streetName + '\'' +
                ", zipCode='" + zipCode + '\'' +
                ", provider='" + provider + '\'' +
                '}';
    }
}
