package com.obmeza.android.ui.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Suggestions for an AutoCompleteTextView while the user types a place. The typed text is sent
 * to the places proxy (the same host GetPlaceDetails asks for the details of a place), which
 * answers like the Places autocomplete service: {"predictions": [{"description", "place_id"}]}.
 * Row i shows the description of prediction i, and getPredsJsonArray().getJSONObject(i) gives
 * the prediction itself, e.g. its "place_id".
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    private static final String PLACES_AUTOCOMPLETE_URL =
            "https://api.service-host.example/index_alpha.php?token=YOUR_API_TOKEN&api_type=autocomplete&input=";

    private List<String> resultList = new ArrayList<String>();
    private JSONArray predsJsonArray = new JSONArray();

    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        return resultList.size();
    }

    @Override
    public String getItem(int index) {
        return resultList.get(index);
    }

    /**
     * The predictions behind the rows now shown, in the same order.
     */
    public JSONArray getPredsJsonArray() {
        return predsJsonArray;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Runs on the filter's worker thread, so the request may block here.
                FilterResults filterResults = new FilterResults();
                if (constraint != null && constraint.toString().trim().length() > 0) {
                    Predictions predictions = autocomplete(constraint.toString());
                    filterResults.values = predictions;
                    filterResults.count = predictions.descriptions.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list and the JSON array are swapped together on the UI thread, so a row
                // position always matches its prediction.
                if (results != null && results.count > 0) {
                    Predictions predictions = (Predictions) results.values;
                    resultList = predictions.descriptions;
                    predsJsonArray = predictions.json;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    private static Predictions autocomplete(String input) {
        Predictions predictions = new Predictions();

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            URL url = new URL(PLACES_AUTOCOMPLETE_URL + URLEncoder.encode(input, "utf8"));
            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream(), "UTF-8");

            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
            in.close();
        } catch (IOException e) {
            Timber.e(e, "Error connecting to Places API");
            return predictions;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            JSONArray json = jsonObj.optJSONArray("predictions");
            if (json != null) {
                for (int i = 0; i < json.length(); i++) {
                    predictions.descriptions.add(json.getJSONObject(i).getString("description"));
                }
                predictions.json = json;
            }
        } catch (JSONException e) {
            Timber.e(e, "Cannot process JSON results");
            predictions = new Predictions();
        }
        return predictions;
    }

    /**
     * The rows to show and the predictions they come from.
     */
    private static final class Predictions {
        List<String> descriptions = new ArrayList<String>();
        JSONArray json = new JSONArray();
    }
}
