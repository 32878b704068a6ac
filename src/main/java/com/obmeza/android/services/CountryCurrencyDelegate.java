/*
 * Looks up the currency code and locale string for a country code in a Realm-backed store and
 * returns them in a new CountryCurrencyInfo carrying the requested country code, or null when the
 * store has no entry.
 */
package com.obmeza.android.services;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obmeza.android.datasource.CountryCurrencyStore;
import com.obmeza.android.datasource.realm.RealmCountryCurrencyStore;
import com.obmeza.android.models.CountryCurrencyInfo;

public class CountryCurrencyDelegate {

    @Nullable
    public CountryCurrencyInfo getCountryCurrencyInfo(String countryCode, Context context) {
        CountryCurrencyStore store = new RealmCountryCurrencyStore(context);
        CountryCurrencyInfo countryCurrencyInfo = null;
        CountryCurrencyInfo currencyCode = store.getCurrencyCode(countryCode);
        if (currencyCode != null) {
            countryCurrencyInfo = new CountryCurrencyInfo(countryCode, currencyCode.getCurrencyCode(),
                    currencyCode.getLocaleString());
        }
        // A new store is opened on every call, so it is closed on both the found and not-found
        // paths before returning.
        store.closeResources();
        return countryCurrencyInfo;
    }
}
