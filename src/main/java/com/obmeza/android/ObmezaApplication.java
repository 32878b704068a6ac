package com.obmeza.android;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.obmeza.android.datasource.cache.AddressCache;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.location.LocationFactory;
import com.obmeza.android.location.LocationTracker;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.network.HttpRequestManager;
import com.obmeza.android.tracking.TrackerHelper;
import com.obmeza.android.utils.DeviceInfoUtil;
import com.obmeza.android.utils.Utils;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.lang.ref.WeakReference;

import timber.log.Timber;

/**
 * The application: sets up Parse (with Facebook), the image loader, tracking and the automatic
 * user, and owns the one location tracker the screens start and stop.
 */
public class ObmezaApplication extends Application {

    /**
     * Parse and ParseFacebookUtils throw when initialised twice in one process, so this is set once
     * per JVM.
     */
    private static boolean sParseInitialized;

    private static ObmezaApplication sInstance;

    private AddressCache addressCache;
    private LocationTracker locationTracker;
    /**
     * The activity the tracker was created with.
     */
    private WeakReference<Activity> trackerActivity = new WeakReference<Activity>(null);
    /**
     * The trackers need an activity (settings dialog, play services resolution), so the last
     * resumed one is remembered.
     */
    private WeakReference<Activity> resumedActivity = new WeakReference<Activity>(null);

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        initializeParse();
        initializeImageLoader();

        HttpRequestManager.setAppVersionName(getVersionName());
        TrackerHelper.onApplicationCreated(this);

        Utils.enableAndSaveAutomaticUser();

        addressCache = new PrefsAddressCache(this, new AddressMapper());
        registerActivityLifecycleCallbacks(new ResumedActivityCallbacks());
    }

    private void initializeParse() {
        synchronized (ObmezaApplication.class) {
            if (sParseInitialized) {
                return;
            }
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_app_id))
                    .clientKey(getString(R.string.parse_client_key))
                    .server(getString(R.string.parse_server_url))
                    .build());
            FacebookSdk.sdkInitialize(getApplicationContext());
            ParseFacebookUtils.initialize(getApplicationContext());
            sParseInitialized = true;
        }
    }

    private void initializeImageLoader() {
        final ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                    .defaultDisplayImageOptions(defaultOptions)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            imageLoader.init(config);
        }
    }

    /**
     * versionName of the installed package, or an empty string when the package manager does not
     * know it.
     */
    public String getVersionName() {
        final PackageInfo packageInfo = getPackageInfo();
        return packageInfo == null || packageInfo.versionName == null ? "" : packageInfo.versionName;
    }

    public int getVersionCode() {
        final PackageInfo packageInfo = getPackageInfo();
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    @Nullable
    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "getPackageInfo");
            return null;
        }
    }

    /**
     * The device id, or null when the system refuses it (no phone state permission).
     */
    @Nullable
    public String getDeviceImei() {
        try {
            return DeviceInfoUtil.getIMEI(this);
        } catch (SecurityException e) {
            Timber.w(e, "getDeviceImei");
            return null;
        }
    }

    /**
     * Makes sure Parse has a current user before a screen works with it: without one (e.g. after
     * a logout) the automatic user is enabled again.
     */
    public void verifyParseUserFunctioning() {
        if (ParseUser.getCurrentUser() == null) {
            Timber.w("verifyParseUserFunctioning : no current user, enabling the automatic user");
            Utils.enableAndSaveAutomaticUser();
        }
    }

    /**
     * Last location saved in the address cache, or null when none was stored yet.
     */
    @Nullable
    public static CurrentUserLocation getCachedLocation() {
        if (sInstance == null) {
            return null;
        }
        return sInstance.addressCache.restoreLocation();
    }

    /**
     * Starts location updates for the activity in the foreground. The tracker is created for it
     * on the first call (or when the foreground activity changed).
     */
    public static void startFetchingLocation() {
        if (sInstance == null) {
            return;
        }
        final Activity activity = sInstance.resumedActivity.get();
        if (activity == null) {
            Timber.w("startFetchingLocation : no activity in the foreground");
            return;
        }
        if (sInstance.locationTracker == null || sInstance.trackerActivity.get() != activity) {
            if (sInstance.locationTracker != null) {
                sInstance.locationTracker.stopLocationUpdates();
            }
            final boolean playServicesAvailable = GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
            sInstance.locationTracker = LocationFactory.createLocationTracker(activity,
                    sInstance.addressCache, playServicesAvailable);
            sInstance.trackerActivity = new WeakReference<Activity>(activity);
            sInstance.locationTracker.initialize();
        } else {
            sInstance.locationTracker.startLocationUpdates();
        }
    }

    public static void stopFetchingLocation() {
        if (sInstance != null && sInstance.locationTracker != null) {
            sInstance.locationTracker.stopLocationUpdates();
        }
    }

    /**
     * True when the tracker found neither a network nor a GPS provider. Before any tracker ran
     * nothing is known, so false.
     */
    public static boolean areProvidersDisabled() {
        return sInstance != null && sInstance.locationTracker != null
                && sInstance.locationTracker.areProvidersDisabled();
    }

    private final class ResumedActivityCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            resumedActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The tracker must not keep a finished activity alive.
            if (locationTracker != null && trackerActivity.get() == activity) {
                locationTracker.stopLocationUpdates();
                locationTracker = null;
                trackerActivity.clear();
            }
            if (resumedActivity.get() == activity) {
                resumedActivity.clear();
            }
        }
    }
}
