/*
 * Turns a place id into an ExtendedAddress. doInBackground fetches the place details as JSON and
 * reads result.geometry.location for latitude and longitude. It gives those coordinates to
 * LocationExtractorDelegate and converts that delegate's JSON output into the address. Network and
 * JSON failures are logged and yield null. onPostExecute hands the result, null included, to the
 * activity if it still exists and is not finishing.
 */
package com.obmeza.android.tasks;

import android.os.AsyncTask;

import com.obmeza.android.location.LocationExtractorDelegate;
import com.obmeza.android.models.ExtendedAddress;
import com.obmeza.android.ui.activities.LocationMapActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GetPlaceDetails extends AsyncTask<Void, Void, ExtendedAddress> {

    private final String mPlaceID;
    private final WeakReference<LocationMapActivity> activityWeakReference;

    /**
     * The second argument is the place id sent in the request.
     */
    public GetPlaceDetails(LocationMapActivity locationMapActivity, String mapImpressionPlace) {
        this.mPlaceID = mapImpressionPlace;
        this.activityWeakReference = new WeakReference<LocationMapActivity>(locationMapActivity);
    }

    @Override
    protected ExtendedAddress doInBackground(Void... params) {
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            String url_to_call ="https://api.service-host.example/index_alpha.php?token=YOUR_API_TOKEN&api_type=details&input="
                    + URLEncoder.encode(mPlaceID, "utf8");
            URL url = new URL(url_to_call);
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads up to 1024 chars at a time until read returns -1 at end of stream, appending
            // only the chars actually read.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            in.close();
        } catch (MalformedURLException e) {
            Timber.e(e, "Error processing Places API URL");
        } catch (IOException e) {
            Timber.e(e, "Error connecting to Places API");
        } finally {
            // Runs both on success and on every caught error, so the connection is released either
            // way.
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (jsonResults != null) {
            try {
                // Create a JSON object hierarchy from the results
                JSONObject jsonObj = new JSONObject(jsonResults.toString());
                // Each getJSONObject or getDouble call throws JSONException when its key is
                // absent, which also ends in null.
                JSONObject resultsJson = jsonObj.getJSONObject("result");
                JSONObject geometryJson = resultsJson.getJSONObject("geometry");
                JSONObject location = geometryJson.getJSONObject("location");
                Double lat = location.getDouble("lat");
                Double lng = location.getDouble("lng");

                if (lat != null && lng != null) {

                    // The coordinates alone seed the delegate. Its getJsonResults output is passed
                    // as text to getAmbatanaAddress, whose return value becomes the task result.
                    LocationExtractorDelegate locationExtractorDelegate =
                            new LocationExtractorDelegate(lat, lng);
                    //now extract the address
                    String json = locationExtractorDelegate.getJsonResults().toString();
                    return locationExtractorDelegate.getAmbatanaAddress(json);
                }
            } catch (JSONException e) {
                Timber.e(e, "doInBackground");
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(ExtendedAddress result) {

        if (activityWeakReference != null) {
            LocationMapActivity activity = activityWeakReference.get();
            // Skips delivery when the activity was collected or is finishing, so no callback
            // reaches a closing screen.
            if (activity != null && !activity.isFinishing()) {
                activity.onLocationRetrieved(result);
            }
        }
    }
}
