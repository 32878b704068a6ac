/*
 * Base for map screens: looks up the GoogleMap held by the layout's map fragment and reports map
 * failures with a long toast.
 */
package com.obmeza.android.ui.activities;

import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.obmeza.android.R;

public abstract class LetGoMapActivity extends DrawableBase {

	@Nullable
	protected GoogleMap getGoogleMap() {
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// getMap returns null while the map is not ready, hence the nullable result; the map
		// fragment itself must be in the layout.
		GoogleMap map = mapFragment.getMap();
		return map;
	}

	protected void showMapLoadingError() {
		int resIdString;
		// A Play services problem is reported first, since the map cannot load without them.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) != ConnectionResult.SUCCESS) {
			resIdString = R.string.google_play_service_error_toast;
		} else {
			resIdString = R.string.error_map;
		}
		Toast.makeText(getApplicationContext(), resIdString, Toast.LENGTH_LONG).show();
	}
}
