/*
 * Runs a country-to-currency lookup on the IntentService worker thread, one intent at a time, and
 * posts the result on the shared bus as a CurrencyReadyEvent. The posted info is null when the
 * lookup finds no entry for the country code.
 */
package com.obmeza.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.CurrencyReadyEvent;
import com.obmeza.android.models.CountryCurrencyInfo;

import timber.log.Timber;

public class CurrencyService extends IntentService {

    public static final String COUNTRY_CODE_EXTRA = "country_code";

    private final CountryCurrencyDelegate countryCurrencyDelegate = new CountryCurrencyDelegate();

    public CurrencyService() {
        super("CurrencyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Timber.d("onHandleIntent");
        // An intent without extras posts no event at all; a missing country code extra still
        // reaches the lookup as null.
        if (extras != null) {

            String userCountryCode = extras.getString(COUNTRY_CODE_EXTRA);
            CountryCurrencyInfo countryCurrencyInfo = countryCurrencyDelegate.getCountryCurrencyInfo(userCountryCode, getApplicationContext());
            BusProvider.getInstance().post(new CurrencyReadyEvent(countryCurrencyInfo));
        }
    }
}
