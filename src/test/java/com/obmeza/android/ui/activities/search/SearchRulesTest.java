/*
 * Drives the real search screens under Robolectric with SearchDevice's shadows to check several
 * rules. These cover the intent extras the filter screen produces, each sort order, inclusive
 * price bounds, paging in blocks of sixteen, and a blank keyword. setUp gives every test a fresh
 * place and its own seller. Product names and the search query share a per-instance tag, so only
 * this test's products appear in its results. Products sit north of the device's place, at offsets
 * given in degrees scaled by KM. Result lists are read through SearchTest's waiting helpers.
 */
package com.obmeza.android.ui.activities.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import com.obmeza.android.R;
import com.obmeza.android.datasource.providers.SearchProvider;
import com.obmeza.android.ui.activities.SearchActivity;
import com.obmeza.android.ui.activities.SearchFilterActivity;
import com.obmeza.android.ui.activities.SearchStartActivity;
import com.obmeza.android.ui.widgets.toogle.ToggleButton;

import org.angmarch.views.NiceSpinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the search jobs rest on: the parameters each filter produces, the sort orders, the
 * price bounds, the paging offsets and the empty keyword.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SearchDevice.SearchService.class, SearchDevice.PlaceBook.class})
public class SearchRulesTest {

    // JUnit makes a new instance for each test method, so every test gets its own tag. It holds
    // only lower-case letters and digits, so expected names are unchanged by lower-casing.
    private final String tag = "regra" + System.nanoTime();
    private double latitude;
    private double longitude;
    private String sellerId;

    @Before
    public void setUp() throws Exception {
        // The place from start() is kept, so searches and products of this test are positioned
        // relative to it.
        android.location.Location here = SearchDevice.start();
        latitude = here.getLatitude();
        longitude = here.getLongitude();
        sellerId = SearchDevice.seller(tag);
    }

    @Test
    public void eachFilterProducesItsSearchParameter() throws Exception {
        // openHome waits until categories and the cached place are present, so the filter screen
        // is built after both are known.
        SearchDevice.openHome(latitude);
        SearchActivity results = search().get();
        results.findViewById(R.id.button_search_redefine).performClick();
        ActivityController<SearchFilterActivity> screen = Robolectric.buildActivity(SearchFilterActivity.class,
                SearchDevice.started(SearchFilterActivity.class)).setup();
        SearchFilterActivity filter = screen.get();

        // Untouched: shipping only, newest first, no category, distance, price or place.
        Intent applied = apply(filter);
        // The defaults passed to the getters are the opposite of the expected values, so a missing
        // extra fails the assertion just as a wrong value does.
        assertTrue(applied.getBooleanExtra("shipment", false));
        assertEquals("RECENT", applied.getStringExtra("sort"));
        assertFalse(applied.getBooleanExtra("filter-latitude-and-longitude", true));
        // Each key is also the assertion message, so a failure names the key that was present.
        for (String absent : new String[] {"category", "distance", "priceRangeFrom", "priceRangeTo", "latitude-filter"}) {
            assertFalse(absent, applied.hasExtra(absent));
        }

        // Spinner index i must yield sorts[i] and echo i back as sort-index; the -1 default
        // catches a missing extra.
        String[] sorts = {"RECENT", "DISTANCE", "PRICEDOWN", "PRICEUP"};
        for (int i = 0; i < sorts.length; i++) {
            SearchDevice.pick((NiceSpinner) filter.findViewById(R.id.spinner_order_by), i);
            applied = apply(filter);
            assertEquals(sorts[i], applied.getStringExtra("sort"));
            assertEquals(i, applied.getIntExtra("sort-index", -1));
        }
        // The three radios map in order to the strings "1", "5" and "10". The far radio, clicked
        // next, must remove the distance extra entirely.
        int[] radios = {R.id.compound_close, R.id.compound_around, R.id.compound_city};
        String[] kilometres = {"1", "5", "10"};
        for (int i = 0; i < radios.length; i++) {
            filter.findViewById(radios[i]).performClick();
            assertEquals(kilometres[i], apply(filter).getStringExtra("distance"));
        }
        filter.findViewById(R.id.compound_far).performClick();
        assertFalse(apply(filter).hasExtra("distance"));

        // Clicking the view whose id is 9 must produce category 9. Toggling the free-shipping
        // button must turn shipment from true to false.
        filter.findViewById(9).performClick();
        ((ToggleButton) filter.findViewById(R.id.toggle_search_filter_free_shipping)).performClick();
        applied = apply(filter);
        assertEquals(9, applied.getIntExtra("category", 0));
        assertFalse(applied.getBooleanExtra("shipment", true));
    }

