/*
 * Drives the search screens through Robolectric, using SearchDevice's shadows and helpers to seed
 * sellers, products and tags. Each test then walks from screen to screen and checks the names that
 * reach the results grid. Robolectric does not launch the activities a screen starts, so each step
 * reads the started intent through SearchDevice.started or the shadow. It then builds the next
 * activity from that intent by hand, or hands the intent to an already open screen with newIntent.
 * Results arrive asynchronously, so every check on the grid goes through the waitFor helpers,
 * which poll the grid's ProductsAdapter with MainLooperWait.until.
 */
package com.obmeza.android.ui.activities.search;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obmeza.android.MainLooperWait;
import com.obmeza.android.ParseMaster;
import com.obmeza.android.R;
import com.obmeza.android.androidlibs.location.GeocoderIntentService;
import com.obmeza.android.androidlibs.location.LocationActivity;
import com.obmeza.android.models.Products;
import com.obmeza.android.rangeseekbar.RangeSeekBar;
import com.obmeza.android.ui.activities.ProductListingActivity;
import com.obmeza.android.ui.activities.SearchActivity;
import com.obmeza.android.ui.activities.SearchFilterActivity;
import com.obmeza.android.ui.activities.SearchLocationMapActivity;
import com.obmeza.android.ui.activities.SearchStartActivity;
import com.obmeza.android.ui.adapters.ProductsAdapter;
import com.obmeza.android.ui.widgets.toogle.ToggleButton;
import com.parse.ParseUser;

import org.angmarch.views.NiceSpinner;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search jobs from the home screen against the servers: keyword, recent suggestion and tag
 * from SearchStartActivity; results with paging, quick spinners and "not found"; the filter
 * screen; the place to search around.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SearchDevice.SearchService.class, SearchDevice.PlaceBook.class})
public class SearchTest {

    // Suffix built from nanoTime and put into product names, tags, the seller and the username, so
    // searches match what this test created and not rows left by other runs. JUnit makes a new
    // instance for each test method, so each test has its own value.
    private final String tag = "busca" + System.nanoTime();
    private double latitude;
    private double longitude;
    private String sellerId;

    @Before
    public void setUp() throws Exception {
        // The device's place; products are laid out at multiples of SearchDevice.KM north of it,
        // so their distances from it are known.
        android.location.Location here = SearchDevice.start();
        latitude = here.getLatitude();
        longitude = here.getLongitude();
        sellerId = SearchDevice.seller(tag);
    }

