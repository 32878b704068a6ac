// Stand-in for Google Play services Maps' Circle: kept by the map stand-in, not drawn.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }
}
