// Stand-in for Google Play services Maps' GoogleMap (a renderer, not rebuilt): it keeps the camera and the
// shapes it is given and draws nothing. The map counts as loaded as soon as a load callback is set.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<Object>();
    private LatLng cameraTarget;
    private float zoom;
    OnMapClickListener mapClickListener;
    OnMapLongClickListener mapLongClickListener;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Zoom is stored unclamped, unlike the real map, which keeps it within its minimum and maximum
     * levels.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (update.zoom != null) {
            zoom = update.zoom;
        }
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(shapes, options);
        shapes.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        shapes.add(circle);
        return circle;
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        GroundOverlay overlay = new GroundOverlay(shapes);
        shapes.add(overlay);
        return overlay;
    }

    public void clear() {
        shapes.clear();
    }

    /**
     * Runs the callback before returning; the real map calls it later, after rendering finishes.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        if (callback != null) {
            callback.onMapLoaded();
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }
}