    @Test
    public void keywordThenItsRecentSuggestionThenATagOpenTheResults() throws Exception {
        // Only the first name holds "bicicleta", so the keyword search finds it alone; the helmet
        // can be reached only through the "#pedal" tag in its description.
        SearchDevice.product(sellerId, tag + " bicicleta aro 29", "Pouco uso", latitude, longitude, true, 5, 900);
        SearchDevice.product(sellerId, "Capacete " + tag, "Para #pedal" + tag, latitude, longitude, true, 5, 80);
        // One active and one inactive tag with the same suffix, so the start screen can be checked
        // to offer the first and hide the second.
        ParseMaster.create("Tag", new JSONObject().put("tag", "pedal" + tag).put("active", true));
        ParseMaster.create("Tag", new JSONObject().put("tag", "velho" + tag).put("active", false));
        // Recent searches are kept for registered users only.
        ParseUser.logOut();
        // A fresh user whose name carries the tag, so the sign-up does not clash with an account
        // from another run.
        ParseUser user = new ParseUser();
        user.setUsername(tag + "@buyer.example");
        user.setPassword("segredo");
        user.signUp();

        ProductListingActivity home = SearchDevice.openHome(latitude);
        ActivityController<SearchStartActivity> start = openSearchStart(home);
        AutoCompleteTextView box = (AutoCompleteTextView) start.get().findViewById(R.id.search_src_text);
        box.setText("bicicleta " + tag);
        // Enter goes in as a down and an up event, as a keyboard sends it; no button is pressed,
        // so the search is submitted from these keys.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Intent search = searchFrom(start);
        assertEquals("bicicleta " + tag, search.getStringExtra(SearchManager.QUERY));
        // The start screen passes on the place the home screen was opened with; a missing extra
        // would read 0 and fail.
        assertEquals(latitude, search.getDoubleExtra("latitude", 0), 1e-6);
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        assertEquals(Arrays.asList(tag + " bicicleta aro 29"), waitForResults(results, 1));
        SearchDevice.save(results, "results");

        // The keyword comes back as a suggestion of the next search.
        start = openSearchStart(home);
        final AutoCompleteTextView typed = (AutoCompleteTextView) start.get().findViewById(R.id.search_src_text);
        typed.setText("bici");
        // Suggestions fill in asynchronously; exactly one entry is expected, the keyword searched
        // above, since "bici" is its prefix.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return typed.getAdapter() != null && typed.getAdapter().getCount() == 1;
            }
        }));
        assertEquals(View.VISIBLE, start.get().findViewById(R.id.text_search_recents).getVisibility());
        SearchDevice.save(start.get(), "suggestion");
        // Calls the listener directly for row 0 with null views, as a tap on the single suggestion
        // would; the listener has to work from the position alone.
        typed.getOnItemClickListener().onItemClick(null, null, 0, 0);
        search = searchFrom(start);
        // A picked suggestion is told apart from a typed search by the intent action; the query
        // text is the same.
        assertEquals(SearchActivity.ACTION_SUGGESTION, search.getAction());
        assertEquals("bicicleta " + tag, search.getStringExtra(SearchManager.QUERY));

        // The active tag is offered (the inactive one is not); it searches "#tag".
        start = openSearchStart(home);
        final LinearLayout tags = (LinearLayout) start.get().findViewById(R.id.tags);
        // Tag rows appear once the tags have loaded, so the row is polled for; tagRow returns null
        // until then.
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tagRow(tags, "pedal" + tag) != null;
            }
        }));
        assertEquals(null, tagRow(tags, "velho" + tag));
        SearchDevice.save(start.get(), "start");
        tagRow(tags, "pedal" + tag).performClick();
        search = searchFrom(start);
        // A tag searches as "#" plus its text, which is how the helmet's description holds it.
        assertEquals("#pedal" + tag, search.getStringExtra(SearchManager.QUERY));
        results = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
        // The expected name is in lower case although the product was created as "Capacete".
        assertEquals(Arrays.asList("capacete " + tag), waitForResults(results, 1));
    }

    @Test
    public void resultsSixteenAPageMoreOnScrollQuickSpinnersAndNotFound() throws Exception {
        // Eighteen products: item i lies i tenths of a km north, items 0 to 8 are in category 4
        // and items 9 to 17 in category 9, and each is priced 100 + i. Eighteen is more than a
        // page of 16, so two pages are needed.
        for (int i = 0; i < 18; i++) {
            SearchDevice.product(sellerId, tag + " item " + i, "Lote", latitude + i * SearchDevice.KM / 10, longitude, true, i < 9 ? 4 : 9, 100 + i);
        }
        SearchDevice.openHome(latitude);
        final SearchActivity results = searchFor(tag);
        final RecyclerViewHolder grid = new RecyclerViewHolder(results);
        // waitForResults waits for at least the count, so the page size of 16 is asserted here.
        assertEquals(16, waitForResults(results, 16).size());
        // Scrolling to the end asks for the second page, which brings the remaining two.
        grid.scrollToEnd();
        assertEquals(18, waitForResults(results, 18).size());

        // Quick sort: cheapest first.
        SearchDevice.pick((NiceSpinner) results.findViewById(R.id.spinner_order_by), 2);
        List<String> cheapest = waitForFirst(results, tag + " item 0");
        assertEquals(16, cheapest.size());
        assertEquals(tag + " item 1", cheapest.get(1));

        // Quick category: the second half only; then a category none of them has: "not found".
        NiceSpinner categories = (NiceSpinner) results.findViewById(R.id.spinner_categories);
        // Category 9 holds items 9 to 17, nine products; item 9 at 109 is the cheapest of them
        // under the order still chosen.
        SearchDevice.pick(categories, position(results, 9));
        List<String> games = waitForFirst(results, tag + " item 9");
        assertEquals(9, games.size());
        // No product was created in category 1, so the screen swaps the grid for the "not found"
        // text; the grid is INVISIBLE, not GONE.
        SearchDevice.pick(categories, position(results, 1));
        assertTrue(MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results.findViewById(R.id.text_search_not_found).getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals(View.INVISIBLE, results.findViewById(R.id.recycler_search).getVisibility());
        SearchDevice.save(results, "not-found");
    }

    @Test
    public void filtersNarrowTheResultsAndResetClearsThem() throws Exception {
        SearchDevice.openHome(latitude);
        // Six tagged products at known distances and prices. The one created with false is left
        // out of the unfiltered search, which returns five; the reset below finds the same.
        SearchDevice.product(sellerId, tag + " mesa perto", "Madeira", latitude + 2 * SearchDevice.KM, longitude, false, 4, 700);
        SearchDevice.product(sellerId, tag + " mesa barata", "Madeira", latitude + 3 * SearchDevice.KM, longitude, true, 4, 50);
        SearchDevice.product(sellerId, tag + " mesa longe", "Madeira", latitude + 8 * SearchDevice.KM, longitude, true, 4, 600);
        SearchDevice.product(sellerId, tag + " mesa cara", "Madeira", latitude + SearchDevice.KM, longitude, true, 4, 2900);
        SearchDevice.product(sellerId, tag + " cadeira", "Madeira", latitude + SearchDevice.KM, longitude, true, 9, 300);
        SearchDevice.product(sellerId, tag + " mesa ao lado", "Madeira", latitude + SearchDevice.KM / 2, longitude, true, 4, 400);
        // The controller is kept so the filtered search can later reach this same screen through
        // newIntent.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, searchIntent(tag)).setup();
        SearchActivity results = controller.get();
        assertEquals(5, waitForResults(results, 5).size());

        results.findViewById(R.id.button_search_redefine).performClick();
        ActivityController<SearchFilterActivity> filterScreen = Robolectric.buildActivity(SearchFilterActivity.class,
                SearchDevice.started(SearchFilterActivity.class)).setup();
        SearchFilterActivity filter = filterScreen.get();
        // Runs the main looper's queued work before the first click on the filter screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clicks the view with id 4; the expected result below keeps only category 4 products.
        filter.findViewById(4).performClick();
        SearchDevice.pick((NiceSpinner) filter.findViewById(R.id.spinner_order_by), 3);
        filter.findViewById(R.id.compound_around).performClick();
        // Price range 100 to 1000 on a bar spanning 0 to 3000; see dragThumbs.
        dragThumbs((RangeSeekBar<?>) filter.findViewById(R.id.range_seek_bar), 100, 1000);
        ((ToggleButton) filter.findViewById(R.id.toggle_search_filter_free_shipping)).performClick();
        SearchDevice.save(filter, "filter");
        // Apply starts the search screen with ACTION_FILTER. Its intent is delivered to the open
        // results screen rather than used to build a new one.
        filter.findViewById(R.id.button_search_filter_apply).performClick();
        Intent applied = SearchDevice.started(SearchActivity.class);
        assertEquals(SearchActivity.ACTION_FILTER, applied.getAction());
        controller.newIntent(applied);
        // Category 4, within 5 km, R$ 100 to 1.000, shipping or not, dearest first.
        assertEquals(Arrays.asList(tag + " mesa perto", tag + " mesa ao lado"), waitForFirst(results, tag + " mesa perto"));
        SearchDevice.save(results, "filtered");

        // Back on the same filter screen, reset clears every filter.
        results.findViewById(R.id.button_search_redefine).performClick();
        filterScreen.newIntent(SearchDevice.started(SearchFilterActivity.class));
        // Clearing must drop the category, distance, price and shipping choices; otherwise the
        // list would not be back to five.
        filter.findViewById(R.id.text_search_filter_clear).performClick();
        filter.findViewById(R.id.button_search_filter_apply).performClick();
        controller.newIntent(SearchDevice.started(SearchActivity.class));
        // "mesa ao lado", at half a km, is the nearest product and is expected first.
        List<String> all = waitForFirst(results, tag + " mesa ao lado");
        assertEquals(5, all.size());
        assertFalse(all.contains(tag + " mesa perto"));
    }

    @Test
    public void aPlaceChosenOnTheMapIsWhereTheResultsAreMeasuredFrom() throws Exception {
        // A place 50 km north of the device; PlaceBook.add registers its address, city and CEP
        // with the shadow.
        double there = latitude + 50 * SearchDevice.KM;
        SearchDevice.PlaceBook.add("Avenida Paulista, 1000 " + tag, "São Paulo", "01310-100", there, longitude);
        // One sofa lies half a km from that place and one at the device, so the chosen place
        // decides which one is near.
        SearchDevice.product(sellerId, tag + " sofá lá", "Dois lugares", there + SearchDevice.KM / 2, longitude, true, 4, 800);
        SearchDevice.product(sellerId, tag + " sofá aqui", "Três lugares", latitude, longitude, true, 4, 900);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, searchIntent(tag)).setup();
        SearchActivity results = controller.get();
        // Both sofas show before a place is chosen.
        waitForResults(results, 2);
        results.findViewById(R.id.button_search_redefine).performClick();
        SearchFilterActivity filter = Robolectric.buildActivity(SearchFilterActivity.class,
                SearchDevice.started(SearchFilterActivity.class)).setup().get();
        filter.findViewById(R.id.compound_close).performClick();

        // The location button starts LocationActivity for a result. The shadow hands that intent
        // back, so the map can be built from it and its result fed back later.
        filter.findViewById(R.id.button_filter_location).performClick();
        Intent pickPlace = shadowOf(filter).getNextStartedActivityForResult().intent;
        assertEquals(LocationActivity.class.getName(), pickPlace.getComponent().getClassName());
        final LocationActivity map = Robolectric.buildActivity(LocationActivity.class, pickPlace).setup().get();
        AutoCompleteTextView address = (AutoCompleteTextView) map.findViewById(R.id.autocomplete_location);
        address.setText("paulista, 1000 " + tag);
        // Done on the keyboard starts the lookup; the geocoding service then has to be run by
        // hand, twice.
        address.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        runGeocoder();  // the address to its place
        runGeocoder();  // the place to its full address and CEP
        // The field ends up holding street and city from the reverse lookup, not the typed text.
        assertEquals("Avenida Paulista, 1000 " + tag + ", São Paulo", address.getText().toString());
        SearchDevice.save(map, "place");
        // Confirming finishes the map with a result, which receiveResult passes to the filter
        // screen as Android would.
        map.findViewById(R.id.button_location_change).performClick();
        assertTrue(map.isFinishing());
        shadowOf(filter).receiveResult(pickPlace, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals("Avenida Paulista, 1000 " + tag + ", São Paulo",
                ((Button) filter.findViewById(R.id.button_filter_location)).getText().toString());

        filter.findViewById(R.id.button_search_filter_apply).performClick();
        Intent applied = SearchDevice.started(SearchActivity.class);
        // The chosen place and its CEP travel in the filter intent under their own keys.
        assertEquals(there, applied.getDoubleExtra("latitude-filter", 0), 1e-6);
        assertEquals("01310-100", applied.getStringExtra("address-zip-code"));
        controller.newIntent(applied);
        // Only "sofá lá" is expected, since "sofá aqui" is 50 km from the chosen place.
        assertEquals(Arrays.asList(tag + " sofá lá"), waitForFirst(results, tag + " sofá lá"));
        Products found = ((ProductsAdapter) new RecyclerViewHolder(results).view.getAdapter()).getProducts().get(0);
        // Distance is measured from the chosen place: half a km, so under 1, where from the device
        // it would be about 50.
        assertTrue(found.getDistance() < 1);

        // The older map screen returns the place it was given once confirmed.
        Intent older = new Intent(RuntimeEnvironment.getApplication(), SearchLocationMapActivity.class)
                .putExtra("latitude", there).putExtra("longitude", longitude).putExtra("formatted_address", "Avenida Paulista");
        // Built straight from an intent, with no filter screen involved; the validate menu item
        // must return the latitude and address the screen was given.
        SearchLocationMapActivity oldMap = Robolectric.buildActivity(SearchLocationMapActivity.class, older).setup().get();
        shadowOf(oldMap).clickMenuItem(R.id.validate);
        assertEquals(there, shadowOf(oldMap).getResultIntent().getDoubleExtra("latitude", 0), 1e-6);
        assertEquals("Avenida Paulista", shadowOf(oldMap).getResultIntent().getStringExtra("formatted_address"));
    }

    // With no place given and no fix known, the place screen asks for the permission, then
    // for the location; closed before a fix comes, it leaves no location request behind.
    @Test
    public void thePlaceScreenClosedBeforeAFixLeavesNoLocationRequest() throws Exception {
        // Start with fine location refused and no last GPS fix.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        SearchDevice.product(sellerId, tag + " estante", "Madeira", latitude, longitude, true, 4, 300);
        SearchActivity results = searchFor(tag);
        waitForResults(results, 1);
        results.findViewById(R.id.button_search_redefine).performClick();
        SearchFilterActivity filter = Robolectric.buildActivity(SearchFilterActivity.class,
                SearchDevice.started(SearchFilterActivity.class)).setup().get();
        filter.findViewById(R.id.button_filter_location).performClick();
        ActivityController<LocationActivity> map = Robolectric.buildActivity(LocationActivity.class,
                shadowOf(filter).getNextStartedActivityForResult().intent).setup();

        // Opened without the permission, the screen must request exactly fine location.
        ShadowActivity.PermissionsRequest asked = shadowOf(map.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        // The shadow's permission is granted first, so any check the screen makes agrees with the
        // granted result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, exactly one listener is registered for location updates.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());

        map.get().onBackPressed();
        assertTrue(map.get().isFinishing());
        // Back only marks the activity finishing; the controller then drives pause, stop and
        // destroy, by which point the request must be gone.
        map.pause().stop().destroy();
        assertEquals(0, shadowOf(locations).getLocationUpdateListeners().size());
    }

    // ---------------------------------------------------------------------------------------

    /** From the home screen's search item. */
    private ActivityController<SearchStartActivity> openSearchStart(ProductListingActivity home) throws Exception {
        // Clicks the home menu item and builds SearchStartActivity from the intent it started;
        // showWindow runs before the caller types into it.
        home.findViewById(R.id.menu_search).performClick();
        ActivityController<SearchStartActivity> start = Robolectric.buildActivity(SearchStartActivity.class,
                SearchDevice.started(SearchStartActivity.class)).setup();
        SearchDevice.showWindow(start.get());
        return start;
    }

    /** The search the start screen opened, once the system has closed the finished start screen. */
    private static Intent searchFrom(ActivityController<SearchStartActivity> start) {
        // The started search is read before the start screen is torn down. Destroying it here
        // keeps a single start screen alive across the three rounds of the first test.
        Intent search = SearchDevice.started(SearchActivity.class);
        assertTrue(start.get().isFinishing());
        start.pause().stop().destroy();
        return search;
    }

    /** A search as SearchStartActivity starts it for this device's place. */
    private Intent searchIntent(String keyword) {
        return new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, keyword).putExtra("latitude", latitude).putExtra("longitude", longitude);
    }

    private SearchActivity searchFor(String keyword) throws Exception {
        return Robolectric.buildActivity(SearchActivity.class, searchIntent(keyword)).setup().get();
    }

    // Linear scan of the tag rows by the text in each row's tagText. Returns null when no row
    // matches, which both the polling and the absence check rely on.
    private static View tagRow(LinearLayout tags, String text) {
        for (int i = 0; i < tags.getChildCount(); i++) {
            if (text.equals(((TextView) tags.getChildAt(i).findViewById(R.id.tagText)).getText().toString())) {
                return tags.getChildAt(i);
            }
        }
        return null;
    }

    // Maps a category id to a spinner index, taken as one more than its index in
    // Products.getCategories. An id not in that list fails the test.
    private static int position(SearchActivity results, int categoryId) {
        List<com.obmeza.android.models.Category2> categories = Products.getCategories(results);
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == categoryId) {
                return i + 1;
            }
        }
        throw new AssertionError("categoria " + categoryId);
    }

    // Prices map to x on a line running from one thumb radius to width minus one radius, for
    // values 0 to 3000. With to = 1000 the max thumb moves from the right end to radius + line /
    // 3, and with from = 100 the min thumb moves from the left end to radius + line / 30.
    // Read-back values may be off by 30, one percent of the range.
    private static void dragThumbs(RangeSeekBar<?> bar, int from, int to) {
        float radius = bar.getResources().getDimension(R.dimen.range_seek_bar_thumb_radius);
        float line = bar.getWidth() - 2 * radius;
        drag(bar, bar.getWidth() - radius, radius + line * to / 3000f);
        drag(bar, radius, radius + line * from / 3000f);
        assertEquals(from, bar.getSelectedMinValue().intValue(), 30);
        assertEquals(to, bar.getSelectedMaxValue().intValue(), 30);
    }

    // A down, a move and an up at mid height, 10 ms apart, so the bar sees a whole drag from fromX
    // to toX.
    private static void drag(View bar, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, toX, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, y, 0));
    }

    /** Runs the geocoding the screen asked of the service, as Android would. */
    private static void runGeocoder() {
        // Fails if the next started service is not the geocoder; handleIntent runs it on this
        // thread, and idling the main looper runs whatever it posted back.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GeocoderIntentService.class.getName(), request.getComponent().getClassName());
        Robolectric.buildIntentService(GeocoderIntentService.class, request).handleIntent();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // Polls until the grid shows at least count names and returns them all, so an overshooting
    // list still passes; callers that need the exact number assert the size.
    static List<String> waitForResults(final SearchActivity results, final int count) throws Exception {
        final RecyclerViewHolder grid = new RecyclerViewHolder(results);
        assertTrue("expected " + count + " results", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SearchDevice.names(grid.adapter()).size() >= count;
            }
        }));
        return SearchDevice.names(grid.adapter());
    }

    // Waits on the first name rather than a count, so a list from before a change of order or
    // filter, possibly just as long, is not taken for the new one.
    static List<String> waitForFirst(final SearchActivity results, final String first) throws Exception {
        final RecyclerViewHolder grid = new RecyclerViewHolder(results);
        assertTrue("expected " + first + " first", MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> names = SearchDevice.names(grid.adapter());
                return !names.isEmpty() && names.get(0).equals(first);
            }
        }));
        return SearchDevice.names(grid.adapter());
    }

    // Waits for exactly this list, in this order; returns nothing.
    static void waitForList(SearchActivity results, final List<String> expected) throws Exception {
        final RecyclerViewHolder grid = new RecyclerViewHolder(results);
        assertTrue("expected " + expected, MainLooperWait.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SearchDevice.names(grid.adapter()).equals(expected);
            }
        }));
    }

    /** The results grid of a search screen. */
    static final class RecyclerViewHolder {
        /**
         * Found once from the search screen; adapter() reads the adapter anew on each call instead
         * of keeping it.
         */
        final android.support.v7.widget.RecyclerView view;

        RecyclerViewHolder(SearchActivity results) {
            view = (android.support.v7.widget.RecyclerView) results.findViewById(R.id.recycler_search);
        }

        ProductsAdapter adapter() {
            return (ProductsAdapter) view.getAdapter();
        }

        /**
         * Scrolls 100000 px down, farther than the grid can go, to reach its end and set off the
         * next page load; idling runs the work the scroll queued.
         */
        void scrollToEnd() {
            view.scrollBy(0, 100000);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }
}
