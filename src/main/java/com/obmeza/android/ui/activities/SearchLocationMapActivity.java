/*
 * Shows a map where the user picks a location and returns it to the caller. onCreate reads an
 * optional starting latitude, longitude and formatted address from the launching intent and builds
 * the map around that start point. The formatted address is kept in a field that updateData
 * overwrites whenever a new address arrives. Pressing the validate item sends back the marker
 * position and that address as result extras, then closes the screen.
 */
package com.obmeza.android.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.obmeza.android.R;
import com.obmeza.android.models.ExtendedAddress;

import timber.log.Timber;

public class SearchLocationMapActivity extends LocationMapActivity{

	
    /**
     * Keys for the result intent, with toString giving the extra name. They match IntentExtras
     * string for string, so a returned result can be passed straight back in as the next start
     * point.
     */
    public enum ResultExtras {
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        FORMATTED_ADDRESS("formatted_address");

        private String mName;

        ResultExtras(String name) {
            this.mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
    
    public enum IntentExtras {
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        FORMATTED_ADDRESS("formatted_address");

        private String mName;

        IntentExtras(String name) {
            this.mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * Starts as the address from the intent, or empty when none was given. It is replaced by each
     * address passed to updateData and is the value returned on validation.
     */
    protected String mFormattedAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean hasFinished) {
    	// The whole setup is skipped when the base class reports hasFinished, but the toolbar icon
    	// below is still set.
    	if (!hasFinished) {
    		findLocation = false;
    		setAutocomplete();
    		showBackIconAndHideDrawerButton(R.drawable.ic_back_black);
    		Intent intent = getIntent();
    		LatLng latLng = null;
    		String formattedAddress = "";
    		if (intent != null) {
    			if (intent.hasExtra(IntentExtras.LATITUDE.toString())
    					&& intent.hasExtra(IntentExtras.LONGITUDE.toString())) {
    				
    				
	                // Double.MIN_VALUE serves as the missing marker. If either coordinate comes
	                // back as that value, latLng stays null and the map is initialised without a
	                // start point.
	                double latitude = intent.getDoubleExtra(IntentExtras.LATITUDE.toString(), Double.MIN_VALUE);
	                double longitude = intent.getDoubleExtra(IntentExtras.LONGITUDE.toString(), Double.MIN_VALUE);
	                
	                if (latitude != Double.MIN_VALUE && longitude != Double.MIN_VALUE) {
	                    latLng = new LatLng(latitude, longitude);
	                }
    			}
                if (intent.hasExtra(IntentExtras.FORMATTED_ADDRESS.toString())) {
                    formattedAddress = intent.getStringExtra(IntentExtras.FORMATTED_ADDRESS.toString());
                }
    		}

    		mFormattedAddress = formattedAddress;
	        
	        
	        // An InflateException is only logged, while a NullPointerException from map creation
	        // is logged and also shown to the user as a toast.
	        try {
	            initializeMap(latLng);
	        }
	        catch (InflateException e) {
	            Timber.e(e, "onCreate");
	        } catch (NullPointerException e) {
	            // Map creation failed; tell the user instead of crashing.
	            Timber.e(e, "onCreate");
	            Toast.makeText(this, getString(R.string.google_play_service_error_toast), Toast.LENGTH_LONG).show();
	        }
    	}
        // Any failure here, such as a missing toolbar view, is ignored and leaves the default
        // navigation icon in place.
        try {
			toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
    		toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
    		
		} catch (Exception e) {
			
		}
    }
    
    @Override
    protected void setContentView() {
    	setContentView(R.layout.activity_search_location);
    }
    
    /**
     * Settings, the loaded callback and the click listener are wired only if getGoogleMap returned
     * a map. Otherwise the loading error is shown and the map gets no listeners.
     */
    private void initializeMap(LatLng latLng) {
        map = getGoogleMap();
        if (map != null) {
        	setMapUiSettings();
        	setMapLoadedCallback(latLng);
        	setOnMapClickListener();
        	MapsInitializer.initialize(this);
        }
        else {
            showMapLoadingError();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        if (id == R.id.validate) {
            Intent intent = new Intent();
        	// With no marker, no result is set, so the caller receives the default cancelled
        	// result. The screen closes in both cases.
        	if (map_marker != null) {
    	    	LatLng latlng = map_marker.getPosition();
            	intent.putExtra(ResultExtras.LATITUDE.toString(),
            			latlng.latitude);
            	intent.putExtra(ResultExtras.LONGITUDE.toString(),
            			latlng.longitude);
            	intent.putExtra(ResultExtras.FORMATTED_ADDRESS.toString(),
            			mFormattedAddress);
                setResult(RESULT_OK, intent);
        	}
        	finish();
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void updateData(ExtendedAddress extendedAddress) {
    	mFormattedAddress = extendedAddress.getFormatted_address();
    }
}
