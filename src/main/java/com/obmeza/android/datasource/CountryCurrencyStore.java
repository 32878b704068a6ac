/*
 * Abstract lookup from a country code to its currency info, which may be null. It holds a Context
 * for subclasses, which also define how their resources are released.
 */
package com.obmeza.android.datasource;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obmeza.android.models.CountryCurrencyInfo;

public abstract class CountryCurrencyStore {

    final Context context;

    public CountryCurrencyStore(Context context) {
        this.context = context;
    }

    public abstract void closeResources();

    @Nullable
    public abstract CountryCurrencyInfo getCurrencyCode(String countryCode);

}
