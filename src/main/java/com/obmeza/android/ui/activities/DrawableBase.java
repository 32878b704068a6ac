package com.obmeza.android.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.R;
import com.obmeza.android.utils.ConnectionDetector;
import com.obmeza.android.datasource.cache.CountryCurrencyInfoCache;
import com.obmeza.android.events.BusProvider;
import com.obmeza.android.events.CurrencyReadyEvent;
import com.obmeza.android.models.CountryCurrencyInfo;
import com.obmeza.android.services.CurrencyService;
import com.obmeza.android.utils.Utils;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import timber.log.Timber;

/**
 * Base of the inner screens: the current user, the toolbar (a back icon instead of the drawer
 * button), the device language, the saved currency, and the location updates while the screen is
 * in front (unless the screen clears findLocation).
 *
 * Subclasses give their layout in setContentView() and do their own setup in
 * onCreate(Bundle, boolean); the flag is true when this base already finished the screen (no
 * network), so the subclass can skip its setup.
 */
public abstract class DrawableBase extends AppCompatActivity {

    protected ParseUser currentUser;
    protected Toolbar toolbar;
    protected CountryCurrencyInfoCache countryCurrencyInfoCache;
    /**
     * Language of the device, e.g. "pt".
     */
    protected String languageCode;
    /**
     * Whether this screen fetches the user location while in front. The map screens, where the
     * user picks the place by hand, set it to false.
     */
    protected boolean findLocation = true;

    private AlertDialog locationAlertDialog;

    /**
     * Otto only finds @Subscribe methods declared in the registered object's own class, so the
     * currency event reaches onCurrencyReadyEvent (and its overrides) through this object.
     */
    private final Object currencyEventListener = new Object() {
        @Subscribe
        public void onEvent(CurrencyReadyEvent event) {
            onCurrencyReadyEvent(event.currencyCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = ParseUser.getCurrentUser();
        languageCode = getResources().getConfiguration().locale.getLanguage();
        countryCurrencyInfoCache = new CountryCurrencyInfoCache();
        requestCurrencyIfMissing();

        setContentView();
        setUpToolBar();

        if (!isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_internet_error_dialog_message, Toast.LENGTH_LONG).show();
            finish();
        }
        onCreate(savedInstanceState, isFinishing());
    }

    /**
     * Without a saved currency, CurrencyService looks up the one of the user's country; the answer
     * comes back as a CurrencyReadyEvent.
     */
    private void requestCurrencyIfMissing() {
        final String countryCode = currentUser == null ? null : currentUser.getString("country_code");
        if (!TextUtils.isEmpty(countryCode) && countryCurrencyInfoCache.loadSavedCurrency(this) == null) {
            final Intent intent = new Intent(this, CurrencyService.class);
            intent.putExtra(CurrencyService.COUNTRY_CODE_EXTRA, countryCode);
            startService(intent);
        }
    }

    /**
     * The subclass's own setup, run at the end of onCreate. hasFinished is true when the screen is
     * already finishing.
     */
    protected abstract void onCreate(Bundle savedInstanceState, boolean hasFinished);

    /**
     * Sets the layout of the screen. Screens that set it later themselves keep this empty one.
     */
    protected void setContentView() {
    }

    private void setUpToolBar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Puts the given layout in the toolbar as its title view.
     */
    protected void addAmbatanaTitle(int layoutResId) {
        if (toolbar == null) {
            setUpToolBar();
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final View titleView = LayoutInflater.from(actionBar.getThemedContext()).inflate(layoutResId, toolbar, false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(titleView);
        }
    }

    /**
     * Replaces the drawer button with the given icon, which then works as back.
     */
    protected void showBackIconAndHideDrawerButton(int resourceId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(resourceId);
        } else if (toolbar != null) {
            toolbar.setNavigationIcon(resourceId);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(color);
        }
    }

    private boolean isNetworkAvailable() {
        return new ConnectionDetector(this).isConnectingToInternet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(currencyEventListener);
        if (findLocation) {
            ObmezaApplication.startFetchingLocation();
            showSettingsAlertIfNeeded();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(currencyEventListener);
        if (findLocation) {
            ObmezaApplication.stopFetchingLocation();
        }
        if (locationAlertDialog != null && locationAlertDialog.isShowing()) {
            locationAlertDialog.dismiss();
        }
    }

    /**
     * Asks the user to switch location on when the tracker found no provider enabled.
     */
    public void showSettingsAlertIfNeeded() {
        if (!ObmezaApplication.areProvidersDisabled() || isFinishing()
                || (locationAlertDialog != null && locationAlertDialog.isShowing())) {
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
                            Timber.w(e, "showSettingsAlertIfNeeded");
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        locationAlertDialog.show();
    }

    /**
     * Lets the user set the location on a map when it could not be found.
     */
    protected void startUserManualLocationActivity() {
        startActivity(new Intent(this, UserDetailsEditionLocationMapActivity.class));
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
     * Called when the currency of the user's country is known: it is saved for the next screens;
     * subclasses also update their prices.
     */
    protected void onCurrencyReadyEvent(@Nullable CountryCurrencyInfo countryCurrencyInfo) {
        countryCurrencyInfoCache.saveCurrency(this, countryCurrencyInfo);
    }

    /**
     * A Parse query failed while loading for this screen (called on a worker thread). A lost
     * connection is told to the user; any other error is logged.
     */
    public void onParseException(final ParseException e, String origin) {
        Timber.e(e, "Parse error in %s (code %d)", origin, e.getCode());
        if (e.getCode() == ParseException.CONNECTION_FAILED) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        Toast.makeText(DrawableBase.this, R.string.no_internet_error_dialog_message, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /**
     * Shares a product link on Facebook through the share dialog; the result goes to callback
     * through callbackManager (which the activity feeds from onActivityResult).
     */
    protected void shareViaFacebook(@Nullable String imageUrl, String title,
                                    FacebookCallback<Sharer.Result> callback, ParseUser user,
                                    Activity activity, CallbackManager callbackManager,
                                    String productId, @Nullable String description) {
        final ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(Utils.getProductUrl(productId)))
                .setContentTitle(title);
        if (!TextUtils.isEmpty(imageUrl)) {
            builder.setImageUrl(Uri.parse(imageUrl));
        }
        if (!TextUtils.isEmpty(description)) {
            builder.setContentDescription(description);
        }
        Timber.d("shareViaFacebook : product %s of user %s", productId, user == null ? null : user.getObjectId());
        final ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, callback);
        shareDialog.show(builder.build());
    }
}
