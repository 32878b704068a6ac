/*
 * Shows one tab of a user's product list inside UserDetailsActivity. newInstance packs the tab,
 * user id, username and tracking screen name into the arguments. onCreateView reads them, loads
 * the stored user location and starts a fetch task at the inherited offset. Each fetch first
 * cancels the previous task, so one FetchProductsUserDetailTask is kept in the field at a time.
 * setUserVisibleHint reports the visible tab to the host activity, and getEmptyViewText picks a
 * message based on the tab and on whether the shown user is the signed-in Parse user.
 */
package com.obmeza.android.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseUser;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.models.LatitudeLongitude;
import com.obmeza.android.tasks.FetchProductsUserDetailTask;
import com.obmeza.android.ui.activities.UserDetailsActivity;
import com.obmeza.android.utils.UserDataHandler;
import com.obmeza.android.utils.Utils;

import timber.log.Timber;

public class UserDetailProductListFragment extends ProductListAbstractFragment {

    private static final String TAG = UserDetailProductListFragment.class.getSimpleName();

    /**
     * Stays null until updateTabNumber reads it from the arguments; it falls back to TAB_SELL when
     * the argument is absent.
     */
    private UserDetailsActivity.Tabs tabNumber;
    public static final String TAB_NUMBER = "tab_number";
    private static final String USER_OBJECT_ID = "user_object_id";
    private static final String ARG_TRACKING_SCREEN = "screen-name";

    private FetchProductsUserDetailTask productFetchingDataTask;
    private String userObjectId;
    private String username;

    public static UserDetailProductListFragment newInstance(UserDetailsActivity.Tabs type,
                                                            String userId,
                                                            String username,
                                                            String trackingScreenName,
                                                            String currentTab) {

        final UserDetailProductListFragment f = new UserDetailProductListFragment();

        final Bundle bundle = new Bundle();
        // The tab enum is stored as a Serializable and cast back in updateTabNumber.
        bundle.putSerializable(TAB_NUMBER, type);
        bundle.putString(USER_OBJECT_ID, userId);
        bundle.putString("username", username);
        bundle.putString(ARG_TRACKING_SCREEN, trackingScreenName);
        bundle.putString("current-tab", currentTab);
        f.setArguments(bundle);

        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The tracking screen name from the arguments is handed to the inherited adapter created
        // by the superclass view setup.
        adapter.setScreenName(getArguments().getString(ARG_TRACKING_SCREEN));

        // The tab must be resolved before startNewTask, because the task receives tabNumber.
        final Bundle bundle = updateTabNumber();
        userObjectId = bundle.getString(USER_OBJECT_ID);
        AddressCache addressCache = new PrefsAddressCache(getActivity(), new AddressMapper());
        // The location comes from the preference-backed address cache and is kept in the inherited
        // field, so resetAndReloadAllData reuses it instead of reading the cache again.
        userLocationPoint = UserDataHandler.getUserLocation(addressCache);

        username = bundle.getString("username");
        startLoadingData(userLocationPoint);

        return rootView;
    }

    private void startLoadingData(LatitudeLongitude location) {

        // Starts from whatever offset the base class currently holds.
        startNewTask(offset, location);
    }

    /**
     * Método que atualiza o número da aba p/ poder ser reutilizado
     * na hora da tela ficar dependendo da aba visível.
     */
    private Bundle updateTabNumber() {
        // Returns the arguments so callers can read the other keys without fetching them again.
        final Bundle bundle = getArguments();
        tabNumber = (UserDetailsActivity.Tabs) bundle.getSerializable(TAB_NUMBER);
        if (tabNumber == null) {
            tabNumber = UserDetailsActivity.Tabs.TAB_SELL;
        }
        return bundle;
    }


    @Override
    void resetAndReloadAllData() {
        // Resets the inherited data first, then fetches again with the location captured in
        // onCreateView.
        resetData();
        startNewTask(offset, userLocationPoint);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before onCreateView has run, so the tab is read from the
        // arguments here as well.
        if (tabNumber == null) {
            updateTabNumber();
        }
        Timber.d("setUserVisibleHint " + tabNumber + " resumed " + isResumed());

        if (isVisibleToUser) {
            // The activity is null when the fragment is detached; the cast requires the host to be
            // UserDetailsActivity.
            UserDetailsActivity activity = (UserDetailsActivity) getActivity();
            if (activity != null) {
                activity.updateCurrentTab(tabNumber);
            }
        }
    }

    @Override
    protected CharSequence getEmptyViewText() {
        String text = null;
        // Own profile versus someone else's: the shown user id is compared with the signed-in
        // Parse user's object id.
        if (userObjectId.equals(ParseUser.getCurrentUser().getObjectId())) {
            // The three-way choice is TAB_SELL, then TAB_SOLD, and any other tab gets the "liked
            // nothing" text.
            text = tabNumber == UserDetailsActivity.Tabs.TAB_SELL ? "Eu não tenho nada para vender" :
                    tabNumber == UserDetailsActivity.Tabs.TAB_SOLD ? "Eu ainda não \n vendi nada" :
                            "Eu ainda não \n gostei de nada";
        } else {
            try {
                // Keeps only the first word, so "Ana Maria" becomes "Ana". The field itself is
                // overwritten, so later calls split an already shortened name and get the same
                // result. Any exception is swallowed and the name is left as it was.
                username = username.split(" ")[0];
            } catch (Exception e) {

            }
            // For another user, the selling-tab message does not use the name; only the sold and
            // liked messages do.
            text = tabNumber == UserDetailsActivity.Tabs.TAB_SELL ? "Vem vender suas \n coisas aqui" :
                    tabNumber == UserDetailsActivity.Tabs.TAB_SOLD ? username + " ainda não \n vendeu nada" :
                            username + " ainda não \n curtiu nada";
        }

        return text;
    }

    @Override
    void startNewTask(final int offset, LatitudeLongitude location) {
        final FragmentActivity activity = getActivity();
        // Without an attached activity no task is started and the refresh indicator is not shown.
        if (activity != null) {
            // The previous fetch is cancelled first so results from an older request do not
            // compete with this one.
            cancelTaskIfNeeded(productFetchingDataTask);
            showRefreshing();
            ParseUser user = null;
            // The currency info is loaded once and cached in the inherited field for later
            // fetches.
            if (countryCurrencyInfo == null) {
                countryCurrencyInfo = Utils.loadCountryCurrencyInfo(getActivity());
            }
            // This fragment is passed in two separate parameter positions, and the user parameter
            // is always null here.
            productFetchingDataTask = new FetchProductsUserDetailTask(this,
                    offset,
                    distanceType,
                    languageCode,
                    activity,
                    this,
                    tabNumber,
                    userObjectId,
                    user,
                    location,
                    countryCurrencyInfo);
            productFetchingDataTask.execute();

        }
    }

}
