/*
 * Supplies what the search tests need under Robolectric. Two shadow classes answer SearchManager
 * and Geocoder calls: one from the app's manifest, the other from an in-memory address list.
 * Static helpers prepare the device, launch the home screen, create sellers and products through
 * ParseMaster, read started intents, tap spinner items, mark a window as shown and save
 * screenshots. A test's setup calls start first, which grants location permission, settles the
 * user, picks a new place and empties the address list, so addresses from one test never reach the
 * next. openHome then blocks until the listing has categories and the expected cached place.
 */
package com.obmeza.android.ui.activities.search;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.ListPopupWindow;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.Products;
import com.obmeza.android.ObmezaApplication;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.SplashFullscreenActivity;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.utils.Utils;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

import org.angmarch.views.NiceSpinner;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the search tests need of the device and of the app's start: the device's place, its
 * search service and geocoder (stand-ins below), the home screen, seeded products and screens.
 */
final class SearchDevice {

    /** About 1 km of latitude. */
    static final double KM = 0.009;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private SearchDevice() {
    }

    /**
     * Stands in for the device's search service, which Robolectric leaves out: the searchable of
     * an activity is read from its manifest meta-data, as Android's SearchManagerService does.
     */
    @Implements(SearchManager.class)
    public static class SearchService {
        /**
         * Looks up the activity's meta-data and returns null when it names no searchable resource.
         * Otherwise it moves the XML parser onto the root element and builds a SearchableInfo from
         * that element's attributes through its non-public constructor. Any lookup, parse or
         * reflection failure propagates as an exception.
         */
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName component) throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            ActivityInfo info = context.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA);
            // Bundle.getInt yields 0 for a missing key, so a missing Bundle and a missing key both
            // end up at the null return below.
            int searchable = info.metaData == null ? 0 : info.metaData.getInt("android.app.searchable");
            if (searchable == 0) {
                return null;
            }
            XmlResourceParser xml = context.getResources().getXml(searchable);
            // The attributes must be read while the parser sits on the first start tag, which is
            // the root element.
            while (xml.next() != XmlPullParser.START_TAG) {
                // up to <searchable>
            }
            AttributeSet attributes = Xml.asAttributeSet(xml);
            // The constructor is not public, so it is fetched by reflection and opened with
            // setAccessible before use.
            Constructor<SearchableInfo> create = SearchableInfo.class.getDeclaredConstructor(Context.class, AttributeSet.class, ComponentName.class);
            create.setAccessible(true);
            return create.newInstance(context, attributes, component);
        }
    }

    /** Stands in for the device's geocoding provider: a small address book the test fills. */
    @Implements(Geocoder.class)
    public static class PlaceBook {
        /**
         * Shared by every Geocoder instance and every test; start() empties it, add() appends to
         * it, and lookups return entries in insertion order.
         */
        static final List<Address> ADDRESSES = new ArrayList<Address>();

        /**
         * Reporting a provider as present lets app code that checks isPresent go on to call the
         * lookups below.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // Delegates with bounds spanning the whole globe.
            return getFromLocationName(name, maxResults, -90, -180, 90, 180);
        }

        /**
         * An address matches when its first address line contains the name, compared
         * case-insensitively under Locale.ROOT, and its latitude lies between south and north
         * inclusive. Matches are kept in list order until maxResults is reached; for example, with
         * three matches and maxResults 2, only the first two added are returned.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults, double south, double west,
                                                    double north, double east) {
            List<Address> found = new ArrayList<Address>();
            for (Address address : ADDRESSES) {
                if (address.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))
                        && address.getLatitude() >= south && address.getLatitude() <= north && found.size() < maxResults) {
                    found.add(address);
                }
            }
            return found;
        }

        /**
         * Matches addresses within KM / 10 = 0.0009 degrees on both latitude and longitude. For
         * example, an address 0.0005 degrees away matches, while one 0.001 degrees away does not.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            for (Address address : ADDRESSES) {
                if (Math.abs(address.getLatitude() - latitude) < KM / 10 && Math.abs(address.getLongitude() - longitude) < KM / 10) {
                    found.add(address);
                }
            }
            return found;
        }

        static void add(String line, String city, String zipCode, double latitude, double longitude) {
            Address address = new Address(new Locale("pt", "BR"));
            address.setAddressLine(0, line);
            address.setLocality(city);
            address.setPostalCode(zipCode);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            ADDRESSES.add(address);
        }
    }

    /**
     * The automatic anonymous user, the device's place and its permissions, as on a new device.
     * Each test has a place of its own, far from the products of the others.
     */
    static Location start() {
        // Makes binds to this service action fail instead of connecting.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // Grants both location permissions up front, so the app's location code runs without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Unless the current user is already an anonymous one, logs out and calls
        // Utils.enableAndSaveAutomaticUser.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
        // The address list is cleared after the place is chosen, so each test starts with an empty
        // geocoder.
        Location here = NewDevice.somewhereNew(true);
        PlaceBook.ADDRESSES.clear();
        return here;
    }

    /** A later launch of the app: splash, then the listing, once it knows the categories and the place. */
    static ProductListingActivity openHome(final double latitude) throws Exception {
        // Writes "yes" under "firstTime" in the splash screen's preferences before the launch;
        // commit() saves it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui.activities.SplashFullscreenActivity", Context.MODE_PRIVATE)
                .edit().putString("firstTime", "yes").commit();
        Robolectric.buildActivity(SplashFullscreenActivity.class).setup();
        // The intent the splash started is reused to build the listing, so the listing receives
        // whatever extras the splash put in it.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final ProductListingActivity home = Robolectric.buildActivity(ProductListingActivity.class, next).setup().get();
        // Fails unless the wait succeeds with categories loaded and a cached place whose latitude
        // is within 1e-6 of the expected one. A place left cached by an earlier test therefore
        // keeps the wait going.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CurrentUserLocation place = ObmezaApplication.getCachedLocation();
                return !Products.getCategories(home).isEmpty() && place != null
                        && Math.abs(place.getLatitude() - latitude) < 1e-6;
            }
        }));
        // Drops any starts queued during launch, so a later started() call sees only intents the
        // test itself caused.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    /**
     * The tag makes the username and public name unique per test. The returned value is what the
     * tests pass as sellerId.
     */
    static String seller(String tag) throws Exception {
        return ParseMaster.create("_User", new JSONObject().put("username", tag + "@seller.example")
                .put("password", "segredo").put("username_public", "Vendedor " + tag).put("zipcode", "01001-000"));
    }

    /**
     * Creates a row with status 1 and processed false. The seller is stored both as a pointer and
     * as a plain id, and the position is stored as a geo point. The return value is
     * ParseMaster.create's result.
     */
    static String product(String sellerId, String name, String description, double lat, double lon,
                          boolean shipment, int category, double price) throws Exception {
        return ParseMaster.create("Products", new JSONObject()
                .put("name", name).put("name_dirify", name).put("description", description)
                .put("category_id", category).put("price", price).put("currency", "BRL")
                .put("status", 1).put("processed", false)
                .put("user", ParseMaster.pointer("_User", sellerId)).put("user_id", sellerId)
                .put("language_code", "pt").put("gpscoords", ParseMaster.geoPoint(lat, lon))
                .put("city", "São Paulo").put("country_code", "BR").put("platform", "android")
                .put("shipment", shipment).put("paymentWithoutShipment", false));
    }

    /** The activity the screen started last, of the given class. */
    static Intent started(Class<? extends Activity> type) {
        // getNextStartedActivity takes the oldest pending start off Robolectric's queue, so each
        // call consumes one intent. If nothing is pending, the null intent makes this line throw
        // before any assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The names shown in a results grid, lower case (the app capitalises each word). */
    static List<String> names(ProductsAdapter adapter) {
        // A null adapter gives an empty list. Each name is trimmed and lower-cased so the
        // comparison ignores the app's capitalisation.
        List<String> names = new ArrayList<String>();
        if (adapter != null) {
            for (Products product : adapter.getProducts()) {
                names.add(product.getName().trim().toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /** Opens a NiceSpinner and taps one of its items. */
    static void pick(NiceSpinner spinner, int position) throws Exception {
        // The click opens the popup, and idling the main looper runs the work the click posted.
        spinner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is held in a private field of the library class, so it is read by reflection.
        Field popup = NiceSpinner.class.getDeclaredField("popup");
        popup.setAccessible(true);
        ListPopupWindow list = (ListPopupWindow) popup.get(spinner);
        // Measuring at the spinner's width and at most 2000 px tall, then laying out, gives the
        // list its item views before the item click.
        View items = list.getListView().getRootView();
        items.measure(View.MeasureSpec.makeMeasureSpec(spinner.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, items.getMeasuredWidth(), items.getMeasuredHeight());
        list.performItemClick(position);
        // Idling again runs the selection handling that the item click queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Tells the screen's window that it is shown, as the window manager does on a device (the
     * search box offers suggestions only in a shown window).
     */
    static void showWindow(Activity activity) throws Exception {
        // getViewRootImpl and dispatchAppVisibility are not public API, so they are called by
        // reflection. Dispatching hidden first and then shown, with 100 ms of looper time after
        // each, delivers a change from hidden to shown.
        View decor = activity.getWindow().getDecorView();
        Object root = View.class.getMethod("getViewRootImpl").invoke(decor);
        root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, false);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        root.getClass().getMethod("dispatchAppVisibility", boolean.class).invoke(root, true);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Saves the screen as target/screens/search-NAME.png, the way StartApp does. */
    static void save(Activity activity, String name) throws Exception {
        // Lays the decor view out at the full display size before drawing, so a screen that was
        // never laid out still renders at its real size.
        View root = activity.getWindow().getDecorView();
        android.util.DisplayMetrics display = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, display.widthPixels, display.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The mkdirs result is ignored; if the directory cannot be made, the FileOutputStream
        // constructor throws instead.
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, "search-" + name + ".png"));
        // PNG is lossless, so the quality value of 100 has no effect. The finally block closes the
        // stream even when compress throws.
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
