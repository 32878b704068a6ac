package com.obmeza.android.datasource.realm;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.obmeza.android.datasource.CountryCurrencyStore;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.utils.JsonTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Country currency store kept on the phone as RLMCountryCurrencyInfo records, one per country,
 * shared by every instance of the process. A country that has no record yet is looked up once in
 * the country currency data (JsonTools, as FileCountryCurrencyStore does) and kept as a record.
 */
public class RealmCountryCurrencyStore extends CountryCurrencyStore {

    private static final List<RLMCountryCurrencyInfo> RECORDS = new ArrayList<RLMCountryCurrencyInfo>();

    /**
     * The context of the base class is not visible from this package, so it is kept here too.
     */
    private final Context storeContext;

    public RealmCountryCurrencyStore(Context context) {
        super(context);
        this.storeContext = context;
    }

    /**
     * @param countryCode two-letter ISO 3166 code in any case, e.g. "BR"; a three-letter one
     *                    ("BRA") is found once its country has a record
     */
    @Nullable
    @Override
    public CountryCurrencyInfo getCurrencyCode(String countryCode) {
        if (TextUtils.isEmpty(countryCode)) {
            return null;
        }
        RLMCountryCurrencyInfo record = findRecord(countryCode.trim());
        if (record == null) {
            record = createRecord(JsonTools.getCurrency(storeContext, countryCode));
        }
        return record == null ? null : new CountryCurrencyInfo(record.getCountryCodeAlpha2(),
                record.getCurrencyCode(), record.getDefaultLocale());
    }

    @Override
    public void closeResources() {
        // The records stay in memory for the next lookup; nothing is held open.
    }

    @Nullable
    private static RLMCountryCurrencyInfo findRecord(String countryCode) {
        synchronized (RECORDS) {
            for (RLMCountryCurrencyInfo record : RECORDS) {
                if (countryCode.equalsIgnoreCase(record.getCountryCodeAlpha2())
                        || countryCode.equalsIgnoreCase(record.getCountryCodeAlpha3())) {
                    return record;
                }
            }
        }
        return null;
    }

    @Nullable
    private static RLMCountryCurrencyInfo createRecord(@Nullable CountryCurrencyInfo info) {
        if (info == null || info.getCountryCode() == null || info.getCurrencyCode() == null) {
            return null;
        }
        synchronized (RECORDS) {
            RLMCountryCurrencyInfo record = findRecord(info.getCountryCode());
            if (record == null) {
                record = new RLMCountryCurrencyInfo();
                record.setId(RECORDS.size() + 1);
                record.setCountryCodeAlpha2(info.getCountryCode());
                record.setCountryCodeAlpha3(toAlpha3(info.getCountryCode()));
                record.setCurrencyCode(info.getCurrencyCode());
                record.setDefaultLocale(info.getLocaleString());
                RECORDS.add(record);
            }
            return record;
        }
    }

    @Nullable
    private static String toAlpha3(String alpha2) {
        try {
            return new Locale("", alpha2).getISO3Country();
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
