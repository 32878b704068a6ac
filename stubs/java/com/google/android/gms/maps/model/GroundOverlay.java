// Stand-in for Google Play services Maps' GroundOverlay: a shape the map stand-in keeps but does not draw.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<Object> shapes;

    public GroundOverlay(List<Object> shapes) {
        this.shapes = shapes;
    }

    public void remove() {
        shapes.remove(this);
    }
}
