/*
 * Map screen where the user picks a place by search, by dropdown suggestion, by long-press or by
 * automatic location, and then confirms it to return coordinates, address and zip code to the
 * caller. LocationPresenter drives it through LocationContract.View, and user input goes back
 * through UserActionsListener. Geocoding runs in GeocoderIntentService, and the answers return on
 * local broadcasts to GeocoderReceiver. The current address and zip code are written onto this
 * activity's own launching intent, which is later sent back as the result. Calls must come in
 * order: setGoogleMap before registerReceiver and showMapMarker, which use the map, and
 * showMapMarker before showAddress(), which titles the marker.
 */
package com.obmeza.android.androidlibs.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obmeza.android.R;
import com.obmeza.android.androidlibs.AndroidLibs.ACTIONS;
import com.obmeza.android.androidlibs.AndroidLibs.REQUEST_CODES;

import java.util.List;

/**
 * Activity que abriga o fragmento de localização
 */
public class LocationActivity extends AppCompatActivity implements LocationContract.View, AdapterView.OnItemClickListener, GoogleMap.OnMapLongClickListener {

    /**
     * Marker title pattern; a zip code of 12345-000 gives "CEP: 12345-000".
     */
    private final static String MARKER_TITLE_FORMAT = "CEP: %s";

    /**
     * Counts text changes in the search box since the last suggestion lookup; AddressTextWatcher
     * reads it and resets it.
     */
    private int charCount;

    /**
     * Stays null until the presenter calls createGoogleApiClient, so every use of it checks for
     * null first.
     */
    @Nullable
    private GoogleApiClient googleApiClient;

    /**
     * Set only through setGoogleMap from the presenter's map-ready callback; methods that draw on
     * the map assume it is already set.
     */
    private GoogleMap googleMap;

    private LocationContract.UserActionsListener userActions;

    /**
     * Besides the text, its tag holds the last address the geocoder resolved, and that tag is what
     * the confirm button returns.
     */
    @InjectView(R.id.autocomplete_location)
    AutoCompleteTextView searchView;

    /**
     * The current selection; its position is the latitude and longitude returned on confirm, and
     * without it confirm returns nothing.
     */
    private Marker marker;

    /**
     * Null until registerReceiver runs; the showAddress overloads that start a geocoding request
     * check it, so no request goes out with no one to hear the reply.
     */
    private GeocoderReceiver geocoderReceiver;

    /**
     * Keys read from the launching intent and also written back to it, because that same intent is
     * returned as the result.
     */
    public interface EXTRAS {
        String LOCATION = "initial-location";
        String LATITUDE = "latitude";
        String LONGITUDE = "longitude";
        String ADDRESS = "address";
        String ZIP_CODE = "address-zip-code";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        // Must run before anything touches searchView, because injection is what assigns it.
        ButterKnife.inject(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        toolbar.setNavigationIcon(R.mipmap.ic_back_pink);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.choose_location);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        // The presenter gets the starting location from the caller, which may be null if the extra
        // was not set.
        userActions = new LocationPresenter(this, (Location) intent.getParcelableExtra(EXTRAS.LOCATION));
    }

    /**
     * Called by the presenter, which supplies its own callbacks; the client uses the location and
     * Places geo-data APIs and starts connecting right away.
     */
    @Override
    public void createGoogleApiClient(GoogleApiClient.ConnectionCallbacks connectionCallback, GoogleApiClient.OnConnectionFailedListener errorCallback) {
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(connectionCallback)
                .addOnConnectionFailedListener(errorCallback)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        googleApiClient.connect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects after onStop disconnected the client; it skips a client that is not built yet
        // or that is already connecting.
        if(googleApiClient != null && !googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    @Override
    public void drawGoogleMap(OnMapReadyCallback mapReadyCallback) {
        // Once a map is set, this returns early, so the fragment is not asked for a second map.
        if (googleMap != null) {
            return;
        }
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map));
        // If the fragment is missing from the layout, the callback never fires and the map is
        // never set.
        if (mapFragment != null) {
            mapFragment.getMapAsync(mapReadyCallback);
        }
    }

