/*
 * Fetches product listings from the listing API in batches of 20. A query method builds the
 * request URL from search parameters, location and user, downloads the JSON through JsonTools, and
 * hands it to one of two parsers. The parsers turn the data array into Products and wrap them,
 * with total, offset and an end-of-results flag, in a PositiveTaskResultProductList. They return a
 * NegativeTaskResultProductList with code 3 for an empty page and null for JSON that cannot be
 * parsed. Building a list or search URL reads the current Parse user and clears the static
 * deep-link category id in ProductListingActivity.
 */
package com.obmeza.android.tasks;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.parse.ParseUser;
import com.obmeza.android.R;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.Products;
import com.obmeza.android.models.SearchParameters;
import com.obmeza.android.tasks.taskresults.NegativeTaskResultProductList;
import com.obmeza.android.tasks.taskresults.PositiveTaskResultProductList;
import com.obmeza.android.tasks.taskresults.TaskResultProductList;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.utils.JsonTools;
import com.obmeza.android.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ProductsTaskDelegate {

    /**
     * Picks the request by location: with a valid user position it builds a coordinate-based URL
     * through getJsonUrl, otherwise a coordinate-free one through getJsonUrlForShipping. With
     * coordinates, an empty response returns null, and a non-empty userObjectId selects the
     * lenient four-argument parser. Without coordinates, any exception during fetch or parse
     * yields a NegativeTaskResultProductList with code 4.
     */
    @Nullable
    protected TaskResultProductList queryForResultBatches(String statusProduct, SearchParameters searchParameters,
                                                          String userObjectId,
                                                          int offset,
                                                          Context context,
                                                          String distanceType,
                                                          LatitudeLongitude currentUserLatLong,
                                                          CountryCurrencyInfo country,
                                                          @Nullable String categoryId
    ) {

        TaskResultProductList taskResultProductList;
        if (currentUserLatLong != null && currentUserLatLong.isValid()) {

            // The batch size 20 must match the "< 20" end-of-results test in both parsers;
            // changing only one misreports whether more pages exist.
            URL url = getJsonUrl(offset,
                    String.valueOf(currentUserLatLong.getLatitude()),
                    String.valueOf(currentUserLatLong.getLongitude())
                    , searchParameters,
                    statusProduct,
                    20,
                    userObjectId,
                    distanceType,
                    categoryId
            );

            String jsonString = JsonTools.getJsonStringFromUrl(context, url);
            if (TextUtils.isEmpty(jsonString)) {
                taskResultProductList = null;
            } else {
                // A null or empty userObjectId means a general listing, parsed strictly, so the
                // info object and its offset are required.
                if (userObjectId == null || userObjectId.isEmpty()) {
                    taskResultProductList = parseJsonStringToTaskResultProductList(jsonString, context, country);
                } else {
                    taskResultProductList = parseJsonStringToTaskResultProductList(jsonString, context, country, true);
                    Log.d("LOGUSER", "from profile true");
                }
            }
        } else {
            try {

                Log.d("url", "https://api.marketplace.example/v1/api/list?");

                URL url = getJsonUrlForShipping(offset,
                        searchParameters,
                        statusProduct,
                        20,
                        userObjectId,
                        distanceType,
                        categoryId
                );

                String jsonString = JsonTools.getJsonStringFromUrl(context, url);
                // An empty response still reaches the parser on this path; new JSONObject throws
                // JSONException on it, which the parser turns into null rather than code 4.
                taskResultProductList = parseJsonStringToTaskResultProductList(jsonString, context, country);
            }catch(Exception e) {
                e.printStackTrace();
                Timber.d("falha ao recuperar produtos.", e);
                // Code 4 marks a failure on this coordinate-free path, distinct from code 3, which
                // the parsers return for an empty data array.
                taskResultProductList = new NegativeTaskResultProductList(4);
            }
        }
        return taskResultProductList;
    }

    /**
     * Always builds the URL with getJsonUrl, passing null coordinates when there is no location,
     * so getJsonUrl falls back to any coordinates set in searchParameters. The caller's
     * fromProfile flag picks the lenient parser; an empty response returns null.
     */
    @Nullable
    protected TaskResultProductList queryForResultBatches(boolean fromProfile, String statusProduct, SearchParameters searchParameters,
                                                          String userObjectId,
                                                          int offset, Context context,
                                                          String distanceType,
                                                          LatitudeLongitude currentUserLatLong, CountryCurrencyInfo country, @Nullable String categoryId) {

        TaskResultProductList taskResultProductList;
        if (currentUserLatLong != null && !currentUserLatLong.isValid()) {
        }

        URL url = getJsonUrl(offset, currentUserLatLong == null ? null : String.valueOf(currentUserLatLong.getLatitude()),
                currentUserLatLong == null ? null : String.valueOf(currentUserLatLong.getLongitude())
                , searchParameters,
                statusProduct,
                20,
                userObjectId,
                distanceType,
                categoryId
        );

        String jsonString = JsonTools.getJsonStringFromUrl(context, url);
        Log.d("LOGUSER", url.toString());
        if (TextUtils.isEmpty(jsonString)) {
            taskResultProductList = null;
        } else {
            taskResultProductList = parseJsonStringToTaskResultProductList(jsonString, context, country, fromProfile);
        }
        return taskResultProductList;
    }


    /**
     * Builds the list URL, or the search URL when the query is non-empty, for requests without a
     * known user position, so no latitude, longitude or status is sent. Optional filters are added
     * only when set. A null searchParameters falls back to the default sort and sends no distance,
     * price or keyword filter. Returns null if the built string is not a valid URL.
     */
    URL getJsonUrlForShipping(int offset, SearchParameters searchParameters, String statusProduct,
                              int numberOfProductsPerBatch, String userObjectId, String distanceType, @Nullable String categoryId) {

        Timber.d("getJsonUrl searchParameters %s", searchParameters == null ? null : searchParameters.toString());


        String categoriesparam = searchParameters == null ? null : searchParameters.getCategoryIdsAsString();

        String stringOrderBy = searchParameters == null ? SearchParameters.DEFAULT_SELECTED_SORT_BY.getStringEnumForRequest()
                : searchParameters.getSortBy().getStringEnumForRequest();

        // -1 is the no-radius sentinel; distance_radius is appended only when the value differs
        // from it.
        int distance = searchParameters == null ? -1 : searchParameters.getDistance().getQueryValue();

        URL url = null;
        String keyword = searchParameters == null || searchParameters.getQuery() == null ? null : searchParameters.getQuery();

        boolean isSearch = keyword != null && !keyword.isEmpty();

        String url_search = "https://api.marketplace.example/v1/api/list?";
        if (isSearch) {
            url_search = "https://api.marketplace.example/v1/api/search/";
        }

        Uri.Builder builder = Uri.parse(url_search).buildUpon()
                .appendQueryParameter("distance_type", distanceType)
                .appendQueryParameter("distance_type", distanceType)
                .appendQueryParameter("rows", numberOfProductsPerBatch + "")
                .appendQueryParameter("offset", offset + "")
                .appendQueryParameter("sort", stringOrderBy);

        if (categoryId != null) {
            builder.appendQueryParameter("category", categoryId);
        }

        // The logged-in Parse user's id is sent as userId whenever a session exists, independent
        // of the user_object_id filter below.
        if (ParseUser.getCurrentUser() != null) {
            builder.appendQueryParameter("userId", ParseUser.getCurrentUser().getObjectId());
        }

        // Clears the static deep-link category id when it is set; the id is not added to the URL,
        // so categoryId is the only category value sent here.
        if (ProductListingActivity.cateIdFromDeep != null && !ProductListingActivity.cateIdFromDeep.isEmpty()) {
            ProductListingActivity.cateIdFromDeep = null;
        }

        String query = searchParameters == null ? null : searchParameters.getQuery();
        if (!TextUtils.isEmpty(query)) {
            builder = builder.appendQueryParameter("keyword", query);
        }

        // Price bounds use -1 as the unset sentinel in this method. Set values are truncated to
        // whole numbers, so 19.99 is sent as priceRangeFrom=19.
        float priceFrom = searchParameters == null ? (float) -1 : searchParameters.getPriceFrom();
        if (priceFrom != (float) -1) {
            try {
                builder = builder.appendQueryParameter("priceRangeFrom", String.valueOf((int) priceFrom));
            } catch (Exception e) {
            }
        }

        float priceTo = searchParameters == null ? (float) -1 : searchParameters.getPriceTo();
        if (priceTo != (float) -1) {
            try {
                builder = builder.appendQueryParameter("priceRangeTo", String.valueOf((int) priceTo));
            } catch (Exception e) {
            }
        }

        if (!TextUtils.isEmpty(userObjectId)) {
            builder = builder.appendQueryParameter("user_object_id", userObjectId);
        }

        if (distance != -1) {
            builder = builder.appendQueryParameter("distance_radius", String.valueOf(distance));
        }

        Uri builtUri = builder
                .build();

        String stringURL = builtUri.toString();
        try {
            url = new URL(stringURL);
        } catch (MalformedURLException e) {
            Timber.e(e, "getJsonUrl");
        }
        Timber.d("getJsonUrl %s", stringURL);
        return url;
    }

    /**
     * Chooses one of three URL shapes. When statusProduct is "00" it uses the favorites endpoint.
     * For a user's products with a given status and no keyword it uses the profile endpoint.
     * Otherwise it uses the list or search endpoint with coordinates, status and filters.
     * statusProduct must be non-null because equals is called on it first. Returns null if the URL
     * is malformed.
     */
    URL getJsonUrl(int offset, String userLatitude,
                   String userLongitude,
                   SearchParameters searchParameters,
                   String statusProduct,
                   int numberOfProductsPerBatch,
                   String userObjectId
            , String distanceType
            , String categoryId
    ) {
        Timber.d("getJsonUrl searchParameters %s", searchParameters == null ? null : searchParameters.toString());

        // Double.MIN_VALUE, the smallest positive double, marks missing search coordinates. A set
        // search coordinate overrides the user's: a search latitude of 48.85 replaces
        // userLatitude, while the sentinel keeps userLatitude.
        double latitudeFromSearchParameters = searchParameters == null ? Double.MIN_VALUE : searchParameters.getLatitude();
        double longitudeFromSearchParameters = searchParameters == null ? Double.MIN_VALUE : searchParameters.getLongitude();
        String finalLatitude = latitudeFromSearchParameters != Double.MIN_VALUE
                ? String.valueOf(latitudeFromSearchParameters) : userLatitude;
        String finalLongitude = longitudeFromSearchParameters != Double.MIN_VALUE
                ? String.valueOf(longitudeFromSearchParameters) : userLongitude;

        String categoriesparam = searchParameters == null ? null : searchParameters.getCategoryIdsAsString();

        String stringOrderBy = searchParameters == null ? SearchParameters.DEFAULT_SELECTED_SORT_BY.getStringEnumForRequest()
                : searchParameters.getSortBy().getStringEnumForRequest();

        int distance = searchParameters == null ? -1 : searchParameters.getDistance().getQueryValue();

        String keyword = searchParameters == null || searchParameters.getQuery() == null ? null : searchParameters.getQuery();

        URL url = null;
        if (statusProduct.equals("00")) {
            String urlProfile = "https://api.marketplace.example/v1/api/user/objectId/favorites";
            // The literal placeholder objectId in the path template is replaced with the user's
            // id; this request carries only paging parameters, no filters.
            Uri builtUri = Uri.parse(urlProfile.replace("objectId", userObjectId)).buildUpon()
                    .appendQueryParameter("rows", numberOfProductsPerBatch + "")
                    .appendQueryParameter("offset", offset + "")
                    .build();

            String stringURL = builtUri.toString();
            try {
                url = new URL(stringURL);
            } catch (MalformedURLException e) {
                Timber.e(e, "getJsonUrl");
            }
            Timber.d("getJsonUrl %s", stringURL);

        } else {

            boolean isSearch = keyword != null && !keyword.isEmpty();


            // keyword must be exactly null to reach the profile path. An empty query skips this
            // path, but isSearch stays false, so the plain list endpoint is used with
            // user_object_id.
            if (userObjectId != null && statusProduct != null && keyword == null) {
                String url_profile = "https://api.marketplace.example/v1/api/profile/" + statusProduct + "/" + userObjectId;

                Uri builtUri = Uri.parse(url_profile).buildUpon()
                        .appendQueryParameter("rows", numberOfProductsPerBatch + "")
                        .appendQueryParameter("offset", offset + "")
                        .build();

                String stringURL = builtUri.toString();
                try {
                    url = new URL(stringURL);
                } catch (MalformedURLException e) {
                    Timber.e(e, "getJsonUrl");
                }
                Timber.d("getJsonUrl %s", stringURL);

            } else {
                String url_search = "https://api.marketplace.example/v1/api/list?";
                if (isSearch) {
                    url_search = "https://api.marketplace.example/v1/api/search/";
                }

                // finalLatitude and finalLongitude come from the override step above and can be
                // null when neither the caller nor searchParameters supplied coordinates.
                Uri.Builder builder = Uri.parse(url_search).buildUpon()
                        .appendQueryParameter("distance_type", distanceType)
                        .appendQueryParameter("rows", numberOfProductsPerBatch + "")
                        .appendQueryParameter("offset", offset + "")
                        .appendQueryParameter("latitude", finalLatitude)
                        .appendQueryParameter("longitude", finalLongitude)
                        .appendQueryParameter("sort", stringOrderBy)
                        .appendQueryParameter("status", statusProduct);

                if (categoryId != null) {
                    builder.appendQueryParameter("category", categoryId);
                }

                if (ParseUser.getCurrentUser() != null) {
                    builder.appendQueryParameter("userId", ParseUser.getCurrentUser().getObjectId());
                }

                if (ProductListingActivity.cateIdFromDeep != null && !ProductListingActivity.cateIdFromDeep.isEmpty()) {
                    ProductListingActivity.cateIdFromDeep = null;
                }

                String query = searchParameters == null ? null : searchParameters.getQuery();
                if (!TextUtils.isEmpty(query)) {
                    builder = builder.appendQueryParameter("keyword", query);
                }

                // Unlike getJsonUrlForShipping, 0 is the unset price sentinel here, so a bound of
                // exactly 0 is never sent.
                float priceFrom = searchParameters == null ? 0 : searchParameters.getPriceFrom();
                if (priceFrom != 0) {
                    try {
                        builder = builder.appendQueryParameter("priceRangeFrom", String.valueOf((int) priceFrom));
                    } catch (Exception e) {
                    }
                }

                float priceTo = searchParameters == null ? 0 : searchParameters.getPriceTo();
                if (priceTo != 0) {
                    try {
                        builder = builder.appendQueryParameter("priceRangeTo", String.valueOf((int) priceTo));
                    } catch (Exception e) {
                    }
                }

                if (!TextUtils.isEmpty(userObjectId)) {
                    builder = builder.appendQueryParameter("user_object_id", userObjectId);
                }

                if (distance != -1) {
                    builder = builder.appendQueryParameter("distance_radius", String.valueOf(distance));
                }

                Uri builtUri = builder
                        .build();

                String stringURL = builtUri.toString();
                try {
                    // Removes the price pair when both bounds were below 1 and truncated to 0; for
                    // example, 0.4 and 0.8 produce priceRangeFrom=0&priceRangeTo=0.
                    stringURL = stringURL.replace("priceRangeFrom=0&priceRangeTo=0", "");
                    url = new URL(stringURL);
                } catch (MalformedURLException e) {
                    Timber.e(e, "getJsonUrl");
                }
                Timber.d("getJsonUrl %s", stringURL);
            }
        }

        return url;
    }

    /**
     * Strict parser: the info object and its offset are required, so a response missing either
     * yields null through the JSONException catch. total_products is optional and defaults to -1.
     * Each element of data becomes a Products priced with the user's currency.
     */
    TaskResultProductList parseJsonStringToTaskResultProductList(String productsJsonResponse, Context context, CountryCurrencyInfo userCurrency) {
        TaskResultProductList taskResultProductList;
        ArrayList<Products> products = new ArrayList<>();
        try {
            Log.d("loadmore", "usando primeiro metodo");
            JSONObject jsonObj = new JSONObject(productsJsonResponse);
            JSONObject infoJsonObj = jsonObj.getJSONObject("info");

            int totalResults = -1;
            try {
                totalResults = infoJsonObj.getInt("total_products");
            } catch (JSONException e) {
                Timber.e("Unable to retrieve total_results %s", infoJsonObj);
            }
            Timber.d("Total number of allProducts %d", totalResults);

            int incomingOffset = infoJsonObj.getInt("offset");

            JSONArray productsJsonArr = jsonObj.getJSONArray("data");

            // The prepositions list is read from a raw resource once per batch and shared by every
            // createProduct call.
            final List<String> prepositions = Utils.readRawFile(context, R.raw.english_prepositions_all_list);

            final int numberOfResultsInIteration = productsJsonArr.length();

            if (numberOfResultsInIteration > 0) {
                for (int i = 0; i < numberOfResultsInIteration; i++) {

                    JSONObject productJsonObj = (JSONObject) productsJsonArr.get(i);
                    Products products1 = Products.createProduct(productJsonObj, prepositions, userCurrency, context);
                    products.add(products1);
                }
                // A page shorter than the batch size of 20 ends paging: 13 items sets the flag
                // true, while exactly 20 leaves it false.
                boolean reachedEndOfResults = numberOfResultsInIteration < 20;
                taskResultProductList = new PositiveTaskResultProductList(totalResults, incomingOffset, products, reachedEndOfResults);

            } else {
                taskResultProductList = new NegativeTaskResultProductList(3);
            }

        } catch (JSONException e) {
            taskResultProductList = null;
            Timber.e(e, "queryForResultBatches");
        }
        return taskResultProductList;
    }

    /**
     * Lenient parser: info, offset and total_products are all optional, and offset defaults to 0.
     * Without info, the total is the number of items in data and the page counts as the last one,
     * so 5 items and no info give total 5, offset 0 and end true.
     */
    TaskResultProductList parseJsonStringToTaskResultProductList(String productsJsonResponse, Context context, CountryCurrencyInfo userCurrency, boolean fromProfile) {
        TaskResultProductList taskResultProductList;
        ArrayList<Products> products = new ArrayList<>();
        try {
            Log.d("loadmore", "usando segundo metodo");
            JSONObject jsonObj = new JSONObject(productsJsonResponse);

            String offZero = "{ info: { total_products: 9999999, offset: 0 } }";
            new JSONObject(offZero);

            JSONObject infoJsonObj = jsonObj.optJSONObject("info");
            int incomingOffset = infoJsonObj == null ? 0 : infoJsonObj.optInt("offset", 0);

            JSONArray productsJsonArr = jsonObj.getJSONArray("data");

            // With info present but lacking total_products, -1 is used, as in the strict parser.
            int totalResults = infoJsonObj == null ? productsJsonArr.length() : infoJsonObj.optInt("total_products", -1);

            final List<String> prepositions = Utils.readRawFile(context, R.raw.english_prepositions_all_list);

            final int size = productsJsonArr.length();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    JSONObject productJsonObj = (JSONObject) productsJsonArr.get(i);
                    Products products1 = Products.createProduct(productJsonObj,
                            prepositions, userCurrency, context);
                    products.add(products1);
                }

                taskResultProductList = new PositiveTaskResultProductList(totalResults, incomingOffset,
                        products, infoJsonObj == null || size < 20);

            } else {
                // Same code 3 as the strict parser for an empty data array, so callers can treat
                // both parsers alike.
                taskResultProductList = new NegativeTaskResultProductList(3);
            }

        } catch (JSONException e) {
            taskResultProductList = null;
            Timber.e(e, "queryForResultBatches");
        }
        return taskResultProductList;
    }
}
