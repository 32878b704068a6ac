// Stand-in for Google Play services Maps' GroundOverlayOptions.
package com.google.android.gms.maps.model;

/**
 * Stores values unchecked; Maps throws on negative width or height.
 */
public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLng position;
    float width;
    float height;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
        return this;
    }
}
