/*
 * Gathers what the product posting screen needs and reports it through the event bus. A started
 * event goes out on the UI thread before work begins. In the background the task loads the product
 * to edit, chooses a currency and reads the categories, and the bundled ProductPostingTaskResult
 * then travels in the ended event.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obmeza.android.datasource.cache.CountryCurrencyInfoCache;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.ProductPostingDataAcquisitionEndedEvent;
import com.obmeza.android.events.ProductPostingDataAcquisitionStartedEvent;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.ProductToInsert;
import com.obmeza.android.models.Products;

import timber.log.Timber;

/**
 * Task responsible for fetching all the data required to render properly the ProductNewActivity
 */
public class AcquireProductPostingData extends AsyncTask<Void, Void, ProductPostingTaskResult> {


    private final String categorySpinnerHeaderText;
    private final Context context;
    private final ParseGetNewProductDelegate parseGetNewProductDelegate;
    private final CountryCurrencyInfoCache countryCurrencyInfoCache;

    /**
     * @param shopProductId optional argument that makes this task fetch a product to edit from the database
     */
    public AcquireProductPostingData(String categorySpinnerHeaderText,
                                     @NonNull Context context,
                                     CountryCurrencyInfoCache countryCurrencyInfoCache,
                                     @Nullable String shopProductId) {
        this.categorySpinnerHeaderText = categorySpinnerHeaderText;
        this.context = context;
        this.countryCurrencyInfoCache = countryCurrencyInfoCache;
        // Built from the optional id; doInBackground treats a null product from this delegate as a
        // new posting.
        this.parseGetNewProductDelegate = new ParseGetNewProductDelegate(shopProductId);
    }


    @Override
    protected void onPreExecute() {
        BusProvider.getInstance().post(new ProductPostingDataAcquisitionStartedEvent());
    }


    @Override
    protected ProductPostingTaskResult doInBackground(Void... params) {
        CountryCurrencyInfo countryCurrencyInfo = null;
        ProductToInsert productInserted = parseGetNewProductDelegate.getProduct();
        if (productInserted == null) {
            // With no product to edit, the saved currency is used, falling back to the default
            // when nothing was saved.
            countryCurrencyInfo = countryCurrencyInfoCache.loadSavedCurrency(context);
            if (countryCurrencyInfo == null) {
                countryCurrencyInfo = CountryCurrencyInfo.createDefaultCountryCurrencyInfo();
            }

            Timber.i(countryCurrencyInfo.toString());

        } else {
            // For an existing product, only the currency slot is filled, with that product's
            // selected currency; the other three values are null.
            countryCurrencyInfo = new CountryCurrencyInfo(null, productInserted.getSelectedCurrency(), null, null);
        }
        // The product field of the result stays null for a new posting.
        return new ProductPostingTaskResult(Products.getCategories(context), countryCurrencyInfo, productInserted);

    }

    @Override
    protected void onPostExecute(@NonNull ProductPostingTaskResult productPostingTaskResult) {
        BusProvider.getInstance().post(new ProductPostingDataAcquisitionEndedEvent(productPostingTaskResult));
    }
}
