/*
 * Shows a product's location on a full-screen map as a shaded circle. onCreate reads a product id
 * and a LatitudeLongitude from the launch extras. If either is missing or the location is not
 * valid, it calls loadProductList instead. Otherwise initializeMap turns on gestures and waits for
 * the map to load before centring the camera and drawing the circle.
 */
package com.obmeza.android.ui.activities;

import android.os.Bundle;
import android.support.annotation.ColorRes;
import android.view.Menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.obmeza.android.R;
import com.obmeza.android.models.LatitudeLongitude;

import timber.log.Timber;

public class ProductLocationMapFullScreenActivity extends LetGoMapActivity {
    private LatitudeLongitude location;
    private String product_id = null;
    /**
     * The Maps API reads a circle's radius in metres, so the drawn area spans about a kilometre
     * around the point.
     */
    public static final int MAP_RADIUS_IN_METRES = 1000;
    public static final float MAP_ZOOM = 14.0f;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasFinished) {
        if (!hasFinished){
            showBackIconAndHideDrawerButton(R.drawable.ic_back_black);
            Bundle b = this.getIntent().getExtras();
            if (null != b) {
                product_id = b.getString("product_id");
                location = b.getParcelable("location");
            }
            // These checks protect the load callback, which reads location without checking it for
            // null. Any failed check falls back to loadProductList and the map is never set up.
            if ((null == product_id) || (null == location) || (!location.isValid())) {
                loadProductList();
            } else {
                initializeMap();
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_map_full_screen);
    }

    private void initializeMap() {
        final GoogleMap map = getGoogleMap();
        // getGoogleMap can return null, in which case no gestures, camera or circle are set and a
        // loading error is shown instead.
        if (null != map) {
            UiSettings uiSettings = map.getUiSettings();
            if ( uiSettings != null) {
                uiSettings.setAllGesturesEnabled(true);
                uiSettings.setMyLocationButtonEnabled(true);
            } else {
                Timber.w("initializeMap : uiSettings is null");
            }
            // Camera placement and the circle are held back until the map reports that it has
            // finished loading.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                @Override
                public void onMapLoaded() {
                    LatLng myPosition = location.toLatLng();
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, MAP_ZOOM));
                    // The circle has a 2-pixel stroke in one theme colour and a fill in another,
                    // both resolved from resources at draw time.
                    CircleOptions circleOptions = new CircleOptions().center(myPosition).strokeWidth(2)
                                .strokeColor(getColorFromResId(R.color.ambatana_logo_color))
                                .fillColor(getColorFromResId(R.color.ambatana_red_background))
                                .radius(MAP_RADIUS_IN_METRES);
                    map.addCircle(circleOptions);
                }
            });

        } else {
            showMapLoadingError();
        }
    }

    private int getColorFromResId(@ColorRes int resID) {
        //noinspection deprecation
        return getResources().getColor(resID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu is shown with no items.
        return true;
    }
}
