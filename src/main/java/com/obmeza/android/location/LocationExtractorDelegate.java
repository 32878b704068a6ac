/*
 * Fetches a reverse-geocoding reply over HTTP for one fixed pair of coordinates and parses it into
 * an extended address. Latitude and longitude are set once in the constructor. getJsonResults
 * builds the request URL from them and returns the raw body, and getAmbatanaAddress takes such a
 * body, parses it and passes the same coordinates to ExtendedAddress.obtain. Network and parse
 * errors are logged rather than thrown, so a failed fetch shows up as an empty string and then as
 * a null address.
 */
package com.obmeza.android.location;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmeza.android.models.ExtendedAddress;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LocationExtractorDelegate {

    public static final String GEOREVERSE_BASE_URL =
            "https://api.geo-service.example/index_alpha.php/?token=YOUR_API_TOKEN&api_type=georeverse&input=";
    public static final String URL_GEOREVERSE =
            "https://maps.googleapis.com/maps/api/geocode/json?sensor=false&latlng=";

    /**
     * These are boxed values, so a null coordinate is concatenated into the request URL as the
     * text "null".
     */
    public final Double latitude;

    public final Double longitude;

    public LocationExtractorDelegate(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Get AmbatanaAddress information from a location
     *
     * @param jsonResults JSON string results of the Ambatana API Address
     * @return the address, or null if it couldn't be obtained
     */
    @Nullable
    public ExtendedAddress getAmbatanaAddress(String jsonResults) {
        ExtendedAddress ambatanaAddress = null;
        try {
            // StringUtils.isEmpty is true for both null and "", so the empty string returned by a
            // failed fetch yields null here without a parse attempt.
            if (!StringUtils.isEmpty(jsonResults)) {
                JSONObject jsonObj = new JSONObject(jsonResults);
                if (jsonObj != null) {
                    ambatanaAddress = ExtendedAddress.obtain(jsonObj, latitude, longitude);
                }
            }
        } catch (JSONException e) {
            Timber.e(e, "Cannot process JSON results");
        }

        return ambatanaAddress;
    }

    @NonNull
    public String getJsonResults() {
        HttpURLConnection conn = null;
        InputStreamReader in = null;
        StringBuilder jsonResults = new StringBuilder();
        // The pair is built as "latitude,longitude", so 40.4 and -3.7 give "40.4,-3.7", and it is
        // appended to the base URL after its input= parameter.
        String latLong = latitude + "," + longitude;
        String url_api_georeverse = GEOREVERSE_BASE_URL + latLong;
        try {
            URL url = new URL(url_api_georeverse);
            conn = (HttpURLConnection) url.openConnection();
            in =
                    new InputStreamReader(conn.getInputStream());

            // Read the whole JSON response into jsonResults
            int read;
            char[] buff = new char[1024];
            // Reads in chunks of up to 1024 chars until end of stream; if an IOException
            // interrupts the loop, the characters already appended are still returned.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Timber.e(e, "Error processing Places API URL");
        } catch (IOException e) {
            Timber.e(e, "Error connecting to Places API URL");
        } finally {
            // Runs on success and failure alike, so the reader is closed and the connection
            // released even after an exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Timber.e(e, "Error closing Places API response");
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return jsonResults.toString();
    }
}
