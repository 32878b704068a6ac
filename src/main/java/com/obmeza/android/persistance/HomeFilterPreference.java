/*
 * Remembers one integer category id in the "home-filter" preferences file, written through persist
 * and read back with 0 when nothing was saved.
 */
package com.obmeza.android.persistance;

import android.content.Context;
import android.content.SharedPreferences;

public class HomeFilterPreference extends LocalPreference {

    private static final String PREF_CATEGORY_ID = "category-id-int";

    public HomeFilterPreference(Context context) {
        super("home-filter", context);
    }

    @Override
    protected void persist(String key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (key) {
            case PREF_CATEGORY_ID:
                editor.putInt(key, (Integer) value);
                break;
        }
        editor.apply();
    }

    public int getCategoryId() {
        return sharedPreferences.getInt(PREF_CATEGORY_ID, 0);
    }

    public void setCategoryId(int id) {
        persist(PREF_CATEGORY_ID, id);
    }
}
