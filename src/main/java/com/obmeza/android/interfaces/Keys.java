/*
 * Fixed string keys for fields such as country, city, address, postal code and online payment
 * counts; interface fields are implicitly public, static and final.
 */
package com.obmeza.android.interfaces;

public interface Keys {
    public static final String KNOW_NAME = "knowName";
    public static final String ACTIVE = "active";
    public static final String STATE = "state";
    public static final String VERSION_MIN_ANDROID = "versionMinAndroid";
    public static final String COUNTRY = "country";
    public static final String CITY = "city";
    public static final String ADDRESS = "address";
    public static final String POSTAL_CODE = "postalCode";
    public static final String REGIONS = "regions";
    public static final String PRODUCTS_IN_ONLINE_PAYMENT_COUNT =
            "productsInOnlinePaymentCount";
    /**
     * The stored string puts Max before Count, unlike the constant name, so search by the string
     * when matching data.
     */
    public static final String PRODUCTS_IN_ONLINE_PAYMENT_COUNT_MAX =
            "productsInOnlinePaymentMaxCount";
}
