package com.obmeza.android.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Where the user is: a point and the provider that produced it ("gps", "network",
 * "UserLocationByIp", "UserLocationMap", ...). {@link #getInstance()} holds the app-wide current
 * location; other instances are saved or restored copies. Until a location is known the point is
 * 0,0, which {@link LatitudeLongitude#isValid()} rejects.
 */
public class CurrentUserLocation {

    private static final CurrentUserLocation INSTANCE = new CurrentUserLocation(0, 0, null);

    private double latitude;
    private double longitude;
    private String provider;

    public CurrentUserLocation(double latitude, double longitude, @Nullable String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
    }

    @NonNull
    public static CurrentUserLocation getInstance() {
        return INSTANCE;
    }

    public synchronized double getLatitude() {
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    @Nullable
    public synchronized String getProvider() {
        return provider;
    }

    @NonNull
    public synchronized LatitudeLongitude getLatitudeLongitude() {
        return new LatitudeLongitude(latitude, longitude);
    }

    public synchronized void updateLocationData(double latitude, double longitude, @Nullable String provider) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.provider = provider;
    }

    /**
     * Takes over the point and provider of the given location; null (nothing saved) changes nothing.
     */
    public void updateLocationData(@Nullable CurrentUserLocation location) {
        if (location != null && location != this) {
            double lat;
            double lng;
            String prov;
            synchronized (location) {
                lat = location.latitude;
                lng = location.longitude;
                prov = location.provider;
            }
            updateLocationData(lat, lng, prov);
        }
    }

    @Override
    public synchronized String toString() {
        return "CurrentUserLocation{latitude=" + latitude + ", longitude=" + longitude
                + ", provider='" + provider + "'}";
    }
}
