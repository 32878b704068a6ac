package com.obmeza.android.ui.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.utils.ConnectionDetector;
import com.obmeza.android.utils.Constants;
import com.parse.ParseUser;

import timber.log.Timber;

/**
 * Base of the home screen (through PublicBaseActivity): the layout with the drawer and the toolbar,
 * the current Parse user, the network check, the location settings dialog and the result of a
 * login the home asked for.
 */
public abstract class LetGoActivity extends AppCompatActivity {

    protected ParseUser currentUser;
    protected Toolbar toolbar;
    protected CharSequence drawerTitle;
    protected AlertDialog locationAlertDialog;
    /**
     * The messages item of the menu; set by the subclass when it builds its menu.
     */
    protected MenuItem unreadMessagesMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = ParseUser.getCurrentUser();
        drawerTitle = getTitle();
        // The home is the only screen on this base, so its layout (drawer, toolbar, tabs, intro
        // video) is set here.
        setContentView(R.layout.activity_product_listing);
        setUpToolBar();
    }

    protected void setUpToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    protected void updateActionBarAndTitle(String title) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
        setTitle(title);
    }

    /**
     * Replaces the drawer button with the given icon, which then works as back.
     */
    protected void showBackIconAndHideDrawerButton(int resourceId) {
        if (toolbar != null) {
            toolbar.setNavigationIcon(resourceId);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    protected void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    protected boolean isNetworkAvailable() {
        return new ConnectionDetector(this).isConnectingToInternet();
    }

    protected void showNoNetworkToastAndFinish() {
        Toast.makeText(this, R.string.no_internet_error_dialog_message, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Goes (back) to the product list.
     */
    protected void loadProductList() {
        final Intent intent = new Intent(this, ProductListingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Asks the user to switch location on, with a button that opens the system location settings.
     */
    public void showLocationSettingsDialog() {
        if (isFinishing() || (locationAlertDialog != null && locationAlertDialog.isShowing())) {
            return;
        }
        locationAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.location_settings_dialog_title)
                .setMessage(R.string.location_settings_dialog_message)
                .setPositiveButton(R.string.location_settings_dialog_open, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException e) {
                            Timber.w(e, "showLocationSettingsDialog");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        locationAlertDialog.show();
    }

    /**
     * Shows the location settings dialog when the tracker found no location provider switched on.
     */
    public void showSettingsAlertIfNeeded() {
        if (ObmezaApplication.areProvidersDisabled()) {
            showLocationSettingsDialog();
        }
    }

    /**
     * After a login the home asked for: the user and the menu are refreshed, and a login made to
     * post goes on to the posting screen.
     */
    protected void updateDrawerAfterLogin(Intent intent) {
        currentUser = ParseUser.getCurrentUser();
        invalidateOptionsMenu();
        final String loginType = intent == null ? null : intent.getStringExtra(Constants.BUNDLE_KEY_LOGIN_TYPE);
        if ("posting".equals(loginType)) {
            new Navigator(this).openPosting();
        }
    }

    /**
     * The home reused with another user (after a log out, UserSettingsActivity goes back to it):
     * the user and the drawer are refreshed as after a login.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (currentUser != ParseUser.getCurrentUser()) {
            updateDrawerAfterLogin(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_LOGIN && resultCode == RESULT_OK) {
            updateDrawerAfterLogin(data);
        }
    }
}
