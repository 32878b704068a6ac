/*
 * Builds a ShortAddress from JSON, given either a parsed object or its text, and copies the
 * coordinates, country, city and zip code into the inherited address fields.
 */
package com.obmeza.android.models;

import android.support.annotation.Nullable;

import com.obmeza.android.utils.JsonTools;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShortAddress extends ExtendedAddress {

    /**
     * The JSON keys differ from the setter names: "country_code" fills the country, "city" the
     * locality and "zipcode" the postal code.
     */
    public static ShortAddress obtain(JSONObject jsonObj) {
        ShortAddress address = new ShortAddress();
        address.setLatitude(JsonTools.getJsonDouble(jsonObj, "latitude"));
        address.setLongitude(JsonTools.getJsonDouble(jsonObj, "longitude"));
        address.setCountry(JsonTools.getStringForJsonObj(jsonObj, "country_code"));
        address.setLocality(JsonTools.getStringForJsonObj(jsonObj, "city"));
        address.setPostal_code(JsonTools.getStringForJsonObj(jsonObj, "zipcode"));
        return address;
    }

    public static ShortAddress obtainShortAddress(@Nullable String shortAddress) throws MalformedURLException, JSONException {
        // A null string gives a null address. Text that is not valid JSON makes the JSONObject
        // constructor throw JSONException.
        ShortAddress address = shortAddress == null ? null : ShortAddress.obtain(new JSONObject(shortAddress));
        return address;
    }


}
