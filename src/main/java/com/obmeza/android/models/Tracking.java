package com.obmeza.android.models;

import java.util.Date;

/**
 * The user's position as sent to the trackings API: {id (user id), latitude, longitude, updatedAt}.
 */
public class Tracking {

    private String id;
    private double latitude;
    private double longitude;
    private Date updatedAt;

    public void setId(String id) {
        this.id = id;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }
}
