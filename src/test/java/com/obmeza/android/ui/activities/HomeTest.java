/*
 * These Robolectric tests cover the listing screen, opened through the splash activity, against
 * Parse and the app's APIs. setUp grants location permissions, restores the automatic anonymous
 * user, takes a new device location, and creates a seller account. seedProduct places that
 * seller's products at offsets from the location. Each test opens the listing through
 * homeController, picks a tab, and then polls with MainLooperWait.until until a condition holds:
 * the adapter's product list, which it reads by reflection, or server records reach the expected
 * state. The server-log matchers imported from SellingTest check which API requests the app made.
 */
package com.obmeza.android.ui.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obmeza.android.BadgeManager;
import com.obmeza.android.MainLooperWait;
import com.obmeza.android.NewDevice;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.datasource.cache.PrefsAddressCache;
import com.obmeza.android.datasource.entities.mapper.AddressMapper;
import com.obmeza.android.dialog.DialogRating;
import com.obmeza.android.models.CurrentUserLocation;
import com.obmeza.android.models.Products;
import com.obmeza.android.persistance.HomeFilterPreference;
import com.obmeza.android.ui.activities.chat.UserMessagesListActivity;
import com.obmeza.android.ui.activities.login.GetStartedActivity;
import com.obmeza.android.ui.activities.pagamentos.WebViewActivity;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.ui.fragments.ProductListFragment;
import com.parse.ParseFile;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import com.parse.ParseAnonymousUtils;
import com.obmeza.android.utils.Utils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.obmeza.android.ui.activities.pagamentos.SellingTest.serverLogged;
import static com.obmeza.android.ui.activities.pagamentos.SellingTest.serverLoggedMoreThan;
import static com.obmeza.android.ui.activities.pagamentos.SellingTest.serverLoggedTimes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home jobs from the app's start (splash, then the listing) against the servers: browse near
 * me, browse for shipping, filter by category, favourites, rate the app. The device's location
 * comes from Android's LocationManager; products are seeded through Parse.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** About 0.5 km of latitude. */
    private static final double HALF_KM = 0.0045;

    /**
     * JUnit creates a new instance for each test, so each test gets its own tag. The tag holds
     * only lowercase letters and digits, which lets it match the names returned by names(), since
     * names() lowercases them.
     */
    private final String tag = "home" + System.nanoTime();
    /**
     * This is the test's own device position, set in setUp; the products and location fixes are
     * placed relative to it.
     */
    private double latitude;
    private double longitude;
    /**
     * The seller owns every seeded product and is the other party of the seeded conversation.
     */
    private String sellerId;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // With these permissions granted, the listing can read the location without asking for
        // them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each test starts as the app does on a new device, with the automatic anonymous user.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            ParseUser.logOut();
            Utils.enableAndSaveAutomaticUser();
        }
        // A place of its own for each test, far from the products of the others.
        Location here = NewDevice.somewhereNew(true);
        latitude = here.getLatitude();
        longitude = here.getLongitude();
        sellerId = ParseMaster.create("_User", new JSONObject().put("username", tag + "@seller.example")
                .put("password", "segredo").put("username_public", "Vendedor " + tag).put("zipcode", "01001-000"));
    }

    @Test
    public void nearMeListsTheNearestFirstTwentyAPageMoreOnScrollAndRefreshes() throws Exception {
        // Product i is placed (i+1) × HALF_KM north of the device, so i=0 is about 0.5 km away and
        // i=22 about 11.5 km. The products are created farthest first, so creation order is the
        // reverse of distance. The 23 products fill one 20-product page and 3 more.
        for (int i = 22; i >= 0; i--) {
            seedProduct(tag + "-near-" + i, latitude + (i + 1) * HALF_KM, longitude, false, 13, 10 + i);
        }
        ProductListingActivity home = openHome(new Intent());
        // Tab 1 is near me; tab 0 is the shipping tab.
        showTab(home, 1);
        final ProductListFragment near = home.homeAdapter.getRegisteredFragment(1);
        waitForProducts(near, 20);

        List<Products> firstPage = products(near);
        assertEquals(20, firstPage.size());
        int previousBucket = 0;
        for (int i = 0; i < firstPage.size(); i++) {
            assertTrue(names(firstPage).get(i), names(firstPage).get(i).startsWith(tag + "-near-"));
            // The buckets must never decrease down the list, so nearer distance bands come first.
            assertTrue(firstPage.get(i).getBucket() >= previousBucket);
            previousBucket = firstPage.get(i).getBucket();
        }
        // The first product is the i=0 one, about 0.5 km away.
        assertTrue(firstPage.get(0).getDistance() < 3);

        // The device's place went where the code keeps it: the address cache and the Parse user.
        CurrentUserLocation cached = new PrefsAddressCache(home, new AddressMapper()).restoreLocation();
        assertEquals(latitude, cached.getLatitude(), 1e-6);
        // A fresh fix of the device (the one above was the last known) is saved to the Parse user.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here());
        final String me = ParseUser.getCurrentUser().getObjectId();
        // The check polls the server's user record until its gpscoords latitude matches the
        // device's.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject user = ParseMaster.get("_User", me);
                return user.has("gpscoords") && Math.abs(user.getJSONObject("gpscoords").getDouble("latitude") - latitude) < 1e-6;
            }
        }));

        // Scrolling to the end of the page loads the next one.
        near.recyclerView.scrollToPosition(19);
        waitForProducts(near, 23);
        List<Products> all = products(near);
        for (int i = 0; i < 23; i++) {
            assertTrue(names(all).get(i).startsWith(tag + "-near-"));
        }
        near.recyclerView.scrollToPosition(0);
        MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return true;
            }
        });
        // A one-pixel scroll fires the list's scroll callback, and the distance label is read
        // after it.
        near.recyclerView.scrollBy(0, 1);
        assertEquals("até 3 km de você", ((TextView) near.getView().findViewById(R.id.distanceText)).getText().toString());

        // A product posted meanwhile appears after pulling to refresh.
        seedProduct(tag + "-newest", latitude + 0.0001, longitude, false, 13, 5);
        // The swipe layout's listener is called directly, as a pull would call it.
        refreshListener(near).onRefresh();
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                List<Products> shown = products(near);
                return !shown.isEmpty() && names(shown).get(0).equals(tag + "-newest");
            }
        }));
    }

    @Test
    public void aPauseWhileAPageLoadsShowsEachProductOnce() throws Exception {
        for (int i = 22; i >= 0; i--) {
            seedProduct(tag + "-pause-" + i, latitude + (i + 1) * HALF_KM, longitude, false, 13, 10 + i);
        }
        ActivityController<ProductListingActivity> controller = homeController(new Intent());
        ProductListFragment near = controller.get().homeAdapter.getRegisteredFragment(1);
        waitForProducts(near, 20);
        // Paused and back while the list reloads, then again while the next page loads.
        refreshListener(near).onRefresh();
        controller.pause().resume();
        waitForProducts(near, 20);
        near.recyclerView.scrollToPosition(19);
        // Without a measure and layout, the scroll to row 19 is not carried out and the next page
        // is not requested.
        near.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        near.recyclerView.layout(0, 0, 600, 1000);
        controller.pause().resume();
        waitForProducts(near, 23);

        Set<String> ids = new HashSet<String>();
        for (Products product : products(near)) {
            assertTrue("twice: " + product.getName(), ids.add(product.getObjectId()));
        }
        List<String> shown = names(products(near));
        for (int i = 0; i < 23; i++) {
            assertTrue(shown.contains(tag + "-pause-" + i));
        }
    }

    @Test
    public void shippingTabListsOnlyProductsThatShip() throws Exception {
        seedProduct(tag + "-ship", latitude, longitude, true, 13, 50);
        seedProduct(tag + "-local", latitude, longitude, false, 13, 50);
        // The far product is at the antipode: latitude negated and longitude shifted by 180
        // degrees. The shipping tab must still list it, because that tab filters on shipment, not
        // distance.
        seedProduct(tag + "-ship-far", -latitude, longitude > 0 ? longitude - 180 : longitude + 180, true, 13, 70);
        ProductListingActivity home = openHome(new Intent());
        final ProductListFragment shipping = home.homeAdapter.getRegisteredFragment(0);
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return names(products(shipping)).contains(tag + "-ship-far") && names(products(shipping)).contains(tag + "-ship");
            }
        }));
        for (Products product : products(shipping)) {
            // Every product in the shipping tab must have its shipment flag set.
            assertTrue(product.shipment);
        }
        assertFalse(names(products(shipping)).contains(tag + "-local"));
    }

    @Test
    public void categoryFromTheMenuReloadsBothTabsAndALinkedCategoryIsApplied() throws Exception {
        // The products are put in categories 4 and 9, so each category filter has exactly one
        // product of this test to show.
        seedProduct(tag + "-movel", latitude, longitude, true, 4, 300);
        seedProduct(tag + "-game", latitude + HALF_KM, longitude, true, 9, 120);
        final ProductListingActivity home = openHome(new Intent());
        final ProductListFragment shipping = home.homeAdapter.getRegisteredFragment(0);
        final ProductListFragment near = home.homeAdapter.getRegisteredFragment(1);
        waitForProducts(near, 2);

        // The categories of the seed come into the filter menu.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Menu item ids are category ids, so findItem(4) finds category 4 once the
                // category list has loaded.
                return filterMenu(home).findItem(4) != null;
            }
        }));
        SubMenu categories = filterMenu(home).findItem(R.id.menu_filter).getSubMenu();
        assertNotNull(categories.findItem(R.id.menu_item_filter_all));
        assertNotNull(categories.findItem(13));

        // Selecting the category stores its id in HomeFilterPreference, and both tabs reload with
        // that filter.
        home.onOptionsItemSelected(filterMenu(home).findItem(4));
        assertEquals(4, new HomeFilterPreference(home).getCategoryId());
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return names(products(near)).contains(tag + "-movel") && names(products(shipping)).contains(tag + "-movel");
            }
        }));
        for (Products product : products(near)) {
            assertEquals(4, product.getCategory().getId());
        }
        for (Products product : products(shipping)) {
            assertEquals(4, product.getCategory().getId());
        }

        // A link to category 9 opens the listing filtered by it.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("obmeza://category/9"));
        // The link reaches the splash activity, which must pass it to the listing, and the listing
        // sets the filter to 9.
        ProductListingActivity linked = openHome(link);
        assertEquals(9, new HomeFilterPreference(linked).getCategoryId());
        showTab(linked, 1);
        final ProductListFragment linkedNear = linked.homeAdapter.getRegisteredFragment(1);
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return names(products(linkedNear)).contains(tag + "-game");
            }
        }));
        for (Products product : products(linkedNear)) {
            assertEquals(9, product.getCategory().getId());
        }
    }

    @Test
    public void favouriteAndUnfavouriteFromTheGridAndALoggedOutTapAsksToLogIn() throws Exception {
        final String productId = seedProduct(tag + "-fav", latitude, longitude, false, 13, 80);

        // Logged out (the automatic user): the bookmark asks to log in.
        ProductListingActivity anonymous = openHome(new Intent());
        showTab(anonymous, 1);
        ProductListFragment anonymousNear = anonymous.homeAdapter.getRegisteredFragment(1);
        waitForProducts(anonymousNear, 1);
        // The automatic anonymous user is treated as logged out, so the bookmark starts the login
        // screen.
        bookmark(anonymousNear, 0).performClick();
        assertEquals(GetStartedActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // A real account replaces the anonymous user; listings opened after this see a logged-in
        // user.
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        user.setUsername(tag + "@buyer.example");
        user.setPassword("segredo");
        user.put("username_public", "Comprador");
        user.signUp();
        final String me = user.getObjectId();

        ProductListingActivity home = openHome(new Intent());
        showTab(home, 1);
        final ProductListFragment near = home.homeAdapter.getRegisteredFragment(1);
        waitForProducts(near, 1);
        assertEquals(productId, products(near).get(0).getObjectId());
        assertEquals(R.drawable.ic_bookmark_pink, bookmarkIcon(near, 0));

        // The icon changes at once on the tap. The server row and the API call are then polled for
        // separately.
        bookmark(near, 0).performClick();
        assertEquals(R.drawable.ic_bookmark_filled_pink, bookmarkIcon(near, 0));
        // This query matches the favourite row that links this user to this product.
        final JSONObject where = new JSONObject().put("user", ParseMaster.pointer("_User", me))
                .put("product", ParseMaster.pointer("Products", productId));
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ParseMaster.find("UserFavoriteProducts", where).length() == 1;
            }
        }));
        assertTrue(MainLooperWait.until(serverLogged("POST https://api.shop.example/v1/api/user/" + me + "/favorite/add")));

        // The card's chat opens the conversation with the seller, over TLS too.
        final int created = serverLoggedTimes("POST https://chat.shop.example/v1/api/chat/create");
        near.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chat).performClick();
        assertTrue(MainLooperWait.until(serverLoggedMoreThan("POST https://chat.shop.example/v1/api/chat/create", created)));

        // A new start reads the favourites list of the server: the bookmark is still filled.
        ProductListingActivity again = openHome(new Intent());
        showTab(again, 1);
        final ProductListFragment againNear = again.homeAdapter.getRegisteredFragment(1);
        waitForProducts(againNear, 1);
        assertTrue(MainLooperWait.until(serverLogged("GET https://api.marketplace.example/v1/api/user/" + me + "/favorites?")));
        // Each poll rebinds and remeasures the list, so the holder shows the icon from the
        // favourites once they have loaded.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                againNear.adapter.notifyDataSetChanged();
                againNear.recyclerView.measure(0, 0);
                return bookmarkIcon(againNear, 0) == R.drawable.ic_bookmark_filled_pink;
            }
        }));

        bookmark(againNear, 0).performClick();
        assertEquals(R.drawable.ic_bookmark_pink, bookmarkIcon(againNear, 0));
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ParseMaster.find("UserFavoriteProducts", where).length() == 0;
            }
        }));
        // A direct REST query for all of the user's favourites confirms that none remain on the
        // server.
        JSONArray favorites = new JSONObject(ParseMaster.request("GET", "/classes/UserFavoriteProducts?where="
                + Uri.encode(new JSONObject().put("user", ParseMaster.pointer("_User", me)).toString()), null))
                .getJSONArray("results");
        assertEquals(0, favorites.length());
    }

    @Test
    public void fourOrFiveStarsOpenTheStore() throws Exception {
        openHome(new Intent());
        // The tests expect the rating dialog on the second launch. Clearing the first launch's
        // started activities leaves only what the stars start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        openHome(new Intent());
        RatingBar stars = ratingStars();
        // Five stars must open the store page of the app's package.
        stars.setRating(5);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.obmeza.android", store.getDataString());
    }

    @Test
    public void fewerStarsOpenTheHelpPage() throws Exception {
        openHome(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        openHome(new Intent());
        ratingStars().setRating(2);
        Intent help = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        // Shown once only: a later start has no rating dialog.
        ShadowDialog.reset();
        openHome(new Intent());
        assertFalse(ShadowDialog.getLatestDialog() instanceof DialogRating);
    }

    @Test
    public void drawerShowsTheUserAndTheServersUnreadCountAndEachItemOpensItsScreen() throws Exception {
        // Logged out, the header asks to log in.
        ProductListingActivity anonymous = openHome(new Intent());
        drawerRow(anonymous, 0).performClick();
        Intent login = shadowOf(anonymous).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("view-profile", login.getStringExtra("login_type"));

        ParseUser.logOut();
        ParseUser user = new ParseUser();
        user.setUsername(tag + "@drawer.example");
        user.setPassword("segredo");
        user.put("username_public", "Maria " + tag);
        ParseFile avatar = new ParseFile("avatar.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        avatar.save();
        user.put("avatar", avatar);
        user.signUp();
        // Three messages wait for her in a conversation that someone else started.
        String productId = seedProduct(tag + "-chat", latitude, longitude, false, 13, 50);
        // nr_msg_to_read_to is 3 and she is user_to, so three messages are unread on her side.
        ParseMaster.create("Conversations", new JSONObject().put("product", ParseMaster.pointer("Products", productId))
                .put("user_from", ParseMaster.pointer("_User", sellerId)).put("user_to", ParseMaster.pointer("_User", user.getObjectId()))
                .put("status_from", 1).put("status_to", 1).put("nr_messages", 3)
                .put("nr_msg_to_read_from", 0).put("nr_msg_to_read_to", 3));

        // Robolectric runs the main looper between onCreate and onResume, which a device does not:
        // a count answered in between would be broadcast before the screen listens. The count is
        // fetched first, as on an earlier visit, so the drawer starts from the server's number.
        final BadgeManager badges = BadgeManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badges.getUnreadMessageCount() == 3;
            }
        }));
        final ProductListingActivity home = openHome(new Intent());
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Row 2 is messages; its badge must show the server's count and be visible.
                TextView badge = (TextView) drawerRow(home, 2).findViewById(R.id.user_menu_badge);
                return "3".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE;
            }
        }));
        View header = drawerRow(home, 0);
        assertEquals("Maria " + tag, ((TextView) header.findViewById(R.id.user_username)).getText().toString());
        // The avatar image view carries the avatar's URL as its tag.
        assertEquals(avatar.getUrl(), header.findViewById(R.id.user_image).getTag());

        // The array is indexed by drawer row, with nine entries for the nine rows. The null entry
        // is the home row, which starts no activity.
        Class<?>[] screens = {UserDetailsActivity.class, null, UserMessagesListActivity.class, NotificationTabActivity.class,
                MySalesActivity.class, MyDealsActivity.class, MyEventsActivity.class, UserSettingsActivity.class, WebViewActivity.class};
        for (int row = 0; row < screens.length; row++) {
            drawerRow(home, row).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            if (screens[row] == null) {
                assertEquals(null, next); // "home" reloads the listing in place
            } else {
                assertEquals(screens[row].getName(), next.getComponent().getClassName());
            }
        }
    }

    // ---------------------------------------------------------------------------------------

    private Location here() {
        // Stamping the current time marks this as a fresh fix rather than an old last-known one.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    private RatingBar ratingStars() {
        // The latest dialog must be the rating dialog and must be showing before its stars are
        // used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogRating);
        assertTrue(dialog.isShowing());
        return (RatingBar) dialog.findViewById(R.id.ratingBarGplay);
    }

    /** A later launch of the app (the tutorial was seen): splash, then the listing. */
    private ProductListingActivity openHome(Intent splashIntent) throws Exception {
        ProductListingActivity home = homeController(splashIntent).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return home;
    }

    private ActivityController<ProductListingActivity> homeController(Intent splashIntent) {
        // The splash reads this preference as a later launch, so it goes straight to the listing.
        RuntimeEnvironment.getApplication().getSharedPreferences("ui.activities.SplashFullscreenActivity", Context.MODE_PRIVATE)
                .edit().putString("firstTime", "yes").commit();
        Robolectric.buildActivity(SplashFullscreenActivity.class, splashIntent).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProductListingActivity.class.getName(), next.getComponent().getClassName());
        // The listing is built from the intent the splash started, so extras such as a category
        // link carry through.
        return Robolectric.buildActivity(ProductListingActivity.class, next).setup();
    }

    public static View drawerRow(ProductListingActivity home, int position) {
        // The fragment's list takes the id of its <fragment> tag.
        RecyclerView list = (RecyclerView) home.findViewById(R.id.fragment_drawer);
        // Idling and then a tall exact layout binds the rows, so the holder for the requested
        // position exists.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 4000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("drawer row " + position, holder);
        return holder.itemView;
    }

    private static void showTab(ProductListingActivity home, int position) {
        // The tab strip and the pager are read through static fields of the activity class, not
        // through the home instance passed in.
        ProductListingActivity.mTabsLinearLayout.getChildAt(position).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(position, ProductListingActivity.viewPager.getCurrentItem());
    }

    private static Menu filterMenu(ProductListingActivity home) {
        // If the shadow recorded no options menu, the toolbar's menu is used instead.
        Menu menu = shadowOf(home).getOptionsMenu();
        if (menu == null) {
            menu = ((Toolbar) home.findViewById(R.id.toolbar_actionbar)).getMenu();
        }
        return menu;
    }

    private String seedProduct(String name, double lat, double lon, boolean shipment, int category, double price) throws Exception {
        // The product is created on the server as active (status 1) and unprocessed, owned by the
        // seller, at the given geo point. The call returns its objectId.
        return ParseMaster.create("Products", new JSONObject()
                .put("name", name).put("name_dirify", name).put("description", "Produto de teste " + name)
                .put("category_id", category).put("price", price).put("currency", "BRL")
                .put("status", 1).put("processed", false)
                .put("user", ParseMaster.pointer("_User", sellerId)).put("user_id", sellerId)
                .put("language_code", "pt").put("gpscoords", ParseMaster.geoPoint(lat, lon))
                .put("city", "São Paulo").put("country_code", "BR").put("platform", "android")
                .put("shipment", shipment).put("paymentWithoutShipment", false));
    }

    /**
     * The wait succeeds at count or more products, not exactly count.
     */
    private static void waitForProducts(final ProductListFragment fragment, final int count) throws Exception {
        assertTrue("expected " + count + " products", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return products(fragment).size() >= count;
            }
        }));
    }

    @SuppressWarnings("unchecked")
    private static List<Products> products(ProductListFragment fragment) throws Exception {
        // The adapter's private products list is read by reflection and copied, so later changes
        // to the adapter do not alter the returned list.
        Field field = ProductsAdapter.class.getDeclaredField("products");
        field.setAccessible(true);
        return new ArrayList<Products>((List<Products>) field.get(fragment.adapter));
    }

    private static List<String> names(List<Products> products) {
        List<String> names = new ArrayList<String>();
        for (Products product : products) {
            // As shown: the app capitalises each word of a name (ParseHandler.getFormattedObjectNameString).
            names.add(product.getName().trim().toLowerCase());
        }
        return names;
    }

    private static View bookmark(ProductListFragment fragment, int position) {
        fragment.recyclerView.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = fragment.recyclerView.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder.itemView.findViewById(R.id.favoriteCounter);
    }

    /**
     * Returns the resource id that the icon's drawable was created from, so it can be compared
     * with the bookmark drawables.
     */
    private static int bookmarkIcon(ProductListFragment fragment, int position) {
        ImageView icon = (ImageView) bookmark(fragment, position).findViewById(R.id.favoriteAction);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListener(ProductListFragment fragment) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.swipeRefreshLayout);
        // The private listener field of SwipeRefreshLayout is read by reflection so tests can
        // start a refresh without a touch gesture.
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) field.get(layout);
    }
}
