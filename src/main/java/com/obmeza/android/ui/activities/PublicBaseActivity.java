package com.obmeza.android.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.obmeza.android.BadgeManager;
import com.obmeza.android.BuildDependentConstants;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.models.SearchParameters;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.ui.widgets.navigationdrawer.NavigationDrawerFragment;
import com.obmeza.android.utils.ParseHandler;
import com.obmeza.android.utils.SharedPreferencesHelper;
import com.obmeza.android.utils.UserHelper;
import com.obmeza.android.utils.Utils;

import timber.log.Timber;

/**
 * Base for screens that share the navigation drawer. It refreshes the drawer on location and
 * unread-message broadcasts while the activity is in the foreground.
 */
public abstract class PublicBaseActivity extends LetGoActivity {

    protected NavigationDrawerFragment navigationDrawerFragment;
    protected Navigator navigator;

    private IntentFilter myFilter;

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Timber.d("Broadcast received : %s", action);
            if (null != action) {
                // This action is never added to myFilter, so this branch fires only if that action
                // is registered somewhere else.
                if (action.equals("com.obmeza.android.utils.AmbatanaBroadcastPushReceiver.USER_LOCATION_CHANGED")) {
                    currentUser = ParseUser.getCurrentUser();
                    navigationDrawerFragment.updateUserInfo();
                } else if ((action.equals(BadgeManager.BroadcastAction.UNREAD_MESSAGES_COUNT.toString())) && (intent.hasExtra(BadgeManager.BroadcastUnreadMsgCountExtras.UNREAD_MESSAGES_COUNT.toString()))) {
                    int unreadMsgs = intent.getIntExtra(BadgeManager.BroadcastUnreadMsgCountExtras.UNREAD_MESSAGES_COUNT.toString(), 0);
                    // The menu badge is only shown to registered users. The drawer count is
                    // updated in every case.
                    if (UserHelper.isRegistered(currentUser) && null != unreadMessagesMenuItem) {
                        unreadMessagesMenuItem.setVisible(unreadMsgs > 0);
                    }
                    navigationDrawerFragment.notifyNewMessages(unreadMsgs);
                }
            }
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // finish does not stop onCreate, so the setup below still runs after the toast.
        if (!isNetworkAvailable()) {
            showNoNetworkToastAndFinish();
        }

        navigator = new Navigator(this);

        // Assumes currentUser was set by the superclass. Only its object id may be null here.
        if (null != currentUser.getObjectId()) {
            Crashlytics.setUserIdentifier(currentUser.getObjectId());
        }

        myFilter = new IntentFilter();
        myFilter.addAction(BadgeManager.BroadcastAction.UNREAD_MESSAGES_COUNT.toString());

        ParseHandler.setUserInstallationDetails(currentUser, ParseInstallation.getCurrentInstallation());
        if(!BuildDependentConstants.IS_PRODUCTION) {
            Toast.makeText(this, getString(R.string.common_toast_alert_development), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new one.
        setIntent(intent);
        if (null != intent) {
            Uri data = intent.getData();
            if (null != data) {
                // Only a link whose host is home and whose path is empty goes back to the product
                // list.
                if (("home".equalsIgnoreCase(data.getHost())) && ("".equalsIgnoreCase(data.getPath()))) {
                    loadProductList();
                }
            }
    	}
    }

    public SearchParameters getmSearchParameters() {
        return SharedPreferencesHelper.loadSearchParameters(PublicBaseActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so broadcasts only
        // arrive while the screen is visible.
        registerReceiver(myReceiver, myFilter);
        TrackerHelper.onActivityResumed(this, getString(R.string.facebook_app_id));
        ObmezaApplication.startFetchingLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ObmezaApplication.stopFetchingLocation();
        TrackerHelper.onActivityPaused(this);
        // The unregister call throws IllegalArgumentException when the receiver is not registered.
        // That is logged and ignored.
        try {
            unregisterReceiver(myReceiver);
        } catch (IllegalArgumentException ex) {
            Timber.e(ex , "onPause");
        }
        Utils.dismissDialogIfNeeded(locationAlertDialog);
    }

    protected void setActionBarTitle(CharSequence title) {
		drawerTitle = title;
	}

    @Override
    protected void showBackIconAndHideDrawerButton(int resourceId) {
        super.showBackIconAndHideDrawerButton(resourceId);
        navigationDrawerFragment.showBackIconAndHideDrawerButton(resourceId);
    }

    protected abstract boolean shouldShowDrawerMenu();

    @Override
    protected void setUpToolBar() {
        super.setUpToolBar();
        // The drawer fragment must exist in the layout under fragment_drawer. The methods in this
        // class that use it without a check would otherwise fail.
        navigationDrawerFragment = (NavigationDrawerFragment)getFragmentManager().findFragmentById(R.id.fragment_drawer);
        navigationDrawerFragment.setup(R.id.fragment_drawer, (DrawerLayout) findViewById(R.id.drawer), toolbar);
    }

    @Override
    protected void updateDrawerAfterLogin(Intent intent) {
        // The drawer is told about the login before the superclass handles it.
        navigationDrawerFragment.onUserLoggedIn();
        super.updateDrawerAfterLogin(intent);
    }

    @Override
    public void onBackPressed() {
        Timber.d("onBackPressed");
        if(navigationDrawerFragment!=null &&navigationDrawerFragment.isDrawerOpen())
            navigationDrawerFragment.closeDrawer();
        else
            super.onBackPressed();
    }

}
