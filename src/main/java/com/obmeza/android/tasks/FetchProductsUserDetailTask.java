/*
 * Loads one page of a given user's products for a tab of the user details screen. In the
 * background, the tab picks the filter string handed to ProductsTaskDelegate, along with the user
 * id, offset, distance type, point and currency info. Tabs without a query get a
 * NegativeTaskResultProductList. The activity is held weakly, and the query runs only while the
 * detail fragment is attached, the user id is set and the activity still exists. On the UI thread
 * the result, which may be null, goes to productListingFragment if it is added.
 */
package com.obmeza.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.parse.ParseUser;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.tasks.taskresults.NegativeTaskResultProductList;
import com.obmeza.android.tasks.taskresults.TaskResultProductList;
import com.obmeza.android.ui.activities.UserDetailsActivity;
import com.obmeza.android.ui.fragments.ProductListAbstractFragment;
import com.obmeza.android.ui.fragments.UserDetailProductListFragment;

import java.lang.ref.WeakReference;

/**
 * Task responsible for fetching a list of products
 */
public class FetchProductsUserDetailTask extends AsyncTask<Void, Void, TaskResultProductList> {

    public final String TAG = FetchProductsUserDetailTask.class.getSimpleName();

    /**
     * Weak, so a pending task does not keep the activity reachable; get returns null once the
     * activity has been collected.
     */
    protected final WeakReference<Activity> activityRef;
    protected final int currentOffset;
    private final ProductsTaskDelegate productsTaskDelegate = new ProductsTaskDelegate();
    protected final String distanceType;
    protected final String language_code;
    protected final ProductListAbstractFragment productListingFragment;
    private final UserDetailProductListFragment userDetailProductListFragment;
    private final UserDetailsActivity.Tabs tabNumber;
    private final String userObjId;
    private final ParseUser user;
    private final LatitudeLongitude point;
    private final CountryCurrencyInfo info;

    public FetchProductsUserDetailTask(UserDetailProductListFragment userDetailProductListFragment,
                                       int currentOffset, String distanceType,
                                       String language_code, Activity activityContext,
                                       ProductListAbstractFragment productListingFragment,
                                       UserDetailsActivity.Tabs tabNumber,
                                       String userObjId,
                                       ParseUser user,
                                       LatitudeLongitude aPoint,
                                       CountryCurrencyInfo info) {
        this.currentOffset = currentOffset;
        this.distanceType = distanceType;
        this.language_code = language_code;
        this.info = info;
        this.activityRef = new WeakReference<Activity>(activityContext);
        this.productListingFragment = productListingFragment;
        this.userDetailProductListFragment = userDetailProductListFragment;
        this.tabNumber = tabNumber;
        this.userObjId = userObjId;
        this.user = user;
        this.point = aPoint;
    }

    @Override
    protected TaskResultProductList doInBackground(Void... params) {
        // Taken once into a strong local, so the activity cannot be cleared between the check
        // below and its use in the query.
        Activity hardRef = activityRef.get();
        // Stays null when the guard fails, and onPostExecute then passes that null on.
        TaskResultProductList taskResultProductList = null;

        // If the fragment is detached, the user id is missing or the activity is gone, then bail out.
        if (userDetailProductListFragment.getActivity() != null &&
                userObjId != null &&
                hardRef != null) {
            // Switching on a null tabNumber throws a NullPointerException, so the tab must be set.
            switch (tabNumber) {
                case TAB_SOLD: {
                    // The three query calls differ only in the filter string; each passes true
                    // first and null as the last argument.
                    taskResultProductList =
                            productsTaskDelegate.queryForResultBatches(true, "3",
                                    null, userObjId, currentOffset, hardRef, distanceType, point, info,null
                            );
                }
                break;
                case TAB_SELL: {
                    taskResultProductList =
                            productsTaskDelegate.queryForResultBatches(true, "1",
                                    null, userObjId, currentOffset, hardRef, distanceType, point, info,null
                            );
                }
                break;
                case TAB_FAVORITES: {
                    taskResultProductList =
                            productsTaskDelegate.queryForResultBatches(true, "00",
                                    null, userObjId, currentOffset, hardRef, distanceType, point, info,null
                            );
                }
                break;
                // Any other tab yields a NegativeTaskResultProductList built with 3 instead of a
                // query.
                default: {
                    taskResultProductList = new NegativeTaskResultProductList(3);
                }
                break;
            }

        }

        return taskResultProductList;
    }


    @Override
    protected void onPostExecute(TaskResultProductList results) {
        // Checks productListingFragment, not the fragment used in the background guard, before
        // calling updateUI.
        if (null != productListingFragment && productListingFragment.isAdded()) {
            productListingFragment.updateUI(results);
        }
    }
}
