/*
 * Keeps an attribution string and a long time value in the "event-tracking" preferences file.
 * Setters go through persist, which chooses the typed put by key; getters fall back to an empty
 * string and to 0 when nothing is saved.
 */
package com.obmeza.android.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

public class TrackingPreferences extends LocalPreference {

    private static final String PREF_ATTRIBUTION = "attribution";
    private static final String PREF_ATTRIBUTION_TIME = "attribution-time";


    public TrackingPreferences(Context context) {
        super("event-tracking", context);
    }

    @Override
    protected void persist(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (key) {
            case PREF_ATTRIBUTION_TIME:
                editor.putLong(key, (Long) value);
                break;
            case PREF_ATTRIBUTION:
                editor.putString(key, value.toString());
                break;
        }
        editor.apply();
    }

    public long getAttributionTime() {
        return sharedPreferences.getLong(PREF_ATTRIBUTION_TIME, 0);
    }

    public void setAttributionTime(long time) {
        persist(PREF_ATTRIBUTION_TIME, time);
    }

    @NonNull
    public String getAttribution() {
        return sharedPreferences.getString(PREF_ATTRIBUTION, "");
    }

    public void setAttribution(@NonNull String attribution) {
        persist(PREF_ATTRIBUTION, attribution);
    }
}
