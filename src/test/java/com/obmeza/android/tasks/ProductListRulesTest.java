/*
 * Exercises ProductsTaskDelegate under Robolectric without a network. getJsonUrl and
 * getJsonUrlForShipping only build URLs, which are parsed back into a Uri so scheme, path and each
 * query parameter can be checked. parseJsonStringToTaskResultProductList is fed hand-built answers
 * to check paging, defaults for missing fields, an empty page and a body that is not JSON. Each
 * test method gets its own delegate, and the @Before step keeps the advertising-id service from
 * being bound.
 */
package com.obmeza.android.tasks;

import android.net.Uri;

import com.obmeza.android.models.Products;
import com.obmeza.android.models.SearchParameters;
import com.obmeza.android.tasks.taskresults.NegativeTaskResultProductList;
import com.obmeza.android.tasks.taskresults.PositiveTaskResultProductList;
import com.obmeza.android.tasks.taskresults.TaskResultProductList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the home listing rests on, on the app's side: the request ProductsTaskDelegate builds
 * for each tab and filter, and how it reads the answer (paging info, products with missing
 * fields or without images).
 */
@RunWith(RobolectricTestRunner.class)
public class ProductListRulesTest {

    /**
     * JUnit builds a new test instance per method, so no delegate state carries between tests.
     */
    private final ProductsTaskDelegate delegate = new ProductsTaskDelegate();

