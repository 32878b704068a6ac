package com.obmeza.android.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Currency;
import java.util.Locale;

/**
 * The currency used in a country, with the locale ("pt_BR") whose format prices are shown in.
 * Any part may be null when only the currency code is known, e.g. for a product being edited.
 */
public class CountryCurrencyInfo {

    private static final String DEFAULT_COUNTRY_CODE = "BR";
    private static final String DEFAULT_CURRENCY_CODE = "BRL";
    private static final String DEFAULT_LOCALE = "pt_BR";
    private static final String DEFAULT_CURRENCY_SYMBOL = "R$";

    private final String countryCode;
    private final String currencyCode;
    private final String localeString;
    private final String currencySymbol;

    public CountryCurrencyInfo(@Nullable String countryCode, @Nullable String currencyCode,
                               @Nullable String localeString) {
        this(countryCode, currencyCode, localeString, null);
    }

    public CountryCurrencyInfo(@Nullable String countryCode, @Nullable String currencyCode,
                               @Nullable String localeString, @Nullable String currencySymbol) {
        this.countryCode = countryCode;
        this.currencyCode = currencyCode;
        this.localeString = localeString;
        this.currencySymbol = currencySymbol;
    }

    /**
     * Brazil's real, for when no saved or looked-up currency is available.
     */
    @NonNull
    public static CountryCurrencyInfo createDefaultCountryCurrencyInfo() {
        return new CountryCurrencyInfo(DEFAULT_COUNTRY_CODE, DEFAULT_CURRENCY_CODE, DEFAULT_LOCALE,
                DEFAULT_CURRENCY_SYMBOL);
    }

    @Nullable
    public String getCountryCode() {
        return countryCode;
    }

    @Nullable
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Locale as language and country joined by '_', e.g. "pt_BR".
     */
    @Nullable
    public String getLocaleString() {
        return localeString;
    }

    /**
     * The symbol given at creation, or else the one of the currency code as written in this
     * info's locale (falling back to the code itself when the code is unknown).
     */
    @Nullable
    public String getCurrencySymbol() {
        if (currencySymbol != null || currencyCode == null) {
            return currencySymbol;
        }
        try {
            return Currency.getInstance(currencyCode).getSymbol(toLocale());
        } catch (IllegalArgumentException e) {
            return currencyCode;
        }
    }

    private Locale toLocale() {
        if (localeString == null) {
            return Locale.getDefault();
        }
        String[] parts = localeString.split("_");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    @Override
    public String toString() {
        return "CountryCurrencyInfo{" +
                "countryCode='" + countryCode + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", localeString='" + localeString + '\'' +
                ", currencySymbol='" + currencySymbol + '\'' +
                '}';
    }
}