    @Override
    @TargetApi(23)
    public void requestLocationPermission() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        // Asks only when the permission is not granted; if it is already granted, nothing happens
        // here and onRequestPermissionsResult is not called.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    REQUEST_CODES.RUNTIME_PERMISSIONS);
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODES.RUNTIME_PERMISSIONS:
                // Each granted entry notifies the presenter, and any denied entry closes the
                // screen; with empty arrays neither happens.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        userActions.authorizeLocationPermission();
                    } else {
                        finish();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void showLocationSettingsDialog(@NonNull Status locationSettingsStatus) {
        // The user's answer comes back to onActivityResult under LOCATION_SETTINGS_CHANGE; if the
        // dialog cannot start, the exception is only printed and no answer follows.
        try {
            locationSettingsStatus.startResolutionForResult(
                    this,
                    REQUEST_CODES.LOCATION_SETTINGS_CHANGE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showAddress() {
        // Reads the address and zip code that GeocoderReceiver stored on the launching intent,
        // rather than taking them as parameters.
        String address = getIntent().getStringExtra(EXTRAS.ADDRESS);
        searchView.setText(address);
        // Puts the cursor at the start so the beginning of a long address stays visible.
        searchView.setSelection(0);
        searchView.setTag(address);
        // Needs marker to be non-null, so showMapMarker must have run first, as both callers in
        // GeocoderReceiver do.
        marker.setTitle(String.format(MARKER_TITLE_FORMAT, getIntent().getStringExtra(EXTRAS.ZIP_CODE)));
    }

    @Override
    public void showAddress(@NonNull Location location) {
        // Starts a reverse lookup; the reply reaches GeocoderReceiver's BROADCAST_ADDRESS branch,
        // which stores the address and shows it.
        if (geocoderReceiver != null) {
            Intent intent = new Intent(this, GeocoderIntentService.class);
            intent.setAction(ACTIONS.BROADCAST_ADDRESS);
            intent.putExtra(GeocoderIntentService.EXTRAS.LOCATION, location);
            startService(intent);
        }
    }

    /**
     * Starts a forward lookup; the reply reaches the BROADCAST_LOCATION branch, which marks the
     * spot and then starts a reverse lookup, so one search runs in both directions in turn.
     */
    @Override
    public void showAddress(@NonNull String address) {
        if (geocoderReceiver != null) {
            Intent intent = new Intent(this, GeocoderIntentService.class);
            intent.setAction(ACTIONS.BROADCAST_LOCATION);
            intent.putExtra(GeocoderIntentService.EXTRAS.ADDRESS, address);
            startService(intent);
        }
    }

    @Override
    public void showMapMarker(@NonNull Location location) {
        // clear removes every marker and circle, so the previous circle does not stay drawn.
        googleMap.clear();

        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

        if (marker != null) {
            marker.remove();
        }
        marker = googleMap.addMarker(new MarkerOptions().position(latLng));
        marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_here));

        // The radius is in meters; the transparent stroke leaves only the filled area visible.
        CircleOptions markerCircle = new CircleOptions()
                .center(latLng)
                .radius(240)
                .strokeColor(Color.TRANSPARENT)
                .fillColor(Color.parseColor("#1A0007b3"))
                .strokeWidth(1);
        googleMap.addCircle(markerCircle);

        // Centers first and then sets the zoom, as two separate camera moves.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(16));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The Play Services warning result is only logged and has no further effect.
            case REQUEST_CODES.PLAY_SERVICES_WARNING:
                Log.d("LOCATION", "Resposta do alerta do Play Services - resultCode: " + resultCode);
                break;
            case REQUEST_CODES.LOCATION_SETTINGS_CHANGE:
                Log.d("LOCATION", "Resposta do alerta para mudança na configuração de localização - resultCode: " + resultCode);
                // Any code other than RESULT_OK, including the user backing out, counts as a
                // refusal.
                if (resultCode == Activity.RESULT_OK) {
                    userActions.authorizeLocationSettingsChange();
                } else {
                    userActions.forbidLocationSettingsChange();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Handles the clear, confirm and auto-location buttons, whose clicks the view injector sends
     * here.
     */
    @OnClick({R.id.ibutton_location_clear, R.id.button_location_change, R.id.ibutton_location_auto})
    public void onClickEvent(View v) {
        switch (v.getId()) {
            case R.id.ibutton_location_clear:
                // Clears the text, focuses the box and raises the keyboard so the user can type a
                // new search at once.
                searchView.getText().clear();
                searchView.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                break;
            case R.id.ibutton_location_auto:
                userActions.setAutoLocation();
                break;
            case R.id.button_location_change:
                // Returns data only when a place has been marked; otherwise the screen closes
                // without setResult, so the caller gets RESULT_CANCELED.
                if (marker != null) {
                    LatLng position = marker.getPosition();

                    // Reuses the launching intent as the result, so the caller also gets back
                    // whatever extras it first sent, along with the new values.
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra(EXTRAS.LATITUDE, position.latitude);
                    resultIntent.putExtra(EXTRAS.LONGITUDE, position.longitude);
                    // Uses the tag, the last geocoded address, and not the box text, which may
                    // hold a half-typed search.
                    String address = ((String) searchView.getTag());
                    resultIntent.putExtra(EXTRAS.ADDRESS, address);
                    resultIntent.putExtra(EXTRAS.ZIP_CODE, getIntent().getStringExtra(EXTRAS.ZIP_CODE));
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                } else {
                    // Ação neutra
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the adapter on each call, so the dropdown shows only the latest batch of
     * suggestions.
     */
    @Override
    public void showSuggestions(@NonNull List<String> addresses) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, addresses);
        searchView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The rows of simple_dropdown_item_1line are TextViews, so the cast holds, and picking a
        // suggestion submits it as a search.
        userActions.submitSearch(((TextView) view).getText().toString());
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * Null until createGoogleApiClient has run.
     */
    @Nullable
    @Override
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    @Override
    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    @Override
    public void registerReceiver() {
        geocoderReceiver = new GeocoderReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(geocoderReceiver, geocoderReceiver.filter);

        // Uses googleMap, so setGoogleMap must come first; the map and search listeners are
        // attached here too, so typing and long-presses do nothing before this call.
        googleMap.setOnMapLongClickListener(this);
        searchView.setOnItemClickListener(this);
        searchView.addTextChangedListener(new AddressTextWatcher());
        searchView.setOnEditorActionListener(new SearchActionEvent());
    }

    /**
     * A long-press does the same as a found search result: it marks the point, then starts a
     * reverse lookup to fill in its address.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        Location selectedLocation = new Location(GoogleMap.class.getName());
        selectedLocation.setLatitude(latLng.latitude);
        selectedLocation.setLongitude(latLng.longitude);

        showMapMarker(selectedLocation);
        showAddress(selectedLocation);
    }

    /**
     * Paired with onStart, which reconnects the client on the way back.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    protected void onDestroy() {
        userActions.stopLocationUpdates();
        // Unregisters only if registerReceiver ran.
        if(geocoderReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(geocoderReceiver);
        }
        super.onDestroy();
    }

    /**
     * Receives the service's results and moves them into the UI on the main thread.
     */
    private final class GeocoderReceiver extends BroadcastReceiver {
        final IntentFilter filter = new IntentFilter();

        private GeocoderReceiver() {
            super();
            filter.addAction(ACTIONS.BROADCAST_ADDRESS);
            filter.addAction(ACTIONS.BROADCAST_LOCATION);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTIONS.BROADCAST_ADDRESS:
                    String address = intent.getExtras().getString(GeocoderIntentService.EXTRAS.ADDRESS);
                    String zipCode = intent.getExtras().getString(GeocoderIntentService.EXTRAS.ZIP_CODE);
                    // The service sends "" when the lookup fails, so an empty or missing address
                    // shows a toast and keeps the previous address.
                    if (address != null && !address.isEmpty()) {
                        Intent i = getIntent();
                        i.putExtra(EXTRAS.ADDRESS, address);
                        i.putExtra(EXTRAS.ZIP_CODE, zipCode);

                        showAddress();
                    } else {
                        Toast.makeText(LocationActivity.this, "Não foi possível exibir o endereço da sua localização atual.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case ACTIONS.BROADCAST_LOCATION:
                    Location location = intent.getExtras().getParcelable(GeocoderIntentService.EXTRAS.LOCATION);
                    // A null location means the forward lookup failed or found nothing.
                    if (location != null) {
                        showMapMarker(location);
                        showAddress(location);
                    } else {
                        Toast.makeText(LocationActivity.this, "Endereço não encontrado.", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * Triggers a suggestion lookup after a fixed number of edits, not on every keystroke.
     */
    private final class AddressTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every change counts, including text set by showAddress() and the clear button, not
            // only typed keys.
            ++charCount;
            // From the sixth change on, and only while the client is connected, the whole current
            // text is sent and the count starts again from zero.
            if (charCount >= 6 && googleApiClient != null && googleApiClient.isConnected()) {
                charCount = 0;
                userActions.typeAddress(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Pressing Done on the keyboard submits the typed text as a search.
     */
    private final class SearchActionEvent implements TextView.OnEditorActionListener {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    userActions.submitSearch(v.getText().toString());
                    break;
            }
            // Returning false lets the default editor-action handling still run after the search
            // is submitted.
            return false;
        }

    }
}
