package com.obmeza.android.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obmeza.android.R;
import com.obmeza.android.models.CountryCurrencyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Null-safe readers for JSON fields, the GET that fetches JSON documents, and the lookups built on
 * them (location from the IP address, currency of a country).
 */
public final class JsonTools {

    private static final int TIMEOUT_MILLIS = 20000;

    private JsonTools() {
    }

    /**
     * The field as text (objects and arrays as their JSON text), or null when the object is null,
     * the key is missing or the value is JSON null.
     */
    @Nullable
    public static String getStringForJsonObj(@Nullable JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null || jsonObject.isNull(key)) {
            return null;
        }
        return jsonObject.opt(key).toString();
    }

    /**
     * The field as a number, or null when it is missing, null or not numeric.
     */
    @Nullable
    public static Double getJsonDouble(@Nullable JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null || jsonObject.isNull(key)) {
            return null;
        }
        double value = jsonObject.optDouble(key);
        return Double.isNaN(value) ? null : value;
    }

    /**
     * The field as an int (numeric text is accepted), or 0 when it is missing or not numeric.
     */
    public static int getJsonInt(@Nullable JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null) {
            return 0;
        }
        return jsonObject.optInt(key, 0);
    }

    /**
     * The field as a boolean ("true"/"false" text is accepted), or false when missing.
     */
    public static boolean getBooleanFromJsonObj(@Nullable JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null) {
            return false;
        }
        return jsonObject.optBoolean(key, false);
    }

    /**
     * The nested object, or null when it is missing or not an object.
     */
    @Nullable
    public static JSONObject getJsonObject(@Nullable JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null) {
            return null;
        }
        return jsonObject.optJSONObject(key);
    }

    /**
     * Body of a GET of url, or null without a connection, on a network error or an error status.
     * Runs on the calling thread, which must not be the main thread.
     */
    @Nullable
    public static String getJsonStringFromUrl(Context context, URL url) {
        if (url == null) {
            return null;
        }
        if (context != null && !new ConnectionDetector(context).isConnectingToInternet()) {
            Timber.w("getJsonStringFromUrl : no connection for %s", url);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                Timber.w("getJsonStringFromUrl : %s answered %d", url, status);
                return null;
            }
            StringBuilder sb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
            } finally {
                reader.close();
            }
            return sb.toString();
        } catch (IOException e) {
            Timber.e(e, "getJsonStringFromUrl : %s", url);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The approximate location of this device from its IP address, as the JSON text that
     * ShortAddress reads ({latitude, longitude, country_code, city, zipcode}); null on failure.
     */
    @Nullable
    public static String getIpLocationJsonString(Context context) throws MalformedURLException {
        URL url = new URL(context.getString(R.string.ip_location_url));
        return getJsonStringFromUrl(context, url);
    }

    /**
     * Currency of the country with the given ISO 3166 code, with the locale to format prices in:
     * the device language when it is spoken in that country, else the first locale the system
     * knows for it. Null for an unknown country or one without a currency.
     */
    @Nullable
    public static CountryCurrencyInfo getCurrency(Context context, String countryCode) {
        if (countryCode == null || countryCode.trim().isEmpty()) {
            return null;
        }
        String country = countryCode.trim().toUpperCase(Locale.US);
        String deviceLanguage = context.getResources().getConfiguration().locale.getLanguage();

        Locale match = null;
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!country.equals(locale.getCountry()) || !locale.getVariant().isEmpty()) {
                continue;
            }
            if (locale.getLanguage().equals(deviceLanguage)) {
                match = locale;
                break;
            }
            if (match == null) {
                match = locale;
            }
        }
        if (match == null) {
            match = new Locale("", country);
        }

        Currency currency;
        try {
            currency = Currency.getInstance(new Locale(match.getLanguage(), country));
        } catch (IllegalArgumentException e) {
            Timber.w("getCurrency : unknown country %s", country);
            return null;
        }
        if (currency == null) {
            return null;
        }
        String localeString = match.getLanguage().isEmpty() ? "" : match.getLanguage() + "_" + country;
        return new CountryCurrencyInfo(country, currency.getCurrencyCode(), localeString);
    }
}
