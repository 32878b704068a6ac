package com.obmeza.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmeza.android.models.SearchParameters;

import timber.log.Timber;

/**
 * Shared preferences helper methods class.
 */
public class SharedPreferencesHelper {

    /**
     * Get distance type from the preferences.
     *
     * @param context Context.
     * @return Miles or Kilometers.
     */
    public static String loadDistanceType(Context context) {
        // Falls back to "ML" when no distance type has been saved.
        return getStringFromSharedPrefs(context, "ML", "distance_type");
    }

    /**
     * Save distance type to the preferences.
     *
     * @param context      Context.
     * @param distanceType Selected distance type.
     */
    public static void saveDistanceType(Context context, String distanceType) {
        saveStringPref(context, distanceType, "distance_type");
    }

    /**
     * Save a string preference.
     *
     * @param context   Context.
     * @param value     Value of the key.
     * @param keyString key reference of the value to be saved.
     */
    public static void saveStringPref(Context context, String value, String keyString) {
        SharedPreferences sharedPref = context.getSharedPreferences(PreferenceConstants.PREF_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(keyString, value);
        // commit writes synchronously on the calling thread; a null value stores null under the
        // key.
        editor.commit();
    }

    /**
     * Load saved search parameters.
     *
     * @param context Context.
     * @return saved search parameters.
     */
    public static SearchParameters loadSearchParameters(Context context) {

        // With no stored entry, null is passed to fromJSON, which is expected to return null in
        // that case.
        String searchParamsJSON = getStringFromSharedPrefs(context, null, PreferenceConstants.SEARCH_PARAMS);
        SearchParameters searchParameters = SearchParameters.fromJSON(searchParamsJSON);
        // Callers therefore never receive null from this method.
        if (searchParameters == null) { //if there were no previous search parameters, use an empty object
            searchParameters = new SearchParameters();
        }
        return searchParameters;
    }

    /**
     * Get string from the shared preferences.
     *
     * @param context      Context.
     * @param defaultValue Default value to be returned.
     * @param keyName      Key name to be queried from shared prefs.
     * @return The string value.
     */
    public static String getStringFromSharedPrefs(Context context, String defaultValue, String keyName) {
        SharedPreferences sharedPref = context.getSharedPreferences(PreferenceConstants.PREF_FILENAME, Context.MODE_PRIVATE);
        String defaultVal = defaultValue;
        return sharedPref.getString(keyName, defaultVal);
    }

    /**
     * Save last search parameters.
     *
     * @param context          Context.
     * @param searchParameters Search params to be saved.
     */
    public static void saveSearchParameters(Context context, SearchParameters searchParameters) {
        // A null argument is ignored, so it never clears stored parameters; use
        // resetSearchParameters for that.
        if (searchParameters != null) {
            // The first argument is a format string, so the parameters object is passed as a
            // format argument.
            Timber.d("SearchLog %s", searchParameters);
            String searchParamsJSON = searchParameters.toJSON();
            SharedPreferencesHelper.saveStringPref(context, searchParamsJSON, PreferenceConstants.SEARCH_PARAMS);
        }
    }

    /**
     * Reset the user's search parameters.
     *
     * @param context Context.
     */
    public static void resetSearchParameters(Context context) {
        // Removes only the search parameters key; other preferences in the same file stay.
        SharedPreferences sharedPref = context.getSharedPreferences(PreferenceConstants.PREF_FILENAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(PreferenceConstants.SEARCH_PARAMS);
        editor.commit();
    }
}
