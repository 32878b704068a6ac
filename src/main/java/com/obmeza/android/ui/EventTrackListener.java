package com.obmeza.android.ui;

import com.obmeza.android.tracking.TrackingEvent;

/**
 * Lets a fragment hand a tracking event to the screen that hosts it, which sends it with its own
 * properties.
 */
public interface EventTrackListener {

    void onTrackEvent(TrackingEvent event);
}
