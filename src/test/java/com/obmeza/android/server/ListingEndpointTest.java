/*
 * Seeds a seller and products through ParseMaster at a random place, then queries the listing
 * endpoint over HTTP and checks its answers. Every product name carries a tag unique to the test
 * instance, and the place is random, so rows from other runs or tests stay out of the small radii
 * used. product places a product a given number of kilometres north by offsetting only its
 * latitude. list adds the place and status filter, plus defaults of a 15 km radius and 20 rows
 * from offset 0, unless the extra query already names a radius or rows. get asserts status 200 and
 * parses the body.
 */
package com.obmeza.android.server;

import com.obmeza.android.ParseMaster;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules of the listing stand-in (stubs/server/rest/listing.js) over products seeded through
 * Parse: the distance filter and order, the sorts, the paging offsets, the filters of the query
 * and the JSON of a product without images.
 */
public class ListingEndpointTest {

    /** About 1 km of latitude. */
    private static final double KM = 0.009;

    /**
     * JUnit builds a new instance for each test, so each test gets its own tag.
     */
    private final String tag = "list" + System.nanoTime();
    private double latitude;
    private double longitude;
    private String sellerId;

    @Before
    public void seed() throws Exception {
        Random random = new Random();
        // Latitude within ±60 and longitude within ±170 keep the place away from the poles and the
        // antimeridian, so northward offsets of a few kilometres stay valid coordinates.
        latitude = -60 + random.nextDouble() * 120;
        longitude = -170 + random.nextDouble() * 340;
        // The seller's username_public is what the listing later reports as the product user's
        // public_username.
        sellerId = ParseMaster.create("_User", new JSONObject().put("username", tag + "@seller.example")
                .put("password", "segredo").put("username_public", "Vendedor"));
    }

    @Test
    public void nearestDistanceStepFirstRadiusFilterAndSorts() throws Exception {
        // Created far first: the order cannot come from the creation date alone.
        product("d10", 10, 5, 300, false);
        product("d5", 4.9, 5, 100, false);
        product("d2", 2, 5, 200, false);
        product("d1", 1, 5, 50, false);
        product("d2b", 2.5, 5, 10, false);

        // With the default 15 km radius, all five products are listed, the farthest at about 10
        // km.
        JSONArray recent = list("").getJSONArray("data");
        // Steps of 3 km: {d1, d2, d2b} newest first, then d5, then d10.
        assertEquals(tag + "-d2b", recent.getJSONObject(0).getString("name"));
        assertEquals(tag + "-d1", recent.getJSONObject(1).getString("name"));
        assertEquals(tag + "-d2", recent.getJSONObject(2).getString("name"));
        assertEquals(tag + "-d5", recent.getJSONObject(3).getString("name"));
        assertEquals(tag + "-d10", recent.getJSONObject(4).getString("name"));
        // Each step covers 3 km, numbered from 1. The 4.9 km product falls in step 2 and the 10 km
        // one in step 4, with step 3 empty; the first row reports 3 as its radius.
        assertEquals(1, recent.getJSONObject(0).getInt("bucket"));
        assertEquals(3, recent.getJSONObject(0).getInt("radius"));
        assertEquals(2, recent.getJSONObject(3).getInt("bucket"));
        assertEquals(4, recent.getJSONObject(4).getInt("bucket"));
        // 10 × 0.009 degrees of latitude must come back as 10 km within 0.2 km, since KM is only
        // approximate.
        assertEquals(10, recent.getJSONObject(4).getDouble("distance"), 0.2);

        // Distance order inside the first step gives 1, 2, then 2.5 km.
        JSONArray nearest = list("&sort=DISTANCE").getJSONArray("data");
        assertEquals(tag + "-d1", nearest.getJSONObject(0).getString("name"));
        assertEquals(tag + "-d2", nearest.getJSONObject(1).getString("name"));
        assertEquals(tag + "-d2b", nearest.getJSONObject(2).getString("name"));

        // Price sorts keep the distance steps. Within the first step (d2b at 10, d1 at 50, d2 at
        // 200), PRICEDOWN starts d2b then d1. PRICEUP starts with d2, even though d10 at 300 costs
        // more overall.
        JSONArray cheapest = list("&sort=PRICEDOWN").getJSONArray("data");
        assertEquals(tag + "-d2b", cheapest.getJSONObject(0).getString("name"));
        assertEquals(tag + "-d1", cheapest.getJSONObject(1).getString("name"));
        JSONArray dearest = list("&sort=PRICEUP").getJSONArray("data");
        assertEquals(tag + "-d2", dearest.getJSONObject(0).getString("name"));

        // A 5 km radius keeps d1, d2, d2b and d5 at 4.9 km, and drops d10.
        JSONObject within = list("&distance_radius=5&sort=DISTANCE");
        assertEquals(4, within.getJSONObject("info").getInt("total_products"));
        assertFalse(within.getJSONArray("data").toString().contains(tag + "-d10"));
    }

