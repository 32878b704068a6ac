// Stand-in for Google Play services Maps' UiSettings: the flags are kept, nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean allGesturesEnabled;
    boolean myLocationButtonEnabled;
    boolean zoomControlsEnabled;

    public void setAllGesturesEnabled(boolean enabled) {
        allGesturesEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
