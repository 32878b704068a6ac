/*
 * Keys and defaults for the app's preference file: distance unit codes ML and KM with ML as
 * default, plus keys for location, address, session token and search parameters.
 */
package com.obmeza.android.utils;

public class PreferenceConstants {
    public static final String LOCATION_PREFERENCE = "LOCATION_PREF";
    public static final String DEFAULT_DISTANCE_TYPE = "ML";
    public static final String DISTANCE_TYPE_ML = "ML";
    public static final String DISTANCE_TYPE_KM = "KM";
    public static final String DISTANCE_TYPE_PREF = "distance_type";
    public static String PREF_FILENAME = "com.obmeza.android.PREFERENCES";
    public static final String PREF_ADDRESS = "address";
    public static String SESSION_TOKEN = "SESSION_TOKEN";
    public static String SEARCH_PARAMS = "SEARCH_PARAMS";

}
