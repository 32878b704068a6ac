package com.obmeza.android.models.api;

import java.io.Serializable;

/**
 * Shipping of a purchase: the carrier's tracking code.
 */
public class Tracking implements Serializable {

    private String tracking;

    public String getTracking() {
        return tracking;
    }
}
