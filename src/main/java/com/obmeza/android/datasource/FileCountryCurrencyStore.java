package com.obmeza.android.datasource;

import android.content.Context;

import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.utils.JsonTools;

/**
 * Reads currency data through JsonTools on each lookup and keeps no state beyond the context.
 */
public class FileCountryCurrencyStore extends CountryCurrencyStore {

    public FileCountryCurrencyStore(Context context) {
        super(context);
    }

    /*

    DataSource pattern, to decouple the access to the Country Currency, and the real storage.
    This implementation reads the Country Currency through JsonTools.
    An other implementation could use a phone local store, or a remote API

     */

    @Override
    public CountryCurrencyInfo getCurrencyCode(String countryCode) {
        // Each call goes straight to JsonTools, and nothing is cached here.
        return JsonTools.getCurrency(context, countryCode);
    }

    @Override
    public void closeResources() {
        // No resources to close
    }

}
