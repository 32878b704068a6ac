/*
 * Wraps one CountryCurrencyInfo in a public final field assigned once by the constructor.
 */
package com.obmeza.android.events;

import com.obmeza.android.models.CountryCurrencyInfo;

public class CurrencyReadyEvent {
    public final CountryCurrencyInfo currencyCode;

    public CurrencyReadyEvent(CountryCurrencyInfo code) {
        currencyCode = code;
    }
}
