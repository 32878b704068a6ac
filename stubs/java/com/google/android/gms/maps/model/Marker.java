// Stand-in for Google Play services Maps' Marker: a shape the map stand-in keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Object> shapes;
    private LatLng position;
    private BitmapDescriptor icon;
    private String title;

    public Marker(List<Object> shapes, MarkerOptions options) {
        this.shapes = shapes;
        this.position = options.position;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void remove() {
        shapes.remove(this);
    }
}
