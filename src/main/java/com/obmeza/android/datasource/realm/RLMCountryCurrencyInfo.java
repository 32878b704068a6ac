/*
 * Realm-stored record that links a country's two-letter and three-letter codes to a currency code
 * and a default locale string. Each field is reached only through its plain getter and setter, and
 * no method here checks or converts the values.
 */
package com.obmeza.android.datasource.realm;

import io.realm.RealmObject;

public class RLMCountryCurrencyInfo extends RealmObject {

    private int id;
    private String countryCodeAlpha2;
    private String countryCodeAlpha3;
    private String currencyCode;
    /**
     * Held as text only; nothing in this class parses it into a Locale.
     */
    private String defaultLocale;

    public int getId() {
        return id;
    }

    public String getCountryCodeAlpha2() {
        return countryCodeAlpha2;
    }

    public String getCountryCodeAlpha3() {
        return countryCodeAlpha3;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCountryCodeAlpha2(String countryCodeAlpha2) {
        this.countryCodeAlpha2 = countryCodeAlpha2;
    }

    public void setCountryCodeAlpha3(String countryCodeAlpha3) {
        this.countryCodeAlpha3 = countryCodeAlpha3;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setDefaultLocale(String defaultLocale) {
        this.defaultLocale = defaultLocale;
    }
}
