/*
 * Shows a paged list of products inside a host that extends PublicBaseActivity, and fetches each
 * page through a FetchProductsTask that reports back to updateUI. onCreateView takes the user's
 * location from the application cache or from the stored address, then starts the first fetch. A
 * LocationUpdatedEvent that arrives while that location is missing or invalid resets the list and
 * fetches again. At most one fetch runs at a time: startNewTask does nothing while
 * productFetchingDataTask is set, updateUI clears it, and onPause cancels it and marks it to be
 * restarted in onResume.
 */
package com.obmeza.android.ui.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.parse.ParseUser;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.events.FailedToUpdateLocation;
import com.obmeza.android.events.LocationUpdatedEvent;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.models.SearchParameters;
import com.obmeza.android.persistance.HomeFilterPreference;
import com.obmeza.android.tasks.FetchProductsTask;
import com.obmeza.android.tasks.taskresults.TaskResultProductList;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.tracking.TrackingEvent;
import com.obmeza.android.tracking.TrackingEventParamKey;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.PublicBaseActivity;
import com.obmeza.android.ui.activities.UserDetailsActivity;
import com.obmeza.android.utils.SharedPreferencesHelper;
import com.obmeza.android.utils.UserDataHandler;
import com.obmeza.android.utils.UserHelper;
import com.obmeza.android.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ProductListFragment extends ProductListAbstractFragment {


    public static final double MINIMUM_DISTANCE_FOR_LOCATION_UPDATE_KM = 1.0;
    /**
     * Host set in onAttach and cleared in onDetach; several methods test it for null so they skip
     * work while the fragment is detached.
     */
    protected PublicBaseActivity activity;
    String cateId;
    /**
     * Reset to zero in each onResume and raised after each updateUI; when it reaches 2, the
     * floating bubble and the not-found image are hidden.
     */
    public int pagesCounter;
    /**
     * The first result that comes with search parameters is not tracked and only flips this to
     * false; later results set the adapter page and send a tracking event.
     */
    public boolean firstProductListing = true;

    private ImageView emptyBg;

    private FetchProductsTask productFetchingDataTask;
    /**
     * True when onPause cancelled a task that had not finished, so onResume starts it again at
     * fetchOffset.
     */
    private boolean fetchCancelledOnPause;
    /**
     * Offset of the latest fetch that was started, kept so a fetch cancelled on pause resumes at
     * the same point.
     */
    private int fetchOffset;
    private RelativeLayout searchParamsLayout;
    protected SearchParameters mSearchParams;

    private View distanceFloating;

    private HomeFilterPreference mHomeFilterPreference;


    /**
     * The "online" flag is read in onCreateView for isOnlinePayment and in startNewTask, where it
     * picks the task that gets no user location and an extra true argument.
     */
    public static ProductListFragment newInstance(boolean online) {
        ProductListFragment plf = new ProductListFragment();
        Bundle b = new Bundle();
        b.putBoolean("online", online);
        plf.setArguments(b);
        return plf;
    }

    /**
     * No arguments are set, so every "online" check sees null arguments and falls back to false.
     */
    public static ProductListFragment newInstance() {
        ProductListFragment plf = new ProductListFragment();
        return plf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The failed cast is rethrown with a clearer message, so a wrong host fails at attach time
        // rather than at first use.
        try {
            this.activity = (PublicBaseActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("The parent activity must extend PublicBaseActivity");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView, whose first fetch in startNewTask reads the category id
        // from it.
        mHomeFilterPreference=new HomeFilterPreference(getActivity());
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter.setScreenName(tabName);

        // A location cached by the application wins; otherwise the stored address is used, which
        // may be null or invalid and then leaves getEmptyViewText showing the waiting text until a
        // LocationUpdatedEvent arrives.
        CurrentUserLocation savedLocation = ObmezaApplication.getCachedLocation();

        boolean onlinePaymentAvailable = getArguments() != null ? getArguments().getBoolean("online", false) : false;
        isOnlinePayment(onlinePaymentAvailable);

        if (savedLocation != null) {
            userLocationPoint = savedLocation.getLatitudeLongitude();
            Timber.d("Using cached location");
        } else {
            AddressCache addressCache = new PrefsAddressCache(activity, new AddressMapper());
            userLocationPoint = UserDataHandler.getUserLocation(addressCache);
        }

        Configuration conf = getResources().getConfiguration();
        languageCode = conf.locale.getLanguage();
        searchParamsLayout = (RelativeLayout) view.findViewById(R.id.search_params_layout);
        // Search parameters are read from the host here and again in resetAndReloadAllData, so
        // changes made in the host apply only after a reset.
        mSearchParams = activity.getmSearchParameters();

        notFoundImage = (ImageView) view.findViewById(R.id.image_not_selling);

        // Any exception while finding the distance view or setting the window background is caught
        // and ignored, so the fetch below still starts.
        try {
            View v=view.findViewById(R.id.distanceFloating);
            // The two "not contains" tests are joined by &&, so the condition is false when the
            // class name holds either string.
            if ((!getActivity().getClass().getName().contains("UserDetails")) && (!getActivity().getClass().getName().contains("SearchStartActivity"))) {
                v.setVisibility(View.VISIBLE);
            }
            // Kept for getEmptyViewText, which hides it for an empty search, and for the
            // clear-parameters button, which shows it again.
            distanceFloating = view.findViewById(R.id.distanceFloating);
            getActivity().getWindow().setBackgroundDrawable(getResources().getDrawable(R.color.white));
        } catch (Exception e) {
        }

        startNewTask(offset, userLocationPoint);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Counting starts over on each resume, so the bubble and image are hidden after the second
        // result following every resume.
        pagesCounter = 0;
        // Registered here and unregistered in onPause, so location events reach this fragment only
        // while it is resumed.
        Utils.registerBus(this);
        if (fetchCancelledOnPause) {
            fetchCancelledOnPause = false;
            startNewTask(fetchOffset, userLocationPoint);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A pending task is cancelled before the reference is dropped, and onResume starts the
        // fetch again.
        fetchCancelledOnPause = productFetchingDataTask != null && productFetchingDataTask.getStatus() != AsyncTask.Status.FINISHED;
        cancelTaskIfNeeded(productFetchingDataTask);
        productFetchingDataTask = null;
        hideRefreshing();
        Utils.unregisterBus(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Usually null here because onPause already dropped the reference; cancelTaskIfNeeded
        // accepts null.
        cancelTaskIfNeeded(productFetchingDataTask);
    }

    @Override
    public void onDestroy() {
        cancelTaskIfNeeded(productFetchingDataTask);
        super.onDestroy();
    }

    @Override
    protected CharSequence getEmptyViewText() {
        CharSequence emptyViewText;
        // Text is chosen in order: no valid location gives the waiting text and shows the refresh
        // spinner; a typed query such as "bike" gives the not-found text with that query; custom
        // parameters give the parameters-not-found text; anything else gives the plain empty text.
        if (activity != null) {
            AddressCache addressCache = new PrefsAddressCache(activity, new AddressMapper());
            // The field is preferred; the stored address is read only when no location was set
            // yet.
            LatitudeLongitude userPoint = userLocationPoint != null ? userLocationPoint : UserDataHandler.getUserLocation(addressCache);
            if (userPoint == null || !userPoint.isValid()) {
                showRefreshing();
                emptyViewText = getResources().getString(R.string.waiting_user_location);
            } else if (mSearchParams != null && !TextUtils.isEmpty(mSearchParams.getQuery())) {
                // The query goes into an HTML-formatted string resource and is parsed with
                // Html.fromHtml, so the query is HTML-escaped first and its markup shows as text.
                String notFoundText=String.format(getResources().getString(R.string.product_searched_not_found), TextUtils.htmlEncode(mSearchParams.getQuery()));
                distanceFloating.setVisibility(View.GONE);
                emptyViewText= Html.fromHtml(notFoundText);
            } else if (mSearchParams != null && mSearchParams.areCustomParamsAvailable()) {
                emptyViewText = getResources().getString(R.string.product_list_search_params_not_found);
            } else {
                emptyViewText = getResources().getString(R.string.product_list_empty);
            }
        } else {
            emptyViewText = getResources().getString(R.string.product_list_empty);
        }
        return emptyViewText;
    }


    @Override
    public void cancelTaskIfNeeded(AsyncTask mAsyncTaskFetchImages) {
        // cancel(false) does not interrupt a running background step; the task's result then goes
        // to onCancelled instead of onPostExecute.
        if (mAsyncTaskFetchImages != null && mAsyncTaskFetchImages.getStatus() != AsyncTask.Status.FINISHED) {
            mAsyncTaskFetchImages.cancel(false);
        }
    }


    @Override
    public void updateUI(TaskResultProductList result) {
        // Cleared first so startNewTask can launch the next page's fetch.
        productFetchingDataTask = null;
        if (mSearchParams != null && result != null) {
            if(firstProductListing){
                firstProductListing = false;
            }else {
                // The page is set with size 20, and the same value is divided by 20 for tracking,
                // so a page of 40 is reported as page number 2.
                adapter.setCurrentPage(result.getPage(), 20);
                trackProductListViews(ParseUser.getCurrentUser(), "", mSearchParams.getCategoryIds(), result.getPage(), mSearchParams.getQuery());
            }
        }
        hideRefreshing();

        // With custom parameters the bar with a clear button is shown; clearing resets the stored
        // parameters, reloads from scratch and shows the distance view again.
        if(mSearchParams.areCustomParamsAvailable()) {
            searchParamsLayout.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.clearParamsSearchButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferencesHelper.resetSearchParameters(getActivity());
                    resetAndReloadAllData();
                    distanceFloating.setVisibility(View.VISIBLE);
                }
            });
        } else {
            searchParamsLayout.setVisibility(View.GONE);
        }
        super.updateUI(result);
        pagesCounter++;
        // Only the second result hides the bubble, in ProductListingActivity, and the not-found
        // image, in ProductListingActivity or UserDetailsActivity.
        if (pagesCounter == 2) {
            FragmentActivity  activity=getActivity();
            if (activity!=null && activity instanceof ProductListingActivity){
                ((ProductListingActivity)activity).hideFloatingBubble();
                notFoundImage.setVisibility(View.GONE);
            }
            if (activity!=null && activity instanceof UserDetailsActivity){
                notFoundImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void startNewTask(int offset, LatitudeLongitude userPoint) {
        String categoryId;
        // A stored category id of 0 means no category filter and is passed to the task as null.
        if (mHomeFilterPreference.getCategoryId() == 0) {
            categoryId = null;
        } else {
            categoryId = String.valueOf(mHomeFilterPreference.getCategoryId());
        }
        // Country and currency info is loaded once and reused for later fetches.
        if (countryCurrencyInfo == null) {
            countryCurrencyInfo = Utils.loadCountryCurrencyInfo(getActivity());
        }
        // No fetch starts while detached or while another task is still referenced; fetchOffset is
        // recorded only when a task really starts.
        if (activity != null && productFetchingDataTask == null) {
            fetchOffset = offset;
            // The online branch passes no user location and an extra true argument; the other
            // branch passes userPoint.
            if (getArguments() != null ? getArguments().getBoolean("online", false) : false) {
                showRefreshing();
                productFetchingDataTask = new FetchProductsTask(activity, offset, distanceType, languageCode, mSearchParams, this, null, countryCurrencyInfo, true,categoryId);
                productFetchingDataTask.execute();

            } else {
                showRefreshing();
                productFetchingDataTask = new FetchProductsTask(activity, offset, distanceType, languageCode, mSearchParams, this, userPoint, countryCurrencyInfo,categoryId);
                productFetchingDataTask.execute();
            }
        }
    }

    @Override
    public void resetAndReloadAllData() {
        // Hides the parameters bar, clears loaded data, re-reads search parameters from the host
        // and fetches again from offset.
        searchParamsLayout.setVisibility(View.GONE);
        resetData();
        mSearchParams = activity.getmSearchParameters();

        startNewTask(offset, userLocationPoint);
    }




    @Subscribe
    public void onEvent(FailedToUpdateLocation evt) {
        // The settings dialog is offered only when attached and location providers are disabled.
        if (activity != null && ObmezaApplication.areProvidersDisabled()) {
            showLocationDialog();
        }
    }

    protected void showLocationDialog() {
        if (activity != null) {
            activity.showLocationSettingsDialog();
        }
    }

    @Subscribe
    public void on(LocationUpdatedEvent ev) {
        // Only the first usable location triggers a reload; once userLocationPoint is valid, later
        // location events are ignored and the list is not refreshed.
        if (userLocationPoint == null || !userLocationPoint.isValid()) {
            Location newUserLocation = ev.location;
            if (newUserLocation != null) {
                userLocationPoint = new LatitudeLongitude(newUserLocation.getLatitude(), newUserLocation.getLongitude());
                resetAndReloadAllData();
            }
        }
    }


    public void trackProductListViews(final ParseUser loggedUser, String category_name, List<Integer> categoryIds, int page, @Nullable String searchKeyword) {
        TrackerHelper tracker = new TrackerHelper();

        // Nothing is sent without a logged-in user and an attached host; dummy users are tracked
        // as DUMMY_PRODUCT_LIST, others as PRODUCT_LIST, each with the user's city.
        if (loggedUser != null && activity != null) {
            if (UserHelper.isUserDummy(loggedUser)) {
                tracker.trackEvent(activity, TrackingEvent.DUMMY_PRODUCT_LIST, TrackingEventParamKey.USER_CITY, loggedUser.getString("city"), buildTrackingExtraParams(loggedUser, categoryIds, category_name, page, searchKeyword));
            } else {
                tracker.trackEvent(activity, TrackingEvent.PRODUCT_LIST, TrackingEventParamKey.USER_CITY, loggedUser.getString("city"), buildTrackingExtraParams(loggedUser, categoryIds, category_name, page, searchKeyword));
            }
        }
    }

    private Map<TrackingEventParamKey, String> buildTrackingExtraParams(ParseUser loggedUser, List<Integer> categoryIds, String categoryName, int page, @Nullable String searchKeyword) {
        Map<TrackingEventParamKey, String> result = new HashMap<>();
        if (loggedUser != null) {
            result.put(TrackingEventParamKey.USER_ID, loggedUser.getObjectId());
            result.put(TrackingEventParamKey.USER_ZIPCODE, loggedUser.getString("zipcode"));
            result.put(TrackingEventParamKey.USER_COUNTRY, loggedUser.getString("country_code"));
        }
        // The category id comes from the home filter preference, not from categoryIds, and is "0"
        // when no filter is set.
        result.put(TrackingEventParamKey.CATEGORY_ID, String.valueOf(mHomeFilterPreference.getCategoryId()));
        if (!TextUtils.isEmpty(categoryName)) {
            result.put(TrackingEventParamKey.CATEGORY_NAME, categoryName);
        }
        // Integer division: values 0 to 19 give page 0, 20 to 39 give page 1.
        int realPage = page / 20;
        result.put(TrackingEventParamKey.PAGE_NUMBER, String.valueOf(realPage));

        if (!TextUtils.isEmpty(searchKeyword)) {
            result.put(TrackingEventParamKey.SEARCH_KEYWORD, searchKeyword);
        }
        result.put(TrackingEventParamKey.TAB, getTabName());
        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the null checks in other methods skip work once detached.
        this.activity = null;
    }

    public String getTabName() {
        return tabName;
    }

}
