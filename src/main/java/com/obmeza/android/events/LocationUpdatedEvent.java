/*
 * Wraps one android Location in a public final field set by the constructor.
 */
package com.obmeza.android.events;

import android.location.Location;

public class LocationUpdatedEvent {
    public final Location location;

    public LocationUpdatedEvent(Location location) {
        this.location = location;
    }
}
