package com.obmeza.android.datasource.cache;

import android.content.Context;
import android.support.annotation.Nullable;

import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.utils.SharedPreferencesHelper;

/**
 * Keeps the currency of the user's country in the app preferences, so screens have it without
 * waiting for CurrencyService.
 */
public class CountryCurrencyInfoCache {

    private static final String COUNTRY_CODE_PREF = "currency_country_code";
    private static final String CURRENCY_CODE_PREF = "currency_code";
    private static final String LOCALE_PREF = "currency_locale";

    public void saveCurrency(Context context, @Nullable CountryCurrencyInfo countryCurrencyInfo) {
        if (countryCurrencyInfo == null || countryCurrencyInfo.getCurrencyCode() == null) {
            return;
        }
        SharedPreferencesHelper.saveStringPref(context, countryCurrencyInfo.getCountryCode(), COUNTRY_CODE_PREF);
        SharedPreferencesHelper.saveStringPref(context, countryCurrencyInfo.getCurrencyCode(), CURRENCY_CODE_PREF);
        SharedPreferencesHelper.saveStringPref(context, countryCurrencyInfo.getLocaleString(), LOCALE_PREF);
    }

    /**
     * @return the saved currency, or null when none was saved yet
     */
    @Nullable
    public CountryCurrencyInfo loadSavedCurrency(Context context) {
        String currencyCode = SharedPreferencesHelper.getStringFromSharedPrefs(context, null, CURRENCY_CODE_PREF);
        if (currencyCode == null) {
            return null;
        }
        return new CountryCurrencyInfo(
                SharedPreferencesHelper.getStringFromSharedPrefs(context, null, COUNTRY_CODE_PREF),
                currencyCode,
                SharedPreferencesHelper.getStringFromSharedPrefs(context, null, LOCALE_PREF));
    }
}