    @Before
    public void noPlayServices() {
        // Robolectric then fails any bind to that action at once, so code that reaches for the
        // advertising id does not wait on a service that never answers.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @Test
    public void theNearTabAsksAroundThePointAndTheShippingTabWithoutIt() throws Exception {
        // Arguments here: offset 40, latitude and longitude strings, empty filters, status list
        // "1,3", 20 rows, no user id, unit "KM", no category; the asserts below trace each into
        // the query.
        Uri near = Uri.parse(delegate.getJsonUrl(40, "-23.5", "-46.6", new SearchParameters(), "1,3", 20, null, "KM", null).toString());
        assertEquals("https", near.getScheme());
        assertEquals("/v1/api/list", near.getPath());
        assertEquals("-23.5", near.getQueryParameter("latitude"));
        assertEquals("-46.6", near.getQueryParameter("longitude"));
        assertEquals("40", near.getQueryParameter("offset"));
        assertEquals("20", near.getQueryParameter("rows"));
        // With no sortBy among the filters, the sort is RECENT.
        assertEquals("RECENT", near.getQueryParameter("sort"));
        assertEquals("1,3", near.getQueryParameter("status"));
        // Unset filters are left out of the query, not sent empty, hence assertNull.
        assertNull(near.getQueryParameter("category"));
        assertNull(near.getQueryParameter("distance_radius"));
        assertNull(near.getQueryParameter("priceRangeFrom"));

        // The shipping variant takes no coordinates; its last argument "4" becomes category, and
        // the "1,3" status list passed in is not sent.
        Uri shipping = Uri.parse(delegate.getJsonUrlForShipping(0, new SearchParameters(), "1,3", 20, null, "KM", "4").toString());
        assertEquals("https", shipping.getScheme());
        assertEquals("/v1/api/list", shipping.getPath());
        assertNull(shipping.getQueryParameter("latitude"));
        assertNull(shipping.getQueryParameter("longitude"));
        assertNull(shipping.getQueryParameter("status"));
        assertEquals("4", shipping.getQueryParameter("category"));
        assertEquals("0", shipping.getQueryParameter("offset"));
    }

    @Test
    public void filtersGoIntoTheQueryAndAKeywordTurnsItIntoASearch() throws Exception {
        // fromJSON reads filters from a JSON string, so the test builds one with the keys the
        // model reads.
        SearchParameters params = SearchParameters.fromJSON(new JSONObject()
                .put("query", "bicicleta").put("priceFrom", 50).put("priceTo", 300)
                .put("distance", "AROUND").put("sortBy", "PROXIMITY").toString());
        Uri search = Uri.parse(delegate.getJsonUrl(0, "1", "2", params, "1,3", 20, null, "KM", "8").toString());
        assertEquals("https", search.getScheme());
        // A keyword switches the path from list to search; note the trailing slash.
        assertEquals("/v1/api/search/", search.getPath());
        assertEquals("bicicleta", search.getQueryParameter("keyword"));
        assertEquals("50", search.getQueryParameter("priceRangeFrom"));
        assertEquals("300", search.getQueryParameter("priceRangeTo"));
        // The app's filter names differ from the API's: AROUND is sent as radius 5, PROXIMITY as
        // sort DISTANCE.
        assertEquals("5", search.getQueryParameter("distance_radius"));
        assertEquals("DISTANCE", search.getQueryParameter("sort"));
        assertEquals("8", search.getQueryParameter("category"));

        // With a user id ("abc") and null filters the URL goes to that user's favorites path
        // instead of the listing.
        URL favorites = delegate.getJsonUrl(0, "1", "2", null, "00", 20, "abc", "KM", null);
        assertEquals("https", favorites.getProtocol());
        assertEquals("/v1/api/user/abc/favorites", favorites.getPath());
    }

    @Test
    public void theAnswerGivesThePageAndProductsWithMissingFieldsOrNoImagesAreKept() throws Exception {
        JSONArray data = new JSONArray();
        data.put(new JSONObject().put("objectId", "p1").put("name", "Mesa").put("price", 100)
                .put("product_images", new JSONArray().put("http://files.example/a.jpg"))
                .put("distance", 1.5).put("radius", 3).put("bucket", 1).put("shipment", false)
                .put("createdAt", "25/12/2020 14:30").put("categoryId", 4)
                .put("user", new JSONObject().put("objectId", "u1").put("public_username", "Ana")));
        // No images, no price, no user, no place.
        data.put(new JSONObject().put("objectId", "p2").put("name", "Cadeira").put("product_images", new JSONArray()));
        // info.total_products and info.offset become the result's total and page; data gives the
        // products in order.
        String answer = new JSONObject().put("info", new JSONObject().put("total_products", 42).put("offset", 20))
                .put("data", data).toString();

        TaskResultProductList result = delegate.parseJsonStringToTaskResultProductList(answer, RuntimeEnvironment.getApplication(), null);
        assertTrue(result instanceof PositiveTaskResultProductList);
        PositiveTaskResultProductList page = (PositiveTaskResultProductList) result;
        assertEquals(42, page.getTotalResults());
        assertEquals(20, page.getPage());
        Products first = page.getResults().get(0);
        assertEquals("http://files.example/a.jpg", first.getImages().get(0));
        // Checks both fields at once: bucket 1 times radius 3 is 3.
        assertEquals(3, first.getBucket() * first.getRadius());
        assertEquals("u1", first.getUserId());
        Products second = page.getResults().get(1);
        assertTrue(second.getImages().isEmpty());
        // A missing price reads as the string "0", a missing distance as null, a missing shipment
        // as false; the product is kept, not dropped.
        assertEquals("0", second.getPrice());
        assertNull(second.getDistance());
        assertFalse(second.shipment);

        String empty = new JSONObject().put("info", new JSONObject().put("total_products", 0).put("offset", 0))
                .put("data", new JSONArray()).toString();
        // A page with no products gives NegativeTaskResultProductList rather than an empty
        // positive result.
        assertTrue(delegate.parseJsonStringToTaskResultProductList(empty, RuntimeEnvironment.getApplication(), null)
                instanceof NegativeTaskResultProductList);
        // A body that is not JSON gives null, so callers must be ready for a null result.
        assertNull(delegate.parseJsonStringToTaskResultProductList("<html>", RuntimeEnvironment.getApplication(), null));
    }
}
