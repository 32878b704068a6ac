/*
 * Loads one page of products, starting at currentOffset, through ProductsTaskDelegate and hands it
 * to the list fragment. Both constructors take the same search data, but only the second sets
 * isOnline. That flag decides whether the stored point is sent with the query. The result is
 * delivered on the UI thread, and only while the fragment is still attached.
 */
package com.obmeza.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.SearchParameters;
import com.obmeza.android.tasks.taskresults.TaskResultProductList;
import com.obmeza.android.ui.activities.PublicBaseActivity;
import com.obmeza.android.ui.fragments.ProductListFragment;

/**
 * Task responsible for fetching a list of products
 */
public class FetchProductsTask extends AsyncTask<Void, Void, TaskResultProductList> {

    public final String TAG = FetchProductsTask.class.getSimpleName();

    protected final Activity activityContext;
    protected final int currentOffset;

    /**
     * Each task owns its own delegate instance.
     */
    private final ProductsTaskDelegate productsTaskDelegate = new ProductsTaskDelegate();
    protected final String distanceType;
    protected final String language_code;
    protected final ProductListFragment productListingFragment;
    private final SearchParameters searchParams;
    protected final LatitudeLongitude point;
    /**
     * May be null; it is passed as is as the delegate's last argument.
     */
    @Nullable
    private final String categoryId;
    private final CountryCurrencyInfo info;
    /**
     * Defaults to false, so tasks built with the first constructor always query with the stored
     * point.
     */
    private boolean isOnline = false;

    public FetchProductsTask(PublicBaseActivity activityContext, int currentOffset, String distanceType,
                             String language_code, SearchParameters searchParams,
                             ProductListFragment productListingFragment,
                             LatitudeLongitude aPoint,
                             CountryCurrencyInfo info,
                             @Nullable String categoryId) {
        this.activityContext = activityContext;
        this.currentOffset = currentOffset;
        this.distanceType = distanceType;
        this.language_code = language_code;
        this.productListingFragment = productListingFragment;
        this.searchParams = searchParams;
        this.point = aPoint;
        this.info = info;
        this.categoryId = categoryId;
    }

    public FetchProductsTask(PublicBaseActivity activityContext, int currentOffset, String distanceType,
                             String language_code, SearchParameters searchParams,
                             ProductListFragment productListingFragment,
                             LatitudeLongitude aPoint,
                             CountryCurrencyInfo info,
                             boolean isOnline,
                             @Nullable String categoryId) {
        this.activityContext = activityContext;
        this.currentOffset = currentOffset;
        this.distanceType = distanceType;
        this.language_code = language_code;
        this.productListingFragment = productListingFragment;
        this.searchParams = searchParams;
        this.point = aPoint;
        this.info = info;
        this.isOnline = isOnline;
        this.categoryId = categoryId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected TaskResultProductList doInBackground(Void... params) {
        TaskResultProductList taskResultProductList;
        // When isOnline is true, the location argument is null and the point given to the
        // constructor is ignored. Otherwise both calls pass the same "1,3" filter, search
        // parameters, offset, distance type, currency info and category.
        if (isOnline) {
            taskResultProductList = productsTaskDelegate.queryForResultBatches("1,3", searchParams, null, currentOffset, activityContext, distanceType, null, info, categoryId);
        } else {
            taskResultProductList = productsTaskDelegate.queryForResultBatches("1,3", searchParams, null, currentOffset, activityContext, distanceType, point, info, categoryId);

        }
        return taskResultProductList;
    }

    @Override
    protected void onPostExecute(TaskResultProductList results) {
        // The fragment may be null or detached by the time the background work ends. updateUI is
        // called only when it is non-null and added; otherwise the result is dropped.
        if (null != productListingFragment && productListingFragment.isAdded()) {
            productListingFragment.updateUI(results);
        }
    }
}
