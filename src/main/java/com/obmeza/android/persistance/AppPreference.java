/*
 * Setters funnel through persist, which picks putInt or putString by key, while getters read
 * sharedPreferences directly with defaults of 0 and null; sharedPreferences and delete come from
 * LocalPreference, opened on the "obmeza-app" file.
 */
package com.obmeza.android.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Stores the app version code and the installation's user id in the "obmeza-app" preferences file.
 */
public class AppPreference extends LocalPreference {

    private static final String TAG = AppPreference.class.getSimpleName();
    private static final String PREF_VERSION_CODE = "version-code";
    private static final String PREF_INSTALL = "user-installation";

    public AppPreference(Context context) {
        super("obmeza-app", context);
    }

    @Override
    protected void persist(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (key) {
            case PREF_VERSION_CODE:
                editor.putInt(key, (Integer) value);
                break;
            case PREF_INSTALL:
                editor.putString(key, value.toString());
                break;
        }
        editor.apply();
    }

    public int getVersionCode() {
        // 0 means no version code has been stored yet.
        return sharedPreferences.getInt(PREF_VERSION_CODE, 0);
    }

    public void setVersionCode(int code) {
        persist(PREF_VERSION_CODE, code);
    }

    @Nullable
    public String getUserInstallation() {
        return sharedPreferences.getString(PREF_INSTALL, null);
    }

    public void setUserInstallation(@NonNull String userId) {
        Log.d(TAG, "Nova instalal\u00e7ao: " + userId);
        persist(PREF_INSTALL, userId);
    }

    public void clearUserInstallation() {
        delete(PREF_INSTALL);
    }
}
