/*
 * Abstract, Serializable base for a listed product: name, price and currency, distance, main
 * image, creation date and a numeric status code, plus mutable radius, bucket, Facebook id and
 * auth data. Besides accessors it turns the creation date into a "days ago" text and formats
 * prices. The static getFormattedPriceUsingCurrency picks a Locale from country info, then tries
 * the product's currency, a currency looked up for the country code, and finally USD, in that
 * order. The instance getFormattedPrice only rounds and groups a number in the device locale,
 * without a currency symbol.
 */
package com.obmeza.android.models;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.obmeza.android.services.CountryCurrencyDelegate;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

public abstract class AmbatanaProduct implements Serializable {
    public static final int PENDING_VALIDATION = 0;
    public static final int VALIDATED = 1;
    public static final int REFUSED = 2;

    /**
     * isSold counts only SOLD and SOLD_OLD; the online-payment and SOLD_AND_CHANGED codes do not
     * make it return true.
     */
    public static final int SOLD = 3;
    public static final int SOLD_OLD = 5;
    public static final int SOLD_ONLINE_PAYMENT_WAITING = 103;
    public static final int SOLD_ONLINE_PAYMENT_COMPLETE = 113;
    public static final int SOLD_AND_CHANGED = 93;
    public final String mainImage;
    public String price;
    private final String name;
    private final String currency;
    private final String distanceType;
    private final Double distance;
    /**
     * Supplied by the caller at construction and returned as given; nothing in this class computes
     * it.
     */
    private final String formattedPriceWithCurrency;
    public static final String DEFAULT_CURRENCY_CODE = "USD";
    private final String objectId;
    private final Date createdAt;
    private final int status;
    /**
     * Suffixes appended to the day count by getDateDifference; the singular form is used for 0 or
     * 1 days.
     */
    public static final String DATE_TEXT_SINGULAR = " dia atrás";
    public static final String DATE_TEXT_PLURAL = " dias atrás";
    private String facebookId;
    private JSONObject auth_data;
    private int radius;
    private int bucket;