    @Test
    public void pagesFollowTheOffsetAndFiltersNarrowTheList() throws Exception {
        // p0 to p4 lie at 0.5 to 2.5 km, in categories 4, 9, 4, 9, 4, priced 100 to 500, and only
        // p4 ships.
        for (int i = 0; i < 5; i++) {
            product("p" + i, 0.5 * (i + 1), i % 2 == 0 ? 4 : 9, 100 * (i + 1), i == 4);
        }
        // Offset 2 in distance order skips p0 and p1, and rows 2 gives p2 and p3. total_products
        // counts every match, not just the page.
        JSONObject page = list("&rows=2&offset=2&sort=DISTANCE&distance_radius=10");
        assertEquals(5, page.getJSONObject("info").getInt("total_products"));
        assertEquals(2, page.getJSONObject("info").getInt("offset"));
        assertEquals(2, page.getJSONArray("data").length());
        assertEquals(tag + "-p2", page.getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(tag + "-p3", page.getJSONArray("data").getJSONObject(1).getString("name"));
        // Offset 4 leaves only p4 of the five.
        JSONObject last = list("&rows=2&offset=4&sort=DISTANCE&distance_radius=10");
        assertEquals(1, last.getJSONArray("data").length());

        // Category 4 matches p0, p2 and p4.
        assertEquals(3, list("&category=4&distance_radius=10").getJSONObject("info").getInt("total_products"));
        // Only p1 at 200 and p2 at 300 fall within 200 to 350.
        assertEquals(2, list("&priceRangeFrom=200&priceRangeTo=350&distance_radius=10").getJSONObject("info").getInt("total_products"));
        // A range of 0 to 0 filters nothing, so all five count.
        assertEquals(5, list("&priceRangeFrom=0&priceRangeTo=0&distance_radius=10").getJSONObject("info").getInt("total_products"));
        // The seller id and the exact tagged keyword narrow the list to the single product p3.
        assertEquals(1, list("&user_object_id=" + sellerId + "&keyword=" + tag + "-p3").getJSONObject("info").getInt("total_products"));

        // Without a place: only the products that ship.
        JSONObject shipping = get("/v1/api/list?rows=1000&offset=0&category=4&userId=x");
        String all = shipping.getJSONArray("data").toString();
        assertTrue(all.contains(tag + "-p4"));
        assertFalse(all.contains(tag + "-p0"));

        // Sellers the asking user blocked are left out.
        ParseMaster.create("Blockeds", new JSONObject().put("user_from", "blocker-" + tag).put("user_to", sellerId));
        assertEquals(0, list("&userId=blocker-" + tag + "&distance_radius=10").getJSONObject("info").getInt("total_products"));
    }

    @Test
    public void aProductWithoutImagesOrPriceKeepsItsOtherFields() throws Exception {
        // Created with no price, category, images or shipment, at the test's own place, so within
        // 1 km it is the only row.
        String id = ParseMaster.create("Products", new JSONObject().put("name", tag + "-bare").put("status", 1)
                .put("user", ParseMaster.pointer("_User", sellerId)).put("user_id", sellerId)
                .put("gpscoords", ParseMaster.geoPoint(latitude, longitude)));
        JSONObject bare = list("&distance_radius=1").getJSONArray("data").getJSONObject(0);
        assertEquals(id, bare.getString("objectId"));
        assertEquals(0, bare.getJSONArray("product_images").length());
        assertTrue(bare.isNull("price"));
        assertTrue(bare.isNull("categoryId"));
        assertFalse(bare.getBoolean("shipment"));
        assertEquals("Vendedor", bare.getJSONObject("user").getString("public_username"));
        // createdAt comes as two two-digit fields and a four-digit year separated by slashes, then
        // hours and minutes.
        assertTrue(bare.getString("createdAt").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
    }

    private void product(String name, double km, int category, double price, boolean shipment) throws Exception {
        ParseMaster.create("Products", new JSONObject()
                .put("name", tag + "-" + name).put("description", "teste").put("category_id", category)
                .put("price", price).put("currency", "BRL").put("status", 1)
                .put("user", ParseMaster.pointer("_User", sellerId)).put("user_id", sellerId)
                .put("gpscoords", ParseMaster.geoPoint(latitude + km * KM, longitude))
                .put("shipment", shipment));
    }

    private JSONObject list(String more) throws Exception {
        // contains checks the whole extra string, so naming rows= also drops the default offset,
        // and such callers must pass their own offset.
        String radius = more.contains("distance_radius=") ? "" : "&distance_radius=15";
        String rows = more.contains("rows=") ? "" : "&rows=20&offset=0";
        return get("/v1/api/list?distance_type=KM&status=1,3&latitude=" + latitude + "&longitude=" + longitude
                + radius + rows + more);
    }

    private static JSONObject get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://api.marketplace.example" + path).openConnection();
        try {
            // A non-200 status fails the test here, before the body is read.
            assertEquals(200, connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
