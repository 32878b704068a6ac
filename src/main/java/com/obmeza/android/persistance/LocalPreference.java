package com.obmeza.android.persistance;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the app's small preference stores: each subclass keeps its values in its own
 * preferences file and decides in {@link #persist(String, Object)} how a value is written.
 */
public abstract class LocalPreference {

    protected final SharedPreferences sharedPreferences;

    protected LocalPreference(String name, Context context) {
        this.sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Writes one value under the given key; the subclass knows which type each key holds.
     */
    protected abstract void persist(String key, Object value);

    protected void delete(String key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Removes every value of this preferences file.
     */
    public void clear() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