    public void setBucket(int bucket) {
        this.bucket = bucket;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getBucket() {
        return bucket;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public JSONObject getAuth_data() {
        return auth_data;
    }

    public void setAuth_data(JSONObject auth_data) {
        this.auth_data = auth_data;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Source-retained marker on the status parameter; it lists no allowed values, so any int is
     * still accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Status{}

    public AmbatanaProduct(String object_id, String product_name, Date createdAt, String Currency, String Price, String distanceType, String mainImage, Double distance, @Status int status, String formattedPriceWithCurrency) {
        this.objectId = object_id;
        this.name = product_name;
        this.createdAt = createdAt;
        this.currency = Currency;
        this.price = Price;
        this.distanceType = distanceType;
        this.mainImage = mainImage;
        this.distance = distance;
        this.status = status;
        this.formattedPriceWithCurrency = formattedPriceWithCurrency;
    }

    /**
     * Rounds half up to the given number of decimals by scaling with a power of ten, e.g.
     * round(3.14159, 2): 314.159 rounds to 314, divided back gives 3.14. Negative places throw
     * IllegalArgumentException.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Counts whole days between createdAt and now, truncated by TimeUnit, e.g. 50 hours gives 2
     * and the plural suffix; 0 or 1 day, or a negative count for a future date, takes the
     * singular. Any exception, such as a null createdAt, yields null.
     */
    public String getDateDifference() {
        String date;

        try {
            Date scren = createdAt;
            Date sCurrent = new Date();

            long dateDifference = sCurrent.getTime() - scren.getTime();
            long difference = TimeUnit.DAYS.convert(dateDifference, TimeUnit.MILLISECONDS);

            if (difference > 1) {
                date = new String(difference + DATE_TEXT_PLURAL);
            } else {
                date = new String(difference + DATE_TEXT_SINGULAR);
            }
        } catch (Exception e) {
            date = null;
        }
        return date;
    }

    public boolean isPendingValidation() {
        return status == PENDING_VALIDATION;
    }

    /**
     * @param currencyInformationFromParse This file has data about the country and the corresponding local specific format.
     */
    @WorkerThread
    public static String getFormattedPriceUsingCurrency(@NonNull CountryCurrencyInfo currencyInformationFromParse,
                                                        final String productPrice,
                                                        @NonNull final String productCurrency,
                                                        @NonNull final Context context,
                                                        @Nullable final String productCountryCode) {
        String formattedCurrencyInLocale = null;
        // A null or non-numeric price throws here, before any fallback runs; the parsed value is
        // then rounded to whole units.
        double double_price = Double.parseDouble(productPrice);
        double_price = round(double_price, 0);
        String[] language;
        // Null info gives an empty array and the device default locale; "es_ES" splits into
        // language and country, a string without an underscore gives a language-only Locale, and
        // parts past the second are ignored.
        if (currencyInformationFromParse == null) {
            language = new String[0];
        } else {
            language = currencyInformationFromParse.getLocaleString().split("_");
        }
        Locale loc;
        switch (language.length) {
            case 0:
                loc = Locale.getDefault();
                break;
            case 1:
                loc = new Locale(language[0]);
                break;
            default:
                loc = new Locale(language[0], language[1]);
                break;
        }
        // This single NumberFormat is passed through every fallback; each getCurrencyString call
        // replaces its currency before formatting.
        NumberFormat nf = NumberFormat.getCurrencyInstance(loc);
        // A null currency goes straight to the fallback; an unknown code makes
        // Currency.getInstance throw, which is logged and also leads to the fallback.
        if (productCurrency == null) {
            formattedCurrencyInLocale = null;
        } else {
            try {
                formattedCurrencyInLocale = getCurrencyString(double_price, nf, productCurrency);
            } catch (Exception e) {
                Timber.e(e, "getFormattedPriceUsingCurrency");
            }

        }
        if (formattedCurrencyInLocale == null) {
            formattedCurrencyInLocale = getBackUpCurrency(context, productCountryCode, double_price, nf);
        }
        return formattedCurrencyInLocale;
    }

    /**
     * Second and third tries: looks up the currency for the product's country code, skipping the
     * lookup when the code is null or empty, and formats in USD when that yields nothing or
     * throws.
     */
    private static String getBackUpCurrency(@NonNull Context context, @Nullable String productCountryCode, double double_price, @NonNull NumberFormat nf) {
        String formattedCurrencyInLocale = null;
        try {
            CountryCurrencyDelegate delegate = new CountryCurrencyDelegate();
            CountryCurrencyInfo countryCurrencyInfo = TextUtils.isEmpty(productCountryCode) ? null : delegate.getCountryCurrencyInfo(productCountryCode, context);
            if (countryCurrencyInfo != null) {
                formattedCurrencyInLocale = getCurrencyString(double_price, nf, countryCurrencyInfo.getCurrencyCode());
            }

        } catch (Exception e) {
            Timber.e(e, "getFormattedPriceUsingCurrency");
        }
        if (formattedCurrencyInLocale == null) {
            formattedCurrencyInLocale = getDefaultCurrencyString(double_price, nf);
        }
        return formattedCurrencyInLocale;
    }

    /**
     * Last resort, USD formatted in the locale already chosen by the caller; it is not wrapped in
     * a try, so a failure here reaches the caller.
     */
    private static String getDefaultCurrencyString(double double_price, NumberFormat nf) {
        return getCurrencyString(double_price, nf, DEFAULT_CURRENCY_CODE);
    }

    /**
     * Mutates the shared NumberFormat, then formats; Currency.getInstance throws
     * IllegalArgumentException for codes that are not ISO 4217 and NullPointerException for null.
     */
    private static String getCurrencyString(double double_price, NumberFormat nf, String productCurrency) {
        final Currency currency = Currency.getInstance(productCurrency);
        nf.setCurrency(currency);
        return nf.format(double_price);
    }

    public String getFormattedPriceWithCurrency() {
        return formattedPriceWithCurrency;
    }

    /**
     * Works on the argument, not on the price field. Null gives an empty string; otherwise it
     * rounds, then formats with grouping in the device locale, e.g. "1234.567" with 2 places under
     * an English locale: 123456.7 rounds to 123457, giving "1,234.57".
     */
    public String getFormattedPrice(String product_price, int places) {
        String price;
        if (product_price == null){
            price = "";
        } else {
            double double_price = Double.parseDouble(product_price);
            double_price = round(double_price, places);
            NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
            price = nf.format(double_price);
        }
        return price;
    }

    public int getStatus() {
        return status;
    }

    public Double getDistance() {
        return distance;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getDistanceType() {
        return distanceType;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }
    public String getTrimmedName(){
        // Returns null rather than an empty string when name is null.
        return name != null ? name.trim() : name;
    }

    public String getMainImage() {
        return mainImage;
    }

    public boolean isSold() {
        return (getStatus() == SOLD) || (getStatus() == SOLD_OLD);
    }

    /**
     * Omits facebookId, auth data, radius, bucket and the formatted price.
     */
    @Override public String toString() {
        return "AmbatanaProduct{" +
                "objectId='" + objectId + '\'' +
                ", name='" + name + '\'' +
                ", distanceType='" + distanceType + '\'' +
                ", price='" + price + '\'' +
                ", currency='" + currency + '\'' +
                ", createdAt=" + createdAt +
                ", mainImage='" + mainImage + '\'' +
                ", distance=" + distance +
                ", status=" + status +
                '}';
    }
}
