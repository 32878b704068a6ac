/*
 * Runs the download on the background thread, writes the answer to the shared cache there, then
 * reads the cache back as the list to pass on, so the home screen gets exactly what later screens
 * will read. Only onPostExecute, on the main thread, touches the screen.
 */
package com.obmeza.android.tasks;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.obmeza.android.models.Category2;
import com.obmeza.android.models.Products;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.utils.JsonTools;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Downloads the product categories of a language ({"data": [category]}) into the "categories"
 * cache (Products.setCategories) that every screen reads with Products.getCategories, then hands
 * the new list to the home screen for its filter menu. A failed download keeps the old cache.
 */
public class FetchCategoriesTask extends AsyncTask<Void, Void, ArrayList<Category2>> {

    private static final String CATEGORIES_URL = "http://api.marketplace.example/v1/api/categories";

    private final WeakReference<ProductListingActivity> activityReference;
    private final String languageCode;

    public FetchCategoriesTask(ProductListingActivity activity, String languageCode) {
        this.activityReference = new WeakReference<ProductListingActivity>(activity);
        this.languageCode = languageCode;
    }

    @Override
    protected ArrayList<Category2> doInBackground(Void... params) {
        // A screen that is already gone leaves no context for the request, so nothing is
        // downloaded.
        ProductListingActivity activity = activityReference.get();
        if (activity == null) {
            return null;
        }
        try {
            URL url = new URL(Uri.parse(CATEGORIES_URL).buildUpon()
                    .appendQueryParameter("language_code", languageCode)
                    .build().toString());
            String json = JsonTools.getJsonStringFromUrl(activity, url);
            // An empty or null answer returns before the cache is touched, leaving the previous
            // categories in place.
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            JSONObject categories = new JSONObject(json);
            // A missing or empty data array is also refused, so a reply with no categories cannot
            // wipe the cache.
            if (categories.optJSONArray("data") == null || categories.getJSONArray("data").length() == 0) {
                return null;
            }
            Products.setCategories(activity, categories);
            return Products.getCategories(activity);
        } catch (MalformedURLException e) {
            Timber.e(e, "FetchCategoriesTask");
        } catch (JSONException e) {
            Timber.e(e, "FetchCategoriesTask : unreadable categories");
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Category2> categories) {
        ProductListingActivity activity = activityReference.get();
        // A null list marks any failure; the screen is also skipped when it is gone or closing.
        if (categories != null && activity != null && !activity.isFinishing()) {
            activity.onCategoriesLoaded(categories);
        }
    }
}
