package com.obmeza.android.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;

/**
 * An immutable point. 0,0 is what is left when no location is known, so it counts as invalid
 * like any point outside the latitude/longitude ranges.
 */
public class LatitudeLongitude implements Parcelable {

    private final double latitude;
    private final double longitude;

    public LatitudeLongitude(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * A missing point (null) gives 0,0, which {@link #isValid()} rejects.
     */
    public LatitudeLongitude(@Nullable ParseGeoPoint point) {
        this(point == null ? 0 : point.getLatitude(), point == null ? 0 : point.getLongitude());
    }

    protected LatitudeLongitude(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isValid() {
        return isValidLocation(latitude, longitude);
    }

    /**
     * True for a real point: both values in range and not the unknown location 0,0.
     */
    public static boolean isValidLocation(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
            return false;
        }
        return !(latitude == 0 && longitude == 0);
    }

    @NonNull
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
    }

    public static final Creator<LatitudeLongitude> CREATOR = new Creator<LatitudeLongitude>() {
        @Override
        public LatitudeLongitude createFromParcel(Parcel in) {
            return new LatitudeLongitude(in);
        }

        @Override
        public LatitudeLongitude[] newArray(int size) {
            return new LatitudeLongitude[size];
        }
    };

    @Override
    public String toString() {
        return "LatitudeLongitude{latitude=" + latitude + ", longitude=" + longitude + '}';
    }
}
