/*
 * Map screen where the user chooses a new home location, which is saved to their Parse user
 * record. The map is centred on the user's stored "gpscoords" point when one exists. Each address
 * passed to updateData updates the in-memory CurrentUserLocation and saves to Parse in the
 * background. Validating compares the stored point with the one read at start to decide the result
 * code.
 */
package com.obmeza.android.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.obmeza.android.R;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.ExtendedAddress;
import com.obmeza.android.utils.ParseHandler;

import timber.log.Timber;

public class UserDetailsEditionLocationMapActivity extends LocationMapActivity{

	
	/**
	 * Custom result code sent when the stored location did not change, so callers see neither
	 * RESULT_OK nor the platform's cancel code.
	 */
	private static final int RESULT_CANCELED_OR_ERROR = 5;
	private ParseUser current_user;
	private ParseGeoPoint userGeopoint=null;

	@Override
	protected void onCreate(Bundle savedInstanceState, boolean hasFinished) {
		// Setup runs only when the base class has not finished, but the toolbar icon is set either
		// way, with any failure ignored.
		if (!hasFinished){
			findLocation = false;
			setAutocomplete();
			showBackIconAndHideDrawerButton(R.drawable.ic_back_black);
			try {
				initializeMap();
			} catch (InflateException e) {
	            Timber.e(e, "onCreate");
	        } catch (NullPointerException e) {
	            // Map creation failed; tell the user instead of crashing.
	            Timber.e(e, "onCreate");
	            Toast.makeText(this, getString(R.string.google_play_service_error_toast), Toast.LENGTH_LONG).show();
	        }
	    }
		try {
			toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
			toolbar.setNavigationIcon(R.mipmap.ic_back_pink);
		} catch (Exception e) {

		}
	}

	@Override
	protected void setContentView() { 
		setContentView(R.layout.activity_user_details_edition_location);
	}

	private void initializeMap() {

		map = getGoogleMap();

        if (map != null) {
			setMapUiSettings();

            current_user = ParseUser.getCurrentUser();
            // The point read here is also the baseline that setResultAndFinish compares against.
            // With no stored point, the map opens with no start position.
            userGeopoint = (ParseGeoPoint) current_user.getParseGeoPoint("gpscoords");
            LatLng my_position;

			if(userGeopoint!=null && userGeopoint instanceof ParseGeoPoint){
				my_position=new LatLng(userGeopoint.getLatitude(),userGeopoint.getLongitude());
				setMapLoadedCallback(my_position);
			}
			setOnMapClickListener();
        	MapsInitializer.initialize(this);
        }
        else {
            showMapLoadingError();
        }
    }

	/*Receives the selected location and saves it as the user's location*/
	@Override
	public void updateData(ExtendedAddress extendedAddress){
		// The local location is updated at once, before the Parse save completes. A failed save is
		// only logged, so the two can then differ.
		CurrentUserLocation locationManager = CurrentUserLocation.getInstance();
		locationManager.updateLocationData(extendedAddress.getLatitude(),
    			extendedAddress.getLongitude(), "UserLocationMap");

		ParseHandler.saveUserLocationToParseInTheBackground(extendedAddress, new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if(e==null)
					Toast.makeText(UserDetailsEditionLocationMapActivity.this, 
							getString(R.string.user_profile_toast_location_updated)
							, Toast.LENGTH_LONG).show();
				else
	    			Timber.e(e, "updateData: Error saving user location to parse");
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_details_edition_location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.validate) {
			setResultAndFinish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void setResultAndFinish() {
		// Reports RESULT_OK only if the saved geopoint now differs from the one at start. A
		// background save that has not finished yet still counts as unchanged. The user is read
		// here because current_user stays null when the map failed to load.
		ParseGeoPoint tempUserGeopoint = (ParseGeoPoint) ParseUser.getCurrentUser().getParseGeoPoint("gpscoords");
		if(tempUserGeopoint!=null && !tempUserGeopoint.equals(userGeopoint)) setResult(RESULT_OK);
        else setResult(RESULT_CANCELED_OR_ERROR);
		finish();
	}

	
	
	@Override
	public void showSettingsAlertIfNeeded(){
		
	}
	
	@Override
	public void onStart() {
        super.onStart();
        
	}

	@Override
	public void onStop() {
        super.onStop();
        
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
