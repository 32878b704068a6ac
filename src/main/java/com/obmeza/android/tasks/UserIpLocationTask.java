/*
 * Runs the inherited IP-based location lookup and, once it finishes, broadcasts the outcome on the
 * shared event bus: a LocationUpdatedEvent carrying the location, or a FailedToUpdateLocation
 * event when no location came back.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.location.Location;
import android.support.annotation.Nullable;

import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.FailedToUpdateLocation;
import com.obmeza.android.events.LocationUpdatedEvent;

/**
 * Task que faz a recuperação da localização a partir do IP.
 */
public class UserIpLocationTask extends UpdateUserDataWithIpLocation {
    public UserIpLocationTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(@Nullable Location location) {
        // The parent class handles the result first, before any bus subscriber is notified.
        super.onPostExecute(location);

        if (location != null)
            BusProvider.getInstance().post(new LocationUpdatedEvent(location));
        else
            BusProvider.getInstance().post(new FailedToUpdateLocation());
    }
}