    @Test
    public void sortOrders() throws Exception {
        // The three products sit 0.3, 2.5 and 1.5 km north at prices 200, 100 and 300, created in
        // the order a, b, c. Newest first therefore gives c, b, a.
        product("a", SearchDevice.KM * 0.3, 200);
        product("b", SearchDevice.KM * 2.5, 100);
        product("c", SearchDevice.KM * 1.5, 300);
        SearchActivity results = search().get();
        assertEquals(names("c", "b", "a"), SearchTest.waitForResults(results, 3));
        // Expected per spinner index: 0 newest first (c, b, a); 1 nearest first, by 0.3, 1.5 and
        // 2.5 km (a, c, b); 2 price rising, 100, 200, 300 (b, a, c); 3 price falling, 300, 200,
        // 100 (c, a, b).
        List<List<String>> orders = Arrays.asList(names("c", "b", "a"), names("a", "c", "b"),
                names("b", "a", "c"), names("c", "a", "b"));
        // Stepping from the last index down means the first pick moves away from index 0, whose
        // order the initial results already show. The final pick then returns to index 0.
        for (int i = orders.size() - 1; i >= 0; i--) {
            SearchDevice.pick((NiceSpinner) results.findViewById(R.id.spinner_order_by), i);
            SearchTest.waitForList(results, orders.get(i));
        }
    }

    @Test
    public void priceBoundsAreInclusive() throws Exception {
        // All four products sit at the device's place, and two prices fall just outside each
        // bound.
        product("99", 0, 99);
        product("100", 0, 100);
        product("1000", 0, 1000);
        product("1001", 0, 1001);
        ActivityController<SearchActivity> controller = search();
        SearchTest.waitForResults(controller.get(), 4);
        // A 100 to 1000 filter must keep both bound values and drop 99 and 1001. The newest-first
        // order puts 1000 before 100.
        controller.newIntent(new Intent(SearchActivity.ACTION_FILTER).putExtra("priceRangeFrom", 100).putExtra("priceRangeTo", 1000));
        assertEquals(names("1000", "100"), SearchTest.waitForFirst(controller.get(), tag + " 1000"));
    }

    @Test
    public void pagesStartAtOffsetsOfSixteen() throws Exception {
        // 35 products priced 10 to 44, all at the device's place and created in index order.
        for (int i = 0; i < 35; i++) {
            product(String.valueOf(i), 0, 10 + i);
        }
        SearchActivity results = search().get();
        SearchTest.RecyclerViewHolder grid = new SearchTest.RecyclerViewHolder(results);
        // Pages hold sixteen: the first load shows 16 and each scroll adds the next offset, 16 to
        // 32 and then the last 3 to 35. Newest first puts 34 at the top and 0 at index 34. A
        // fourth scroll must leave the count at 35.
        assertEquals(16, SearchTest.waitForResults(results, 16).size());
        grid.scrollToEnd();
        assertEquals(32, SearchTest.waitForResults(results, 32).size());
        grid.scrollToEnd();
        List<String> all = SearchTest.waitForResults(results, 35);
        assertEquals(names("34", "33"), all.subList(0, 2));
        assertEquals(tag + " 0", all.get(34));
        grid.scrollToEnd();
        assertEquals(35, SearchTest.waitForResults(results, 35).size());
    }

    @Test
    public void anEmptyKeywordSearchesEverythingAndIsNotKept() throws Exception {
        // A one-product setup is enough to see that the blank query still returns results.
        product("aqui", 0, 10);
        SearchDevice.openHome(latitude).findViewById(R.id.menu_search).performClick();
        ActivityController<SearchStartActivity> start = Robolectric.buildActivity(SearchStartActivity.class,
                SearchDevice.started(SearchStartActivity.class)).setup();
        AutoCompleteTextView box = (AutoCompleteTextView) start.get().findViewById(R.id.search_src_text);
        // Three spaces must reach the results screen as an empty query. The results screen then
        // shows the app name as its title and finds every product near the place.
        box.setText("   ");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = SearchDevice.started(SearchActivity.class);
        start.pause().stop().destroy();
        assertEquals("", intent.getStringExtra(SearchManager.QUERY));
        SearchActivity results = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertEquals(results.getString(R.string.app_name), results.getSupportActionBar().getTitle().toString());
        assertEquals(tag + " aqui", SearchTest.waitForResults(results, 1).get(0));
        assertEquals(View.GONE, results.findViewById(R.id.text_search_not_found).getVisibility());
        // The suggestions provider must hold no rows, so the blank query was not saved as a recent
        // search.
        android.database.Cursor recents = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.net.Uri.parse("content://" + SearchProvider.AUTHORITY + "/suggestions"), null, null, null, null);
        assertEquals(0, recents.getCount());
        recents.close();
    }

    // ---------------------------------------------------------------------------------------

    private void product(String name, double north, double price) throws Exception {
        // Every product has the description "Regra", category 4 and shipping on. It sits at this
        // test's longitude, north by the given number of degrees.
        SearchDevice.product(sellerId, tag + " " + name, "Regra", latitude + north, longitude, true, 4, price);
    }

    // Prefixes each short name with the tag, giving the full names the results list shows.
    private List<String> names(String... names) {
        String[] full = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            full[i] = tag + " " + names[i];
        }
        return Arrays.asList(full);
    }

    // The query is the tag, and the extras carry this test's place. setup() takes the screen
    // through create, start and resume.
    private ActivityController<SearchActivity> search() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra(SearchManager.QUERY, tag).putExtra("latitude", latitude).putExtra("longitude", longitude);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup();
    }

    // Taps apply and returns the intent it started, after checking that it targets SearchActivity.
    private static Intent apply(SearchFilterActivity filter) {
        filter.findViewById(R.id.button_search_filter_apply).performClick();
        return SearchDevice.started(SearchActivity.class);
    }
}
