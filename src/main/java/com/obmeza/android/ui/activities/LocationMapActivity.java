/*
 * Shared map logic for screens where the user picks a location, either by choosing an autocomplete
 * place suggestion or by tapping the map, which starts a reverse-geocoding task. A found address
 * is confirmed in a dialog; on OK the subclass's updateData receives it, then the camera, pin
 * marker and blue circle overlay move to its coordinates. The subclass must assign the map field
 * before calling the map helpers, which dereference it.
 */
package com.obmeza.android.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obmeza.android.R;
import com.obmeza.android.models.ExtendedAddress;
import com.obmeza.android.tasks.GetPlaceDetails;
import com.obmeza.android.tasks.UserDetailRetrieveLocationGeoReverse;
import com.obmeza.android.ui.adapters.PlacesAutoCompleteAdapter;

import org.json.JSONException;

import timber.log.Timber;

public abstract class LocationMapActivity extends LetGoMapActivity{

    /**
     * Used as the pixel width and height of the circle bitmap, not as a distance on the map.
     */
    protected static final int RADIUS_IN_METRES = 500;
    public static final float ZOOM_LEVEL = 15;

    protected GoogleMap map;
    protected Circle circle;
    /**
     * Kept so the previous circle overlay can be removed before a new one is added, leaving at
     * most one on the map.
     */
    private GroundOverlay groundOverlay;
    /**
     * Kept for the same reason as the overlay: only the latest chosen position has a pin.
     */
    protected Marker map_marker;
    /**
     * Place ID of the last clicked autocomplete suggestion; null until one is chosen.
     */
    protected String mPlaceID = null;
    protected AutoCompleteTextView autoCompView;

    protected void setAutocomplete() {
        autoCompView = (AutoCompleteTextView) findViewById(R.id.autocomplete);
        final PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(this, R.layout.list_item);

        autoCompView.setAdapter(adapter);

        autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                try {
                    // The clicked position indexes the adapter's predictions JSON array; a missing
                    // entry or place_id throws JSONException, which is only logged, so no place
                    // details are requested.
                    mPlaceID = adapter.getPredsJsonArray().getJSONObject(position).getString("place_id");
                    new GetPlaceDetails(LocationMapActivity.this, mPlaceID).execute();
                } catch (JSONException e) {
                    Timber.e(e, "onCreate");
                }
            }
        });
    }

    protected void updateMapWithNewPosition(LatLng latLng) {
        // Does nothing until both the map and a position are available.
        if (map != null && latLng != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL));
            if (map_marker != null) {
                map_marker.remove();
            }
            map_marker = map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.pin_location)));

            // A 500x500 bitmap; the circle at centre (250,250) with radius 250 touches all four
            // edges.
            Bitmap bm = Bitmap.createBitmap(RADIUS_IN_METRES, RADIUS_IN_METRES , Bitmap.Config.ARGB_8888);
            BitmapDescriptor bmD = BitmapDescriptorFactory.fromBitmap(bm);

            Canvas c = new Canvas(bm);
            Paint p = new Paint();
            p.setColor(getResources().getColor(R.color.blue_circle_in_map));
            c.drawCircle(250,250, 250, p);

            if (groundOverlay != null) {
                groundOverlay.remove();
            }
            // The bitmap is stretched over a 200 m by 200 m square centred on latLng, so the drawn
            // circle covers about 100 m of radius on the ground.
            groundOverlay = map.addGroundOverlay(new GroundOverlayOptions().
                    image(bmD).position(latLng, 200,200));
        }
    }

    protected void setMapUiSettings() {
        UiSettings uiSettings = map.getUiSettings();
        if (uiSettings != null) {
            uiSettings.setAllGesturesEnabled(true);
            uiSettings.setMyLocationButtonEnabled(true);
            uiSettings.setZoomControlsEnabled(true);
        }
    }

    public void onLocationRetrieved(final ExtendedAddress extendedAddress) {
        // A null address means the lookup found nothing, and only a short error toast is shown.
        if(extendedAddress != null) {
            Timber.d(extendedAddress.toString());

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle(getString(R.string.location_dialog_title));
            String addressText = extendedAddress.getFormatted_address();
            alertDialog.setMessage(getString(R.string.location_dialog_message) + "\n" + addressText);

            alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onUserClickedOk(extendedAddress);
                }
            });

            alertDialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel just dismisses the dialog; the map and data stay as they were.
                    dialog.cancel();
                }
            });
            alertDialog.show();
        }
        else{
            Toast.makeText(this, getString(R.string.erro_retrieving_location), Toast.LENGTH_SHORT).show();
        }
    }

    protected void onUserClickedOk(final ExtendedAddress extendedAddress) {
        autoCompView.setText("");
        // Subclass data is updated before the camera and markers move to the address coordinates.
        updateData(extendedAddress);
        LatLng latLng = new LatLng(extendedAddress.getLatitude(), extendedAddress.getLongitude());
        updateMapWithNewPosition(latLng);
    }

    protected void setMapLoadedCallback(final LatLng latLng) {
        // Drawing waits until the map has finished loading, so the first position lands on a ready
        // map.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                updateMapWithNewPosition(latLng);
            }
        });
    }

    protected void setOnMapClickListener() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                Timber.d("Latitude : %f Longitude: %f", point.latitude, point.longitude);
                // Every tap starts a new reverse-geocoding task for the tapped coordinates,
                // handing it this activity.
                new UserDetailRetrieveLocationGeoReverse(LocationMapActivity.this, point.latitude, point.longitude).execute();
            }
        });

    }

    /**
     * Receives the address the user confirmed, before the map is moved to it.
     */
    public abstract void updateData(ExtendedAddress extendedAddress);

}
