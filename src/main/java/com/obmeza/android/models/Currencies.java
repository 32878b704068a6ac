/*
 * Deprecated immutable record of one currency and its country, built from an int id and a Parse
 * object whose five named columns fromParseObject reads.
 */
package com.obmeza.android.models;

import android.support.annotation.NonNull;

import com.parse.ParseObject;

/**
 * Every field is final and set only in the constructor, so an instance never changes after
 * creation.
 */
@Deprecated
public class Currencies {


    /**
     * Plain ISO 4217 code string held as a constant for callers; nothing in this class reads it.
     */
    public static final String DEFAULT_CURRENCY_STRING = "USD";
    private final String mObjectId;

    private final String mCurrencyName;
    private final String mCurrencyCode;
    private final String mCurrencyISO4217;
    private final String mCountry;
    private final String mCountryCode;
    private final int id;

    public Currencies(int id,String mObjectId, String mCurrencyName, String mCurrencyCode, String mCurrencyISO4217, String mCountry, String mCountryCode) {
        this.id = id;
        this.mObjectId = mObjectId;

        this.mCurrencyName = mCurrencyName;
        this.mCurrencyCode = mCurrencyCode;
        this.mCurrencyISO4217 = mCurrencyISO4217;
        this.mCountry = mCountry;
        this.mCountryCode = mCountryCode;
    }

    /**
     * Calls toString on each column value, so any null value throws NullPointerException and
     * nothing is built; the int argument becomes the id, while the Parse objectId is stored
     * separately.
     */
    public static Currencies fromParseObject(int inc, @NonNull final ParseObject csp) {
        return new Currencies(inc,
                                csp.getObjectId(),
                                csp.get("currency_name").toString(),
                                csp.get("currency_code").toString(),
                                csp.get("currency_iso4217").toString(),
                                csp.get("country").toString(),
                                csp.get("country_code").toString());
    }

    public int getId() {
        return id;
    }


    public String getmCurrencyCode() {
        return mCurrencyCode;
    }

    public String getmCurrencyISO4217() {
        return mCurrencyISO4217;
    }

    public String getmCountry() {
        return mCountry;
    }

    public String getmCountryCode() {
        return mCountryCode;
    }
}
