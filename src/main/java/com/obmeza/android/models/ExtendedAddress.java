/*
 * Converts a geocoding-style JSON reply into an address model. obtain reads the first entry of the
 * "results" array, copies its formatted address, and maps each address component onto a field or
 * an inherited setter, chosen by the component's first type. The caller's latitude and longitude
 * are stored as given rather than read from the JSON. A null reply, an empty "results" array, or a
 * JSONException outside the per-component loop makes obtain return null instead of a partial
 * object; an error inside one component is logged and the loop moves on.
 */
package com.obmeza.android.models;

import android.support.annotation.Nullable;

import com.obmeza.android.utils.JsonTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ExtendedAddress extends AmbatanaAddress {

    /**
     * Key names read from each component: the country component stores both forms, short_name
     * through setCountry and long_name in countryFull, while every other type reads only
     * long_name.
     */
    public static final String SHORT_NAME_FIELD = "short_name";
    public static final String LONG_NAME_FIELD = "long_name";
    private static final String TAG = ExtendedAddress.class.getSimpleName();

    /**
     * Each of these stays null unless a component whose first type matches its name is found; when
     * several components share that type, the last one in the array wins.
     */
    private String street_number;
    private String route;
    private String neighborhood;
    private String sublocality_level_1;
    private String administrative_area_level_4;
    private String administrative_area_level_3;
    private String administrative_area_level_2;
    private String administrative_area_level_1;
    private String countryFull;
    private String formatted_address;

    /**
     * Returns null for a null reply, an empty "results" array, or a failure reading the first
     * result's formatted_address, its address_components or any component object; otherwise
     * returns the filled object even if no component matched.
     */
    @Nullable
    public static ExtendedAddress obtain(@Nullable JSONObject jsonObj, double latitude, double longitude) {
        ExtendedAddress out = new ExtendedAddress();
        if (jsonObj == null) {
            Timber.w("jsonObject is null : ");
            out = null;
        } else {
            JSONArray resultsArr;
            try {
                resultsArr = jsonObj.getJSONArray("results");
                if (resultsArr == null || resultsArr.length() == 0) {
                    Timber.w("Empty array for address, jsonObj : " + jsonObj);
                    out = null;
                } else {
                    // Later results are ignored, so the outcome depends on the order in which the
                    // reply lists them.
                    JSONObject resultsObj = resultsArr.getJSONObject(0);
                    out.setFormatted_address(resultsObj.getString("formatted_address"));
                    JSONArray addr_components = resultsObj.getJSONArray("address_components");
                    out.setLatitude(latitude);
                    out.setLongitude(longitude);
                    for (int i = 0; i < addr_components.length(); i++) {
                        JSONObject addr_component = addr_components.getJSONObject(i);
                        try {
                            // Only the first entry of "types" chooses the field: a component typed
                            // ["country","political"] sets both country values, while one typed
                            // ["political","country"] matches no case and is dropped, as is any
                            // type without a case.
                            switch (addr_component.getJSONArray("types").getString(0)) {
                                case "street_number":
                                    out.street_number = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "route":
                                    out.route = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "neighborhood":
                                    out.neighborhood = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "sublocality_level_1":
                                    out.sublocality_level_1 = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "locality":
                                    out.setLocality(JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD));
                                    break;
                                case "administrative_area_level_4":
                                    out.administrative_area_level_4 = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "administrative_area_level_3":
                                    out.administrative_area_level_3 = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "administrative_area_level_2":
                                    out.administrative_area_level_2 = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "administrative_area_level_1":
                                    out.administrative_area_level_1 = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "country":
                                    out.setCountry(JsonTools.getStringForJsonObj(addr_component, SHORT_NAME_FIELD));
                                    out.countryFull = JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD);
                                    break;
                                case "postal_code":
                                    out.setPostal_code(JsonTools.getStringForJsonObj(addr_component, LONG_NAME_FIELD));
                                    break;
                            }
                        } catch (JSONException jsonExc) {
                            Timber.e(jsonExc, "Error getting 'types' from "+addr_component);
                        }
                    }
                }
            } catch (JSONException jsonExc) {
                Timber.e(jsonExc, "obtain : failed to get jsonArray 'results' from : "+jsonObj);
                out = null;
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "ExtendedAddress{" + super.toString() +
                "street_number='" + street_number + '\'' +
                ", route='" + route + '\'' +
                ", neighborhood='" + neighborhood + '\'' +
                ", sublocality_level_1='" + sublocality_level_1 + '\'' +
                ", administrative_area_level_4='" + administrative_area_level_4 + '\'' +
                ", administrative_area_level_3='" + administrative_area_level_3 + '\'' +
                ", administrative_area_level_2='" + administrative_area_level_2 + '\'' +
                ", administrative_area_level_1='" + administrative_area_level_1 + '\'' +
                ", countryFull='" + countryFull + '\'' +
                ", formatted_address='" + formatted_address + '\'' +
                '}';
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public String getFormatted_address() {
        return formatted_address;
    }
}
