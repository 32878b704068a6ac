/*
 * Runs the superclass's IP-location lookup and then posts the outcome on the event bus. It posts a
 * LocationUpdatedEvent carrying the location, or a FailedToUpdateLocation when no location was
 * found.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.location.Location;

import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.FailedToUpdateLocation;
import com.obmeza.android.events.LocationUpdatedEvent;

public class ProductIpLocationTask extends UpdateUserDataWithIpLocation {

    public ProductIpLocationTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(Location location) {
        // Calling super first updates CurrentUserLocation and the address cache before any
        // subscriber hears of the result.
        super.onPostExecute(location);

        if (location != null) {
            BusProvider.getInstance().post(new LocationUpdatedEvent(location));
        } else {
            BusProvider.getInstance().post(new FailedToUpdateLocation());
        }
    }
}
